/*
 * The camera opens only when the surface exists and camera permission is granted, whichever of the
 * two comes last. startCamera is called from both paths and returns early until both hold. The
 * luminance of each preview frame goes to ZXing's QR reader, and the first frame that decodes sets
 * RESULT_OK with the text and the caller's bundle, then finishes. Destroying the surface releases
 * the camera, so a later surfaceCreated opens it again.
 */
package vn.altavik.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/** Reads a QR code from the camera's preview and returns it with the bundle it was started with. */
public class ScannerActivity extends FragmentActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * Keys of the result intent. EXTRA_OBJECT_DATA is also read from the intent that started this
	 * activity.
	 */
	public static final String EXTRA_SCAN_RESULT = "extra-scan-result";
	public static final String EXTRA_OBJECT_DATA = "extra-object-data";
	/**
	 * onRequestPermissionsResult ignores this code and checks the permission again instead.
	 */
	private static final int REQUEST_CAMERA = 1;
	private SurfaceView surfaceView;
	private Camera camera;
	private boolean surfaceReady;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		surfaceView = new SurfaceView(this);
		surfaceView.getHolder().addCallback(this);
		setContentView(surfaceView);
		if(!hasCameraPermission()){
			// If permission is already held, nothing starts here: surfaceCreated opens the camera.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
		}
	}

	private boolean hasCameraPermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Reads the current permission rather than grantResults. A refusal finishes without
		// calling setResult, so the caller receives RESULT_CANCELED.
		if(hasCameraPermission()){
			startCamera();
		}else{
			finish();
		}
	}

	private void startCamera() {
		// Guards against opening the camera twice, and against opening it before both the surface
		// and the permission are there. For example, when permission is granted before the surface
		// exists, this call returns, and surfaceCreated starts the camera later.
		if(camera != null || !surfaceReady || !hasCameraPermission()){
			return;
		}
		camera = Camera.open();
		camera.setPreviewCallback(this);
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
		} catch (IOException e) {
			// The camera that was opened stays held until surfaceDestroyed releases it.
			finish();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
		startCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Clearing both the flag and the field lets the next surface open a fresh camera.
		surfaceReady = false;
		if(camera != null){
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// Reads only the first width*height bytes, the luminance plane at the front of a preview
		// frame. The crop covers the whole frame and is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			// HybridBinarizer thresholds the luminance locally. decode throws a ReaderException
			// when this frame holds no readable QR code, so the scan simply repeats on every frame
			// until one decodes.
			String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			Intent result = new Intent();
			result.putExtra(EXTRA_SCAN_RESULT, code);
			// Hands the caller's bundle back unchanged, so the caller knows what the code was
			// scanned for.
			result.putExtra(EXTRA_OBJECT_DATA, getIntent().getBundleExtra(EXTRA_OBJECT_DATA));
			setResult(RESULT_OK, result);
			finish();
		} catch (ReaderException e) {
			// No code in this frame: wait for the next one.
		}
	}
}
