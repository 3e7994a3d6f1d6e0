/*
 * Checks the front-camera photo option end to end through MainActivity: the switch asks for
 * storage and camera permissions and saves the choice, a denial turns it back off, and an unplug
 * while armed writes a photo. setUp gives the host playable sounds, mounted external storage and a
 * charging battery so MainActivity can start and arm. Two camera paths are exercised: camera2
 * cameras registered on the CameraManager shadow, and legacy Camera entries on ShadowCamera, with
 * each test setting up only the path it uses.
 */
package com.welnorex.unplugalarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

// The front-camera photo option.
@RunWith(RobolectricTestRunner.class)
public class FotoCamaraFrontalTest {

    /**
     * Order matters: assertArrayEquals compares the request exactly, and the result arrays in the
     * denial test line up with it by index.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every MediaPlayer source reports a 100 ms duration and no preparation delay, so sounds
        // can be prepared without real files.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sticky, so MainActivity reads the charging state when it registers for battery changes
        // at start.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
    }

    private MainActivity start() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /**
     * Registers a camera2 camera with only LENS_FACING set, which is all
     * CameraControllerV2WithoutPreview reads when choosing one.
     */
    private void addCamera2(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    private static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    private boolean saved() {
        return app.getSharedPreferences("param_generales", Context.MODE_PRIVATE).getBoolean("param_foto_camara_frontal", false);
    }

    @Test
    public void optionOnAsksPermissionsSavesAndOpensFrontCameraForCapture() {
        addCamera2("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera2("1", CameraCharacteristics.LENS_FACING_FRONT);
        MainActivity activity = start();

        // No permission is granted yet, but the click both requests the two permissions and saves
        // the option as on.
        activity.findViewById(R.id.miBotonFotoCamaraFrontal).performClick();

        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(saved());
        shadowOf(app).grantPermissions(PERMISSIONS);
        // Two more clicks now that permissions are granted, the first turning the option off and
        // the second on again, which opens front camera "1"; idling delivers the open callback.
        activity.findViewById(R.id.miBotonFotoCamaraFrontal).performClick();
        activity.findViewById(R.id.miBotonFotoCamaraFrontal).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // lastDevice is a private static field of the shadow, read by reflection; it holds the
        // device from the latest openCamera.
        CameraDevice opened = ReflectionHelpers.getStaticField(ShadowCameraManager.class, "lastDevice");
        assertEquals("1", opened.getId());
        // No log under the controller's tag means neither the missing-front-camera message nor any
        // error was written.
        assertTrue(ShadowLog.getLogsForTag("CameraControllerV2").isEmpty());
    }

    @Test
    public void deniedPermissionTurnsOptionOffAndSavesIt() {
        MainActivity activity = start();
        activity.findViewById(R.id.miBotonFotoCamaraFrontal).performClick();

        // Request code 1, with storage denied here and camera denied below: either denial alone
        // turns the switch back to 0 and clears the saved option.
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});

        assertEquals(0, ((MiBotonSwitch) activity.findViewById(R.id.miBotonFotoCamaraFrontal)).getEstado());
        assertFalse(saved());

        activity.findViewById(R.id.miBotonFotoCamaraFrontal).performClick();
        activity.onRequestPermissionsResult(1, PERMISSIONS, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(saved());
    }

    @Test
    public void unplugWhileArmedSavesFrontCameraPhoto() throws Exception {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        shadowOf(app).grantPermissions(PERMISSIONS);
        Parametros.setParamFotoCamaraFrontal(app, true);
        MainActivity activity = start();
        // Where the photo is expected under external storage.
        File photo = new File(Environment.getExternalStorageDirectory(), "GUI/temp.jpg");
        activity.findViewById(R.id.imgBotonOnOff).performClick();

        app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        // The photo may land after the looper is idle, so the test polls up to 100 times at 50 ms
        // each, five seconds in all.
        for (int i = 0; i < 100 && !photo.exists(); i++) {
            Thread.sleep(50);
        }

        assertTrue(photo.exists());
        // The legacy path opened id 1, the front entry, and not the first camera in the list.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(activity, "camera")).isReleased());
    }
}
