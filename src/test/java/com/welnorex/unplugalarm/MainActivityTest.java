/*
 * Starts MainActivity from the launcher intent under Robolectric and drives it the way a user and
 * the system would: clicks, power and battery broadcasts, sensor samples and simulated time.
 * Preferences are seeded through Parametros before start(), and results are read from views, the
 * status notification, system-service shadows and private MediaPlayer fields. Each action helper
 * idles the main looper afterwards so receivers and posted work have run before the asserts.
 * Timing rules are pinned by advancing the looper clock with later() to just below and just past
 * each limit.
 */
package com.welnorex.unplugalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * Both sensors are registered in setUp so MainActivity finds them; move() feeds samples
     * through the same objects.
     */
    private Sensor acc;
    private Sensor gyro;
    /**
     * Set by start() and read by playing(), so a test calls start() before asking whether a sound
     * is playing.
     */
    private MainActivity started;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's parts: sounds that play for 100 ms, both motion sensors, a charging battery, GPS on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sensors).addSensor(acc);
        shadowOf(sensors).addSensor(gyro);
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        gps(true);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        started = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        return started;
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A plain broadcast reaches only receivers registered at that moment; idling runs them before
     * the caller asserts.
     */
    private void send(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void battery(int status) {
        // Sticky, so MainActivity also reads this status when it registers for battery changes at
        // start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void gps(boolean on) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
    }

    private void later(int ms) {
        // idleFor moves the clock forward and runs whatever falls due, so sensor timing checks and
        // delayed posts see the elapsed milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private boolean playing(String field) {
        // A null field counts as not playing, which covers a sound never created or already
        // dropped.
        MediaPlayer player = ReflectionHelpers.getField(started, field);
        return player != null && player.isPlaying();
    }

    private void move(Sensor sensor, float x, float y, float z) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Delivers one sample to every listener registered for that sensor.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {x, y, z}).build(), sensor);
    }

    private boolean listening(MainActivity activity) {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).hasListener(activity);
    }

    private Notification notification() {
        // Id 1 is the status notification; this returns null once it is cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int image(MainActivity activity, int id) {
        // The shadow remembers which drawable resource built the image, so states are compared as
        // resource ids.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static int estado(MainActivity activity, int id) {
        return ((MiBotonSwitch) activity.findViewById(id)).getEstado();
    }

    private DevicePolicyManager dpm() {
        return (DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Test
    public void launcherStartShowsSavedSettingsAndAlarmOff() {
        Parametros.setParamSensorMovimiento(app, true);
        Parametros.setParamUbicacionDesactivada(app, false);

        MainActivity activity = start();

        assertEquals(1, estado(activity, R.id.miBotonSonidoMover));
        assertEquals(R.drawable.switch_on, image(activity, R.id.miBotonSonidoMover));
        assertEquals(0, estado(activity, R.id.miswitchUbicacionDesactivada));
        assertEquals(0, estado(activity, R.id.imgBotonOnOff));
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAlarmaOpciones).getVisibility());
        int width = activity.getWindowManager().getDefaultDisplay().getWidth();
        // The big icon is two thirds of the display width in integer math: a width of 1080 gives
        // 1080 / 3 * 2 = 720.
        assertEquals(width / 3 * 2, activity.findViewById(R.id.imgIconoGrande).getLayoutParams().width);
        assertEquals("Alarm off", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The unplug receiver is registered at start, even while the alarm is off.
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_DISCONNECTED)));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.type >= Log.ERROR));
    }

    @Test
    public void armingShowsOptionsSensesMotionAndPromptsForLocation_disarmingUndoesIt() {
        Parametros.setParamSensorMovimiento(app, true);
        // GPS is off and the location prompt option is at its default of on, so arming shows the
        // dialog asserted below.
        gps(false);
        MainActivity activity = start();

        click(activity, R.id.imgBotonOnOff);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutAlarmaOpciones).getVisibility());
        assertEquals(R.drawable.unplug_on_m, image(activity, R.id.imgIconoGrande));
        assertEquals(app.getColor(R.color.unplug_on), ((ColorDrawable) activity.findViewById(R.id.lytIconoGrande).getBackground()).getColor());
        assertEquals("Alarm on", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.unplug_on, notification().getSmallIcon().getResId());
        assertTrue(listening(activity));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        send(Intent.ACTION_POWER_DISCONNECTED);
        // Arming made the unplug sound the siren; disarming must stop it and drop the player, not
        // just pause it.
        assertTrue(activity.mp.isPlaying());
        click(activity, R.id.imgBotonOnOff);

        assertNull(activity.mp);
        assertEquals(View.GONE, activity.findViewById(R.id.layoutAlarmaOpciones).getVisibility());
        assertEquals(R.drawable.unplug_off_m, image(activity, R.id.imgIconoGrande));
        assertEquals(app.getColor(R.color.unplug_off), ((ColorDrawable) activity.findViewById(R.id.lytIconoGrande).getBackground()).getColor());
        assertEquals("Alarm off", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertFalse(listening(activity));
    }

    @Test
    public void unplugWhileArmedLocksAndSoundsTheSiren_plugStopsIt() {
        Parametros.setParamBloquearPantalla(app, true);
        // The lock option together with an active admin lets the unplug call lockNow; a later test
        // has the option without the admin.
        shadowOf(dpm()).setActiveAdmin(new ComponentName(app, MyAdminReceiver.class));
        MainActivity activity = start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 1 beforehand: the siren raises the music volume to the maximum, and plugging in
        // must bring it back to 1.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
        click(activity, R.id.imgBotonOnOff);

        send(Intent.ACTION_POWER_DISCONNECTED);

        assertTrue(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        assertTrue(activity.mp.isPlaying());
        assertTrue(activity.mp.isLooping());
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        // The pattern is no delay, vibrate 200 ms, pause 500 ms; repeat index 0 loops it until it
        // is cancelled.
        assertArrayEquals(new long[] {0, 200, 500}, shadowOf(vibrator).getPattern());
        assertEquals(0, shadowOf(vibrator).getRepeat());

        send(Intent.ACTION_POWER_CONNECTED);

        assertNull(activity.mp);
        assertEquals(1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void unplugWhileDisarmedSoundsNothing() {
        MainActivity activity = start();

        send(Intent.ACTION_POWER_DISCONNECTED);

        assertNull(activity.mp);
    }

    // lockNow only while the admin is active
    @Test
    public void lockOptionAsksForDeviceAdminAndOffRemovesIt() {
        MainActivity activity = start();
        ComponentName admin = new ComponentName(app, MyAdminReceiver.class);

        click(activity, R.id.miBotonBloquearPantalla);

        // The lock switch asks the system to add MyAdminReceiver as device admin and saves the
        // option before the user answers.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        assertEquals(admin, request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        assertTrue(app.getSharedPreferences("param_generales", Context.MODE_PRIVATE).getBoolean("param_bloquear_pantalla", false));

        shadowOf(dpm()).setActiveAdmin(admin);
        // With the admin active, turning the option off removes the admin and saves false; reading
        // with a default of true shows the key was written.
        click(activity, R.id.miBotonBloquearPantalla);

        assertFalse(dpm().isAdminActive(admin));
        assertFalse(app.getSharedPreferences("param_generales", Context.MODE_PRIVATE).getBoolean("param_bloquear_pantalla", true));
    }

    @Test
    public void unplugWithLockOptionButNoActiveAdminDoesNotLock() {
        Parametros.setParamBloquearPantalla(app, true);
        MainActivity activity = start();
        click(activity, R.id.imgBotonOnOff);

        send(Intent.ACTION_POWER_DISCONNECTED);

        assertFalse(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        // Without the admin the siren still sounds; only the lock is skipped.
        assertTrue(activity.mp.isPlaying());
    }

    // The accelerometer's rule: a move over 0.5 from the last sample, samples 250 ms apart
    @Test
    public void armedAndChargingMoveOverHalfOnAnAxisBeeps() {
        MainActivity activity = start();
        // The motion option starts off here, so this click turns it on before arming.
        click(activity, R.id.miBotonSonidoMover);
        click(activity, R.id.imgBotonOnOff);

        // First sample: there is nothing to compare it with, so it only becomes the reference.
        move(acc, 0f, 0f, 9.8f);
        assertFalse(playing("soundAcc"));
        later(300);
        // 300 ms later x has moved 0.6, which is over 0.5, so it beeps.
        move(acc, 0.6f, 0f, 9.8f);
        assertTrue(playing("soundAcc"));

        later(300);
        // z moved 0.4 from the 9.8 sample, under 0.5, so it stays silent, and 9.4 becomes the
        // reference.
        move(acc, 0.6f, 0f, 9.4f);
        assertFalse(playing("soundAcc"));
        later(250);
        // Exactly 250 ms after the last accepted sample, this one is dropped, so the jump to 0
        // makes no sound; the gap must exceed 250 ms.
        move(acc, 0.6f, 0f, 0f);
        assertFalse(playing("soundAcc"));
        later(1);
        // 251 ms on; the dropped 0 never replaced the reference, so 9.4 against 9.4 is no change.
        move(acc, 0.6f, 0f, 9.4f);
        assertFalse(playing("soundAcc"));
    }

    // The gyroscope's rule: a rate over 2.0 on an axis, samples 100 ms apart
    @Test
    public void gyroscopeRateOverTwoBeeps() {
        Parametros.setParamSensorMovimiento(app, true);
        MainActivity activity = start();
        click(activity, R.id.imgBotonOnOff);

        // Exactly 2.0 is not over the limit.
        move(gyro, 0f, 2.0f, 0f);
        assertFalse(playing("soundGyro"));
        later(150);
        // 150 ms later -2.1 counts: what matters is the size of the rate on any one axis.
        move(gyro, 0f, 0f, -2.1f);
        assertTrue(playing("soundGyro"));
        later(100);
        // Only 100 ms after the accepted sample, so this one is dropped even at 3.
        move(gyro, 3f, 0f, 0f);
        assertFalse(playing("soundGyro"));
        later(1);
        // 101 ms after the accepted sample; the dropped sample did not restart the wait, so this
        // one beeps.
        move(gyro, 3f, 0f, 0f);
        assertTrue(playing("soundGyro"));
    }

    // Sensors only while armed, option on and charging
    @Test
    public void sensorsListenOnlyWhileArmedOptionOnAndCharging() {
        MainActivity activity = start();
        click(activity, R.id.imgBotonOnOff);
        // Armed, but with the motion option off there is no listener.
        assertFalse(listening(activity));

        click(activity, R.id.miBotonSonidoMover);
        assertTrue(listening(activity));

        // Unplugging stops listening, and a plug-in resumes it only when the sticky battery status
        // reads charging or full.
        send(Intent.ACTION_POWER_DISCONNECTED);
        assertFalse(listening(activity));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING);
        send(Intent.ACTION_POWER_CONNECTED);
        assertFalse(listening(activity));
        battery(BatteryManager.BATTERY_STATUS_FULL);
        send(Intent.ACTION_POWER_CONNECTED);
        assertTrue(listening(activity));
        send(Intent.ACTION_POWER_DISCONNECTED);
        battery(BatteryManager.BATTERY_STATUS_CHARGING);
        send(Intent.ACTION_POWER_CONNECTED);
        assertTrue(listening(activity));

        // Disarming stops listening; after re-arming, the click turns the option off, and that
        // alone keeps the sensors quiet.
        click(activity, R.id.imgBotonOnOff);
        assertFalse(listening(activity));
        click(activity, R.id.imgBotonOnOff);
        click(activity, R.id.miBotonSonidoMover);
        assertFalse(listening(activity));
    }

    // The full-battery rule: three notices a plug-in, over two minutes apart; unplugging resets the count
    @Test
    public void fullBatteryPlaysEndingThreeTimesTwoMinutesApartUntilUnplugged() {
        MainActivity activity = start();
        // Turns the full-battery notice on; the getter is static and takes no context.
        click(activity, R.id.imgBotonAlarmaBateriaCargaCompleta);
        assertTrue(Parametros.isAvisarBateriaCargaCompleta());

        battery(BatteryManager.BATTERY_STATUS_FULL);
        // Notice 1 comes at the first FULL status after plug-in.
        assertTrue(playing("soundEnding"));
        later(60_000);
        battery(BatteryManager.BATTERY_STATUS_FULL);
        // 60 s on, under two minutes: no notice, and notice 1's 100 ms sound has long ended.
        assertFalse(playing("soundEnding"));
        later(60_001);
        battery(BatteryManager.BATTERY_STATUS_FULL);
        // 120,001 ms after notice 1: notice 2.
        assertTrue(playing("soundEnding"));
        later(120_001);
        battery(BatteryManager.BATTERY_STATUS_FULL);
        // Notice 3, again just over two minutes later.
        assertTrue(playing("soundEnding"));
        later(120_001);
        battery(BatteryManager.BATTERY_STATUS_FULL);
        // No fourth notice while still plugged in.
        assertFalse(playing("soundEnding"));

        send(Intent.ACTION_POWER_DISCONNECTED);
        // Unplugging reset the count, so the next FULL plays at once.
        battery(BatteryManager.BATTERY_STATUS_FULL);
        assertTrue(playing("soundEnding"));
    }

    @Test
    public void fullBatteryWithOptionOffPlaysNothing() {
        start();

        battery(BatteryManager.BATTERY_STATUS_FULL);

        // The full-battery notice stays off unless it is switched on.
        assertFalse(playing("soundEnding"));
    }

    @Test
    public void locationOptionSavedAndPromptOpensLocationSettings() {
        gps(false);
        MainActivity activity = start();
        click(activity, R.id.miswitchUbicacionDesactivada);
        // The option starts on; the click saves false, read with a default of true so the key must
        // exist.
        assertFalse(app.getSharedPreferences("param_generales", Context.MODE_PRIVATE).getBoolean("param_mensaje_ubicacion_desactivada", true));
        click(activity, R.id.imgBotonOnOff);
        // Arming with GPS off but the option off shows no dialog at all.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Disarm, switch the option back on, then re-arm so the prompt shows.
        click(activity, R.id.imgBotonOnOff);
        click(activity, R.id.miswitchUbicacionDesactivada);

        click(activity, R.id.imgBotonOnOff);
        answer(AlertDialog.BUTTON_POSITIVE);

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void donateBannerOpensDonationPage() {
        MainActivity activity = start();

        // The banner opens the donation page in a browser through an ACTION_VIEW intent.
        click(activity, R.id.image_banner);

        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://media.ifrc.org/ifrc/donate/", browser.getDataString());
    }

    @Test
    public void backAsksToExit_noStays_yesLeaves() {
        MainActivity activity = start();

        // Back only asks; the negative answer keeps the activity running.
        activity.onBackPressed();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // Only the positive answer finishes it.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void notificationReopensMainActivityAndClosingRemovesIt() throws Exception {
        Parametros.setParamSensorMovimiento(app, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Kept as a controller so the same activity can later be paused, stopped and destroyed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();

        // Sending the notification's PendingIntent must start MainActivity.
        notification().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // Arming with the motion option seeded on registers the sensor listener, so teardown has
        // one to remove.
        click(controller.get(), R.id.imgBotonOnOff);
        // Destroy must unregister the sensors, release all three sound players, cancel the
        // notification and unregister the unplug receiver.
        controller.pause().stop().destroy();

        assertFalse(listening(controller.get()));
        for (String sound : new String[] {"soundAcc", "soundGyro", "soundEnding"}) {
            // END is the state the shadow reports after release().
            assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) ReflectionHelpers.getField(controller.get(), sound)).getState());
        }
        assertNull(notification());
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_POWER_DISCONNECTED)));
    }
}
