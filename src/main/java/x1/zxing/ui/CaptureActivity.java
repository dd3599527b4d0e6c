/*
 * Scans a QR code from the camera preview. The camera opens in onResume and is released in
 * onPause. The preview starts only when the camera is open and the surface exists: openCamera
 * checks hasSurface and surfaceCreated checks camera, so whichever comes second starts it. Each
 * frame is decoded in onPreviewFrame. The found flag stops decoding after the first hit, because
 * more frames can arrive before finish takes effect.
 */
package x1.zxing.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import x.jsw.cam.MainDeviceActivity;
import x.jsw.cam.R;

/**
 * Scans a QR code with the back camera: every preview frame (NV21) is decoded with ZXing; the
 * first text found goes back as RESULT_OK under MainDeviceActivity.DataTransportKEY.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private Camera camera;
	private SurfaceHolder surfaceHolder;
	private boolean hasSurface = false;
	private TextView statusView;
	private int previewWidth;
	private int previewHeight;
	/**
	 * One reader serves every frame; the finally block resets it after each attempt.
	 */
	private QRCodeReader reader = new QRCodeReader();
	/**
	 * Set once and never cleared, so the result is set and finish is called only once.
	 */
	private boolean found = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		statusView = (TextView) findViewById(R.id.status_view);
		surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		surfaceHolder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		openCamera();
	}

	@Override
	protected void onPause() {
		closeCamera();
		super.onPause();
	}

	/**
	 * Frames are asked for as soon as the camera is open; the preview starts once the surface
	 * exists.
	 */
	private void openCamera() {
		try {
			// Throws RuntimeException when no camera can be opened. The catch leaves camera null,
			// so closeCamera and surfaceCreated skip it, and it shows a message in place of the
			// preview.
			camera = Camera.open();
			Camera.Parameters parameters = camera.getParameters();
			List<String> focusModes = parameters.getSupportedFocusModes();
			// The mode is set only when listed as supported, since the list may be null and
			// setParameters can reject other values.
			if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
				camera.setParameters(parameters);
			}
			// Read after the parameters are applied; these sizes are the frame dimensions
			// onPreviewFrame passes to ZXing.
			Camera.Size size = camera.getParameters().getPreviewSize();
			previewWidth = size.width;
			previewHeight = size.height;
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Turns only the image on screen. The frames keep the sensor's orientation, so
				// decoding uses the unrotated width and height.
				camera.setDisplayOrientation(90);
			}
			camera.setPreviewCallback(this);
			if (hasSurface) {
				startPreview();
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			camera = null;
			statusView.setText(R.string.Capture_NoCamera);
		}
	}

	private void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceHolder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void closeCamera() {
		if (camera != null) {
			// The callback is removed before stopping and releasing, so no frame reaches
			// onPreviewFrame for a released camera.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (found || data == null) {
			return;
		}
		try {
			// The whole frame is the crop area; the luminance source reads the first width*height
			// bytes of the NV21 data, which hold the Y plane.
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewWidth,
					previewHeight, 0, 0, previewWidth, previewHeight, false);
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			found = true;
			Intent intent = new Intent();
			intent.putExtra(MainDeviceActivity.DataTransportKEY, result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (ReaderException e) {
			// No code in this frame; the next one is tried.
		} finally {
			reader.reset();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Remains true across a pause while the surface lives, so openCamera in the next onResume
		// restarts the preview itself.
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	public void goBack(View v) {
		this.finish();
	}
}
