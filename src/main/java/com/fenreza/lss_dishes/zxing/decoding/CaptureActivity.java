/*
 * Reads barcodes from live camera frames. onResume opens the camera and hooks the preview
 * callback, and surfaceCreated attaches the preview surface and starts it. Every frame then goes
 * to the ZXing reader until one decodes, and that text becomes the result as the screen closes.
 * onPause unhooks and releases the camera, so the callbacks rely on onResume having run.
 */
package com.fenreza.lss_dishes.zxing.decoding;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * 扫描二维码: shows textShow over the back camera's preview and answers the first decoded code
 * under resultHandler.
 */
public class CaptureActivity extends Activity implements Camera.PreviewCallback,
		SurfaceHolder.Callback {

	Camera camera;
	MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		SurfaceView preview = new SurfaceView(this);
		preview.getHolder().addCallback(this);
		frame.addView(preview);
		TextView text = new TextView(this);
		text.setText(getIntent().getStringExtra("textShow"));
		frame.addView(text);
		setContentView(frame);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		camera.setPreviewCallback(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.setPreviewCallback(null);
		camera.release();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// Reading the size on each frame keeps the source in step with data; for a 640×480 frame
		// the reader uses the first 640×480 bytes, which form the luminance plane.
		Camera.Size size = cam.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				size.width, size.height, 0, 0, size.width, size.height, false);
		try {
			String text = reader.decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
			// Unhooked first, so later frames are not decoded again while the screen finishes.
			cam.setPreviewCallback(null);
			setResult(0, new Intent().putExtra("resultHandler", text));
			finish();
		} catch (ReaderException e) {
			// no code in this frame: wait for the next one
		} finally {
			// reset runs whether or not the frame decoded, clearing the reader's state before the
			// next frame.
			reader.reset();
		}
	}
}
