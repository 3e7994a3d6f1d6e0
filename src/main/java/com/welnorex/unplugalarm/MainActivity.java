/*
 * Runs an unplug alarm: a main switch arms it, and a broadcast receiver reacts to the charger
 * being connected or removed and to battery status changes. When power is removed while armed, the
 * screen is locked if device admin was granted, a siren loops at full music volume with vibration,
 * and a background thread takes a front-camera photo saved to external storage. While armed and
 * charging, the accelerometer and gyroscope play a beep on movement, and a chime can sound when
 * the battery is full. Option switches save through Parametros and are read back from it. A
 * status-bar notification shows armed state, so addIconStatusBar must run before
 * updateIconStatusBar or removeIconStatusBar.
 */
package com.welnorex.unplugalarm;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The activity registers itself as the sensor listener, so the throttling fields below are shared
 * between onSensorChanged, the receiver and the click handlers.
 */
public class MainActivity extends Activity implements SensorEventListener {

	//FULLBATTERY WAIT TIME
	private static final int FULLBATTERY_WAIT_TIME_MS = 2 * 60 * 1000;
	/**
	 * The check is attempt <= 2 before incrementing, so attempts 0, 1 and 2 pass: up to three
	 * chimes per plug-in, with the counter reset on disconnect.
	 */
	private static final int FULLBATTERY_NOTICE_ATTEMPTS = 2;
	
	//SHAKE WAIT TIME
	private static final int SHAKE_WAIT_TIME_MS = 250; 
	private static final float SHAKE_THRESHOLD = 1.1f; 
	
	//POSITION WAIT TIME
	private static final int ROTATION_WAIT_TIME_MS = 100;
	/**
	 * Compared with the absolute gyroscope rate on each axis, which Android reports in radians per
	 * second.
	 */
	private static final float ROTATION_THRESHOLD = 2.0f; 
	/**
	 * Largest change per axis, between two kept accelerometer readings, that still counts as
	 * still; above it a beep plays.
	 */
	private static final float POSITION_MOVE_THRESHOLD = 0.5f; 

	/**
	 * One ID shared by add, update and remove, so each update replaces the same notification
	 * instead of posting a new one.
	 */
	private static final int FM_NOTIFICATION_ID = 1;
	static final int RESULT_ENABLE = 1;
	/**
	 * Request code passed with the device-admin request from the lock-screen switch.
	 */
	private static final int ADMIN_INTENT = 15;
	protected AudioManager mAudioManager;
	/**
	 * Non-null only while the siren plays; pararAlarma releases it and sets it back to null.
	 */
	protected MediaPlayer mp;
	protected Vibrator vibrator;
	/**
	 * Music volume read just before the siren raises it to the maximum; pararAlarma restores it
	 * only when mp is non-null.
	 */
	protected int originalVolume;
	protected Intent mServiceIntent;
	private LinearLayout layoutSwitch;
	private ImageView imgPower;
	private LinearLayout lytIconoGrande;
	private MiBotonSwitch imgBotonOnOff;
	private NotificationCompat.Builder builder;
	private NotificationManager manager;
	private LinearLayout lyAlarmaOpciones;
	private TextView tvBotonBloquearPantalla;
	private MiBotonSwitch miBotonBloquearPantalla;
	private TextView tvBotonSonidoMover;
	private MiBotonSwitch miBotonSensorMovimiento;
	private MiBotonSwitch miBotonAlarmaBateriaCargaCompleta;
	private MiBotonSwitch miBotonAperturaAutomatica;
	private MiBotonSwitch miBotonFotoCamaraFrontal;
	private MiBotonSwitch miswitchUbicacionDesactivada;

	//Position/motion sensor
	private SensorManager mSensorManager;
	private Sensor mSensorAcc;
	private Sensor mSensorGyr;
	/**
	 * Time of the last kept accelerometer reading; 0 means the next reading is kept right away.
	 */
	private long mShakeTime = 0;
	private long mRotationTime = 0;
	/**
	 * Last kept accelerometer reading; all three at zero means there is no baseline yet, so no
	 * beep is compared against it.
	 */
	private float mGX = 0;
	private float mGY = 0;
	private float mGZ = 0;

	//Full battery notice
	private long mFullBatteryLastNoticeTime = 0;
	private int mFullBatteryAttempt = 0;

	private LinearLayout layoutEliminarAnuncios;
	private BroadcastReceiver receiver;
	/**
	 * Compared with getEstado() of each MiBotonSwitch to tell on from off.
	 */
	private int SWITCH_ON = 1;
	private int SWITCH_OFF = 0;

	//Security admin feature
	DevicePolicyManager mDevicePolicyManager;
	ComponentName mComponentName;

	//Sonidos movimiento
	private MediaPlayer soundAcc;
	private MediaPlayer soundGyro;
	private MediaPlayer soundEnding;
	private static final String TAG = "MainActivity";

	//Foto cámara frontal
	private Camera camera;
	private TextureView textureView;
	private MediaRecorder preview;
	/**
	 * Request code matched in onRequestPermissionsResult.
	 */
	private final int PERMISSION_ALL = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {


		// Runs before any Parametros getter in this method is read.
		Parametros.CargarParametros(this);

		super.onCreate(savedInstanceState);
		// The layout must be set before any findViewById below can find its views.
		setContentView(R.layout.activity_main);


		layoutEliminarAnuncios = findViewById(R.id.layoutEliminarAnuncios);
		layoutEliminarAnuncios.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, InAppBillingActivity.class);
				MainActivity.this.startActivity(intent);
			}
		});

		// If any step in this block throws, the remaining steps are skipped and only a log entry
		// remains, so the receiver may never be registered.
		try {

			LoadAdmob();
			
			// Configuración del gestor de sensores: acelerómetro y giroscopio
			mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
			mSensorAcc = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			mSensorGyr = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
			
			//Inicializamos sonidos reproducidos por los sensores de movimiento
			soundAcc = MediaPlayer.create(this, R.raw.beep01a);
			soundGyro = MediaPlayer.create(this, R.raw.beep01a);
			soundEnding = MediaPlayer.create(this, R.raw.ending);			

			imgBotonOnOff = findViewById(R.id.imgBotonOnOff);
			imgPower = findViewById(R.id.imgIconoGrande);
			lytIconoGrande = findViewById(R.id.lytIconoGrande);
			tvBotonBloquearPantalla = findViewById(R.id.tvBotonBloquear);
			miBotonBloquearPantalla = findViewById(R.id.miBotonBloquearPantalla);
			tvBotonSonidoMover = findViewById(R.id.tvBotonSonidoMover);
			miBotonSensorMovimiento = findViewById(R.id.miBotonSonidoMover);
			miBotonAlarmaBateriaCargaCompleta = findViewById(R.id.imgBotonAlarmaBateriaCargaCompleta);
			miBotonAperturaAutomatica = findViewById(R.id.imgBotonAperturaAutomatica);
			lyAlarmaOpciones = findViewById(R.id.layoutAlarmaOpciones);
			miBotonFotoCamaraFrontal = findViewById(R.id.miBotonFotoCamaraFrontal);
			miswitchUbicacionDesactivada = findViewById(R.id.miswitchUbicacionDesactivada);
			// The switch flips its own state first, then its new state is saved as the
			// location-message option.
			miswitchUbicacionDesactivada.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					miswitchUbicacionDesactivada.onClick();
					Parametros.setParamUbicacionDesactivada(MainActivity.this, miswitchUbicacionDesactivada.getEstado() == SWITCH_ON);
				}
			});
			if (Parametros.isMensajeUbicacionDesactivada())
				miswitchUbicacionDesactivada.setON();
			else
				miswitchUbicacionDesactivada.setOFF();

			// Options are hidden because the alarm always starts disarmed (see
			// imgBotonOnOff.setOFF below).
			setAlarmOptionVisible(false);

			//Bloquear dispositivo.
			if (Parametros.isBloquearPantalla())
				miBotonBloquearPantalla.setON();
			else
				miBotonBloquearPantalla.setOFF();

			if (Parametros.isActivarSensoresMovimiento())
				miBotonSensorMovimiento.setON();
			else
				miBotonSensorMovimiento.setOFF();

			if (Parametros.isAvisarBateriaCargaCompleta())
				miBotonAlarmaBateriaCargaCompleta.setON();
			else
				miBotonAlarmaBateriaCargaCompleta.setOFF();

			if (Parametros.isAperturaAutomatica())
				miBotonAperturaAutomatica.setON();
			else
				miBotonAperturaAutomatica.setOFF();

			// A saved photo option re-checks permissions at startup; if the user denies them,
			// onRequestPermissionsResult turns the switch off again.
			if (Parametros.isFotoCamaraFrontal()) {
				checkPermissions();
				miBotonFotoCamaraFrontal.setON();
			}
			else
				miBotonFotoCamaraFrontal.setOFF();

			Display display = getWindowManager().getDefaultDisplay();
			int width = display.getWidth();
			int height = display.getHeight();

			// Integer division comes first: on a 1080 x 1920 screen, 1080 / 3 = 360, * 2 = 720
			// wide, and 1920 / 3 * 2 = 1280 high.
			imgPower.getLayoutParams().width = (width / 3)*2;
			imgPower.getLayoutParams().height = (height / 3)*2;

			// Every start is disarmed; addIconStatusBar creates the builder and manager that
			// updateIconStatusBar uses, so their order matters.
			imgBotonOnOff.setOFF();
			addIconStatusBar();
			updateIconStatusBar(SWITCH_OFF);
			cambiarFondoMain(SWITCH_OFF);

			//BLOQUEO

			// Inicializamos un gestor de dispositivos para usar el Admin del Dispositivo
			mDevicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);

			// MyAdminReceiver actúa como administrador del dispositivo
			mComponentName = new ComponentName(this, MyAdminReceiver.class);

			// onClick() toggles the switch before its state is read, so getEstado() here is the
			// new state after the tap.
			imgBotonOnOff.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					imgBotonOnOff.onClick();
					if (imgBotonOnOff.getEstado() == SWITCH_OFF) {
						// Disarming stops any running siren and vibration, turns off motion beeps
						// and hides the options panel.
						pararAlarma();
						updateIconStatusBar(SWITCH_OFF);
						cambiarFondoMain(SWITCH_OFF);
						desactivarSensoresMovimiento();
						setAlarmOptionVisible(false);
					} else {
						updateIconStatusBar(SWITCH_ON);
						cambiarFondoMain(SWITCH_ON);
						// Motion sensors register only if the motion option is on and the device
						// is charging; otherwise this call just unregisters.
						activarSensoresMovimiento();
						setAlarmOptionVisible(true);
						mostrarMensajeUbicacionDesactivada();
					}

				}
			});

			// Turning the option off drops this app's device-admin rights. Turning it on opens the
			// system admin request, and the option is saved as on before the user answers;
			// bloquearPantalla checks isAdminActive when it runs, so a refused request just means
			// no lock.
			miBotonBloquearPantalla.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					miBotonBloquearPantalla.onClick();
					if (miBotonBloquearPantalla.getEstado() == SWITCH_OFF) {
						mDevicePolicyManager.removeActiveAdmin(mComponentName);
						Parametros.setParamBloquearPantalla(MainActivity.this, false);
					} else {
						Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
						intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mComponentName);
						startActivityForResult(intent, ADMIN_INTENT);
						
						Parametros.setParamBloquearPantalla(MainActivity.this, true);
					}
				}
			});

			// Saving comes before activarSensoresMovimiento because that method reads the option
			// back from Parametros.
			miBotonSensorMovimiento.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					miBotonSensorMovimiento.onClick();
					if (miBotonSensorMovimiento.getEstado() == SWITCH_OFF) {
						Parametros.setParamSensorMovimiento(MainActivity.this, false);
						desactivarSensoresMovimiento();
					} else {
						Parametros.setParamSensorMovimiento(MainActivity.this, true);
						activarSensoresMovimiento();
					}
				}
			});

			// The saved value is read live by the receiver on each battery change, so no other
			// action is needed here.
			miBotonAlarmaBateriaCargaCompleta.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					miBotonAlarmaBateriaCargaCompleta.onClick();
					if (miBotonAlarmaBateriaCargaCompleta.getEstado() == SWITCH_OFF) {
						Parametros.setParamAvisarBateriaCargaCompleta(MainActivity.this, false);
					} else {
						Parametros.setParamAvisarBateriaCargaCompleta(MainActivity.this, true);
					}
				}
			});

			miBotonAperturaAutomatica.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					miBotonAperturaAutomatica.onClick();
					if (miBotonAperturaAutomatica.getEstado() == SWITCH_OFF) {
						Parametros.setParamAperturaAutomatica(MainActivity.this, false);
					} else {
						Parametros.setParamAperturaAutomatica(MainActivity.this, true);
					}
				}
			});

			// When permissions are missing, checkPermissions starts an asynchronous request and
			// returns false; the option is still saved as on, and no photo is taken now.
			miBotonFotoCamaraFrontal.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					miBotonFotoCamaraFrontal.onClick();
					if (miBotonFotoCamaraFrontal.getEstado() == SWITCH_OFF) {
						Parametros.setParamFotoCamaraFrontal(MainActivity.this, false);
					} else {
						boolean permisosConcedidos = checkPermissions();
						Parametros.setParamFotoCamaraFrontal(MainActivity.this, true);

						if (permisosConcedidos) {
							CameraControllerV2WithoutPreview cam = new CameraControllerV2WithoutPreview(getApplicationContext());
							cam.openCamera();
							try { Thread.sleep(20); } catch(InterruptedException e) {} // short pause between opening the camera and taking the picture
							cam.takePicture();
						}
					}
				}
			});

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current
			// battery status right after registration and then on each change.
			IntentFilter filter = new IntentFilter();

			filter.addAction(Intent.ACTION_POWER_CONNECTED);
			filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);

			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action == null) return;
					// Plugging in stops a running siren, then re-evaluates motion sensors, which
					// register only if armed and the option is on.
					if (action.equals(Intent.ACTION_POWER_CONNECTED)) {
						Log.d("Debug", "Conectada");
						if (mp != null)
							pararAlarma();
						activarSensoresMovimiento();
					} else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
						// Removing power acts only when armed: the screen locks first, then the
						// siren starts, then the photo thread begins.
						if (imgBotonOnOff.getEstado() == SWITCH_ON) {
							bloquearPantalla();
							activarAlarma();
							tomarFotoCamaraFrontal();
						}
						// Motion sensors stop whether or not the alarm was armed. Only the attempt
						// counter is reset, so mFullBatteryLastNoticeTime still enforces the
						// two-minute gap after plugging back in.
						desactivarSensoresMovimiento();
						mFullBatteryAttempt = 0;
						Log.d("Debug", "Desconectada");
					} else if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
						if (Parametros.isAvisarBateriaCargaCompleta()){
							// A missing status extra gives -1, which is never FULL, so no chime.
							int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
							boolean isCharged = status == BatteryManager.BATTERY_STATUS_FULL;
							if (isCharged) {
								long now = System.currentTimeMillis();
								// Example: full at 0:00 plays chime 1, 2:01 plays chime 2, 4:02
								// plays chime 3; after that mFullBatteryAttempt is 3, which is
								// above 2, so it stays silent until unplugged.
								if (mFullBatteryLastNoticeTime == 0 || now - mFullBatteryLastNoticeTime > FULLBATTERY_WAIT_TIME_MS) {
									if (mFullBatteryAttempt <= FULLBATTERY_NOTICE_ATTEMPTS) {
										mFullBatteryAttempt++;
										mFullBatteryLastNoticeTime = now;
										soundEnding.start();
									}
								}
							}
						}
					}
				}
			};

			// Unregistered in onDestroy with the same receiver object.
			registerReceiver(receiver, filter);

			AppRater.app_launched(this, getPackageName(), getResources().getString(R.string.app_name));
			
		} catch (Exception ex) {
			Log.e("Main_Activity", "MainActivity: " + ex.getMessage());
		}
	}
	

	private void setAlarmOptionVisible(boolean active) {

		lyAlarmaOpciones.setVisibility(active ? View.VISIBLE : View.GONE);
	}

	private void activarSensoresMovimiento() {
		//Resetear variables de sensores
		mShakeTime = 0;
		mRotationTime = 0;
		mGX = 0;
		mGY = 0;
		mGZ = 0;

		// Sensors listen only when three things hold: the motion option is on, the main switch is
		// ON, and the device reports charging or full. Otherwise any earlier registration is removed, so
		// calling this again is harmless in either state.
		if (!Parametros.isActivarSensoresMovimiento() || imgBotonOnOff.getEstado() != SWITCH_ON || isCharging() == false) {
			mSensorManager.unregisterListener(this); 
		}
		else {
			// Both sensors use the same listener; unregisterListener(this) later removes both at
			// once.
			mSensorManager.registerListener(this, mSensorAcc,  SensorManager.SENSOR_DELAY_NORMAL);
			mSensorManager.registerListener(this, mSensorGyr,  SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	private void desactivarSensoresMovimiento() {
		// Removes this activity from every sensor it was listening to.
		mSensorManager.unregisterListener(this);
	}

	protected void activarAlarma(){
		// The audio manager is fetched here and kept in a field because pararAlarma needs it to
		// restore the volume.
		this.mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
		originalVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		// Flag 0 changes the volume without showing the system volume panel.
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);

		// A new player is created on each alarm; pararAlarma releases it.
		mp = MediaPlayer.create(getBaseContext(), R.raw.siren);
		mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mp.setLooping(true);
		mp.start();
		vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);   
		// Pattern {0, 200, 500} with repeat index 0: no delay, 200 ms on, 500 ms off, repeated
		// every 700 ms until cancel().
		long[] pattern = {0, 200, 500};
		vibrator.vibrate(pattern, 0);
	}

	private void bloquearPantalla() {
		try {
			// Locks only when the option is on and admin rights are active at this moment; any
			// exception is logged and the alarm goes on.
			if (Parametros.isBloquearPantalla()) {
				if (mDevicePolicyManager.isAdminActive(mComponentName)) {
					mDevicePolicyManager.lockNow();
				}
			}
		} catch (Exception ex) {
			Log.e("Main_Activity", "bloquearPantalla: " + ex.getMessage());
		}
	}
	
	protected void pararAlarma(){
		try {
			// The siren's player is released and the music volume from before the alarm comes back.
			if (mp != null) {
				mp.stop();
				mp.release();
				mp = null;
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, originalVolume, 0);
			}
			// Vibration is cancelled even when no siren player exists, for example when onDestroy
			// runs before any alarm.
			if (vibrator != null) vibrator.cancel();
		} catch (Exception ex) {
			Log.e("Main_Activity", "pararAlarma: " + ex.getMessage());
		}
	}
	
	protected void cambiarFondoMain(int alarmaStatus){
		try {
			// Only the big icon and its background color change; the notification is updated
			// separately by updateIconStatusBar.
			if (alarmaStatus == SWITCH_ON) {
				imgPower.setImageResource(R.drawable.unplug_on_m);			
				lytIconoGrande.setBackgroundResource(R.color.unplug_on);
			} else {
				imgPower.setImageResource(R.drawable.unplug_off_m);
				lytIconoGrande.setBackgroundResource(R.color.unplug_off);
			}
		} catch (Exception ex) {
			Log.e("Main_Activity", "cambiarFondoMain: " + ex.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Every cleanup step shares one try, so an exception in an early step skips the later
			// ones.
			super.onDestroy();

			pararAlarma();
			desactivarSensoresMovimiento();
			if (soundAcc != null) soundAcc.release();
			if (soundGyro != null) soundGyro.release();
			if (soundEnding != null) soundEnding.release();
	        unregisterReceiver(receiver);
			removeIconStatusBar();
		} catch (Exception ex) {
			Log.e("Main_Activity", "onDestroy: " + ex.getMessage());
		}
    }
    
    @Override
    public void onBackPressed() {
		
		// Only the positive button is handled; the negative button falls through the switch, which
		// leaves the activity open.
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which) {
		        switch (which){
		        case DialogInterface.BUTTON_POSITIVE:
			    // Calls the superclass behaviour, which leaves the activity.
			    MainActivity.super.onBackPressed();
		            break;
		        }
		    }
		};

	        new AlertDialog.Builder(this).setMessage(R.string.msg_salir).setPositiveButton(R.string.msg_boton_si, dialogClickListener)
	            .setNegativeButton(R.string.msg_boton_no, dialogClickListener).show();
    	
    }
    
//NOTIFICACION EN BARRA DE ESTADO
    
    private void addIconStatusBar() {
        // The builder and manager are kept in fields because updateIconStatusBar and
        // removeIconStatusBar reuse them.
        try {
        	// Put the String to display, into the Builder and build the notification
        	builder = new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getResources().getString(R.string.app_name));
        	
        	
        	// If the notification is clicked, the MAIN will start.
        	Intent notIntent = new Intent(this, MainActivity.class);
        	// Request code 0 with FLAG_UPDATE_CURRENT; tapping the notification opens
        	// MainActivity.
        	PendingIntent contIntent = PendingIntent.getActivity(this, 0, notIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        	builder.setContentIntent(contIntent);
        	
        	//Get a notification manager.
        	manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            
            //Notify the user of new message
            manager.notify(FM_NOTIFICATION_ID, builder.build());
		} catch (Exception ex) {
			Log.e("addIconStatusBar", "addIconStatusBar: " + ex.getMessage());
		}
    }
    
    /**
     * Changes the text and small icon on the same builder and posts it again under
     * FM_NOTIFICATION_ID, so the visible notification is replaced.
     */
    private void updateIconStatusBar(int status) {
        try {
        	String statusText;
        	int iconStatus;
        	if (status == SWITCH_ON) {
        		statusText = getResources().getString(R.string.notificacion_alarm_on);
        		iconStatus = R.drawable.unplug_on;
        	} else {
        		statusText = getResources().getString(R.string.notificacion_alarm_off);
        		iconStatus = R.drawable.unplug_off;
        	}

        	// Put the String to display in the expanded view into the Builder and build the notification 
			builder.setContentText(statusText).setSmallIcon(iconStatus);
            
            //Notify the user of new message
			manager.notify(FM_NOTIFICATION_ID, builder.build());
        } catch (Exception ex) {
			Log.e("updateIconStatusBarText", "updateIconStatusBarText: " + ex.getMessage());
		}
    }
    
    private void removeIconStatusBar() {
        try {
			//Remove the notification from the expanded view
            manager.cancel(FM_NOTIFICATION_ID);
		} catch (Exception ex) {
			Log.e("addIconStatusBar", "addIconStatusBar: " + ex.getMessage());
		}
    }
    
    /**
     * Sets the banner image to open a fixed web page in a browser, and hides the bottom layout
     * when Parametros.isEliminarAnuncios() is true.
     */
    private void LoadAdmob() {

		try {

			LinearLayout llayout = findViewById(R.id.layoutPubliInf);

			final ImageView imgDonate = findViewById(R.id.image_banner);
			imgDonate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent browserIntent = new Intent();
					browserIntent.setAction(Intent.ACTION_VIEW);
					browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
					browserIntent.setData(Uri.parse("https://media.ifrc.org/ifrc/donate/"));
					startActivity(browserIntent);

				}
			});

			if (Parametros.isEliminarAnuncios()) {
			    llayout.setVisibility(View.GONE);
            }
            else {
                llayout.setVisibility(View.VISIBLE);
            }

		} catch (Exception ex) {
			Log.e("Publi_Activity", "LoadAdmob: " + ex.getMessage());
		}
	}


//SENSORES***************************************************************************   

    public void onSensorChanged(SensorEvent event) {
        // Each event goes to the detector for its sensor type; any other sensor type is ignored.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {   
           	detectShake(event);   
        } else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
        	detectRotation(event);
        }   
    }    
	
    /**
     * Example: baseline (0.1, 9.8, 0.2), new reading (0.1, 9.1, 0.2); the y change is 0.7 > 0.5,
     * so a beep plays, and the new reading becomes the baseline.
     */
    private void detectShake(SensorEvent event) {  
        long now = System.currentTimeMillis();  
        if (now - mShakeTime > SHAKE_WAIT_TIME_MS) {  
            mShakeTime = now;  
            float gX = event.values[0];
            float gY = event.values[1];  
            float gZ = event.values[2];
            
            // Play a beep if any axis moved more than POSITION_MOVE_THRESHOLD since the last reading
            if ((mGZ != 0 || mGX != 0 || mGY != 0) &&  
            		(Math.abs(gX - mGX) > POSITION_MOVE_THRESHOLD || Math.abs(gY - mGY) > POSITION_MOVE_THRESHOLD || Math.abs(gZ - mGZ) > POSITION_MOVE_THRESHOLD )) {
            	Log.d(TAG, "detectShake()");  
            	soundAcc.start();
            }
            // The baseline is updated on every kept reading, beep or not, so slow drift below 0.5
            // per 250 ms never beeps.
            mGX = gX;
            mGY = gY;
            mGZ = gZ;
        }  
    }

	/**
	 * Uses the rate itself, with no baseline: a reading of (0.3, -2.4, 0.1) beeps because |-2.4| >
	 * 2.0.
	 */
	private void detectRotation(SensorEvent event) {
		long now = System.currentTimeMillis();  
	    if (now - mRotationTime > ROTATION_WAIT_TIME_MS) {  
            mRotationTime = now;
            
            // Play a beep if the rotation rate on any axis exceeds ROTATION_THRESHOLD
            if (Math.abs(event.values[0]) > ROTATION_THRESHOLD || Math.abs(event.values[1]) > ROTATION_THRESHOLD || Math.abs(event.values[2]) > ROTATION_THRESHOLD) {  
        		Log.d(TAG, "detectRotation()");  
        		soundGyro.start();
    	    }
        }
	}

    public void onAccuracyChanged(Sensor sensor, int accuracy) { 
    	// Nothing
    }
	

    /**
     * registerReceiver with a null receiver registers nothing and returns the last sticky
     * ACTION_BATTERY_CHANGED intent.
     */
    private boolean isCharging() {
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = MainActivity.this.registerReceiver(null, ifilter);

        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // A full battery on the charger reports FULL, not CHARGING, and still counts. So does
        // BATTERY_STATUS_UNKNOWN, so a device that cannot report its status still gets motion detection.
        return status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL || status == BatteryManager.BATTERY_STATUS_UNKNOWN;
    }

    /**
     * Only PERMISSION_ALL is handled; other request codes are ignored.
     */
    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_ALL: {
				// The photo needs both WRITE_EXTERNAL_STORAGE and CAMERA. A denial of either, or an
				// empty result from a cancelled request, turns the photo option off and saves it as off.
				boolean concedidos = grantResults.length > 0;
				// Example: results [GRANTED, DENIED] give true & true = true, then true & false =
				// false, so the option is switched off.
				for (int result : grantResults) {
					concedidos &= result == PackageManager.PERMISSION_GRANTED;
				}
				if (!concedidos) {
					miBotonFotoCamaraFrontal.setOFF();
					Parametros.setParamFotoCamaraFrontal(MainActivity.this, false);
				}
				return;
			}
		}
	}

	/**
	 * Returns true only when both permissions are already granted; otherwise it starts the request
	 * and returns false, and the answer arrives later in onRequestPermissionsResult.
	 */
	private boolean checkPermissions() {
    	try {
			String[] PERMISSIONS = {
					Manifest.permission.WRITE_EXTERNAL_STORAGE,
					Manifest.permission.CAMERA
			};

			if (!hasPermissions(this, PERMISSIONS)) {
				ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
				return false;
			}
		}catch (Exception e) {
			Log.e(getString(R.string.app_name), "Error al checkear los permisos");
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * A null context or a null array returns true, and so does an empty list, since the loop never
	 * finds a missing permission.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		if (context != null && permissions != null) {
			for (String permission : permissions) {
				if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Called by the camera after takePicture in tomarFotoCamaraFrontal, with the picture bytes in
	 * data.
	 */
	private Camera.PictureCallback mPicture = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			Log.v(TAG, "Obteniendo la foto de la cámara frontal");
			// The photo is already in data, so the camera is let go first: left open, it can't be
			// opened again for the next photo.
			camera.release();
			// Always the same temp.jpg, so each photo overwrites the one before it.
			File pictureFile = getOutputMediaFile();
			if (pictureFile == null) {
				Log.d(TAG, "Error creating media file, check storage permissions");
				return;
			}

			try {
				FileOutputStream fos = new FileOutputStream(pictureFile);
				fos.write(data);
				fos.close();
			} catch (FileNotFoundException e) {
				Log.d(TAG, "File not found: " + e.getMessage());
			} catch (IOException e) {
				Log.d(TAG, "Error accessing file: " + e.getMessage());
			}
		}
	};

	/**
	 * The camera is opened and used on a new thread so the broadcast receiver returns at once. If
	 * more than one camera faces front, the loop opens each one in turn and camera ends up holding
	 * the one with the highest index.
	 */
	private void tomarFotoCamaraFrontal() {
		try {
			if (Parametros.isFotoCamaraFrontal()) {
				Thread thread = new Thread(new Runnable() {
					public void run() {
						try {
							Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
							int cameraCount = Camera.getNumberOfCameras();
							for (int camIdx = 0; camIdx < cameraCount; camIdx++) {
								Camera.getCameraInfo(camIdx, cameraInfo);
								if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
									safeCameraOpen(camIdx);
								}
							}
							if (camera != null) {
								// This SurfaceView is never added to a layout; it supplies a
								// holder so the preview can start without showing on screen before
								// takePicture.
								SurfaceView dummy = new SurfaceView(getApplicationContext());
								camera.setPreviewDisplay(dummy.getHolder());
								camera.startPreview();
								camera.takePicture(null, null, mPicture);
							}
						} catch (Exception ex) {
							Log.e("Main_Activity", "tomarFotoCamaraFrontal: " + ex.getMessage());
						}
					}

					// Stores the opened camera in the shared field read after the loop; an
					// exception from Camera.open reaches the catch in run.
					private boolean safeCameraOpen(int id) {
						camera = Camera.open(id);
						return camera != null;
					}
					private void releaseCameraAndPreview() {
						preview.setCamera(null);
						if (camera != null) {
							camera.release();
							camera = null;
						}
					}
				});
				thread.start();

			}
		} catch (Exception ex) {
			Log.e("Main_Activity", "tomarFotoCamaraFrontal: " + ex.getMessage());
		}
	}

	static File getOutputMediaFile() {
		// Returns null when external storage is not mounted; the picture callback then logs and
		// saves nothing.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			return null;
		}

		// A folder named GUI at the root of external storage, created on first use.
		File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "GUI");
		if (!mediaStorageDir.exists()) {
			Log.v(TAG, "Creating folder: " + mediaStorageDir.getAbsolutePath());
			mediaStorageDir.mkdirs();
		}

		File mediaFile = new File(mediaStorageDir, "temp.jpg");
		Log.v(TAG, "Returnng file: " + mediaFile.getAbsolutePath());

		return mediaFile;
	}

	/**
	 * The dialog appears only when the option is on and the GPS provider is disabled; any
	 * exception is swallowed.
	 */
	private void mostrarMensajeUbicacionDesactivada() {

		try {
			if (Parametros.isMensajeUbicacionDesactivada()){
				final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
				if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
					buildAlertMessageNoGps();
				}
			}
		}catch (Exception ex) {

		}
	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// setCancelable(false) means the dialog closes only through one of its buttons: yes opens
		// the location settings screen, no just closes it.
		builder.setMessage(R.string.mensajeUbicacionDesactivada)
				.setCancelable(false)
				.setPositiveButton(R.string.msg_boton_si, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton(R.string.msg_boton_no, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
		final AlertDialog alert = builder.create();
		alert.show();
	}

}
