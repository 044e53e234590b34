package com.cylero.proxsocial;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.melsanor.model.DataManager;

import java.io.IOException;

/**
 * Camera preview for the profile photo (ProfileActivity's request 4) and the desktop picture
 * (request 2). The capture button leaves the picture in DataManager.bitmap, which the caller reads,
 * and returns RESULT_OK.
 */
public class RecordProfileImageActivity extends Activity implements SurfaceHolder.Callback {

	Camera camera;
	SurfaceView surfaceView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_profileimage);

		surfaceView = (SurfaceView)findViewById(R.id.camera_preview);
		surfaceView.getHolder().addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		camera.release();
		camera = null;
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

	public void onClickCapture(View v) {
		camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				DataManager.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
