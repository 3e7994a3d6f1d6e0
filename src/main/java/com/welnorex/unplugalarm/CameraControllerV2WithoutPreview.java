/*
 * Opens the first front-facing camera it finds and, once a picture is asked for, runs one still
 * capture into a 640x480 JPEG ImageReader, writes the bytes to a file and releases everything.
 * openCamera registers the reader listener and the device callback on a main-looper handler, so
 * those callbacks run on the main thread. The fotoPedida flag links takePicture and onOpened:
 * whichever finds both a request and an open device calls capturar, which clears the flag. Every
 * outcome, saved or failed, ends in cerrar, so one instance yields one photo and needs openCamera
 * again for another.
 */
package com.welnorex.unplugalarm;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.Collections;

/**
 * Takes one JPEG with the front camera through camera2, with no preview, and saves it where
 * MainActivity.getOutputMediaFile() says. takePicture() may come before the camera has opened:
 * the capture then starts in onOpened.
 */
public class CameraControllerV2WithoutPreview {

	private static final String TAG = "CameraControllerV2";

	private final Context context;
	/**
	 * Main-looper handler given to the reader listener and to the device and session callbacks, so
	 * all of them run on the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraDevice cameraDevice;
	private ImageReader imageReader;
	private boolean fotoPedida = false;

	public CameraControllerV2WithoutPreview(Context context) {
		this.context = context;
	}

	public void openCamera() {
		try {
			CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
			for (String cameraId : manager.getCameraIdList()) {
				Integer facing = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.LENS_FACING);
				if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
					imageReader = ImageReader.newInstance(640, 480, ImageFormat.JPEG, 1);
					imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
						@Override
						public void onImageAvailable(ImageReader reader) {
							guardarImagen(reader);
						}
					}, handler);
					// Returns after the first front camera, so any later front camera is ignored;
					// with no front camera nothing is opened and only the debug log below results.
					manager.openCamera(cameraId, stateCallback, handler);
					return;
				}
			}
			Log.d(TAG, "openCamera: no front camera");
		} catch (Exception e) {
			Log.e(TAG, "openCamera: " + e.getMessage());
		}
	}

	public void takePicture() {
		fotoPedida = true;
		if (cameraDevice != null) {
			capturar();
		}
	}

	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			cameraDevice = camera;
			if (fotoPedida) {
				capturar();
			}
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			// Stored before cerrar so that the device passed in is the one closed, even if
			// onOpened never ran.
			cameraDevice = camera;
			cerrar();
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			Log.e(TAG, "onError: " + error);
			cameraDevice = camera;
			cerrar();
		}
	};

	private void capturar() {
		// Cleared first so the request counts as served; another capture needs another
		// takePicture.
		fotoPedida = false;
		try {
			// The reader's surface is the session's only output, which is why the request built
			// below targets just that surface.
			cameraDevice.createCaptureSession(Collections.singletonList(imageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession session) {
							try {
								CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
								builder.addTarget(imageReader.getSurface());
								// No capture callback is given; the image arriving on the reader
								// is the only signal, and guardarImagen handles it.
								session.capture(builder.build(), null, handler);
							} catch (Exception e) {
								Log.e(TAG, "capture: " + e.getMessage());
								cerrar();
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession session) {
							Log.e(TAG, "onConfigureFailed");
							cerrar();
						}
					}, handler);
		} catch (Exception e) {
			Log.e(TAG, "capturar: " + e.getMessage());
			cerrar();
		}
	}

	private void guardarImagen(ImageReader reader) {
		Image image = null;
		try {
			image = reader.acquireLatestImage();
			// A JPEG image has a single plane holding the compressed file, so copying its
			// remaining bytes gives the file contents as they are.
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			File file = MainActivity.getOutputMediaFile();
			if (file != null) {
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(bytes);
				fos.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "guardarImagen: " + e.getMessage());
		} finally {
			if (image != null) {
				image.close();
			}
			// Closing in finally releases the camera and reader after a save, a skipped write or
			// an exception alike.
			cerrar();
		}
	}

	/**
	 * Each resource is closed only if it is set and is then nulled, so a repeated call finds
	 * nothing to close.
	 */
	private void cerrar() {
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
	}
}
