/*
 * Opens the camera in onResume and releases it in onPause, so the camera is held only while this
 * screen is in front, and coming back from another app reopens it. The preview view is added once
 * in onCreate and shows the picture when its surface is created. A capture decodes the JPEG bytes
 * into DataManager.bitmap before returning.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.melsanor.model.DataManager;

/**
 * Camera preview for the profile photo (ProfileActivity's request 4) and the desktop picture
 * (request 2). The capture button leaves the picture in DataManager.bitmap, which the caller reads,
 * and returns RESULT_OK.
 */
public class RecordProfileImageActivity extends Activity {

	CameraPreview preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_profileimage);

		preview = new CameraPreview(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Opened on every resume because onPause released the camera and set the field to null.
		preview.camera = Camera.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		preview.release();
	}

	public void onClickCapture(View v) {
		preview.camera.takePicture(null, null, new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				DataManager.bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				// The bitmap is stored before the result is set, so the caller finds it when its
				// onActivityResult runs.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
