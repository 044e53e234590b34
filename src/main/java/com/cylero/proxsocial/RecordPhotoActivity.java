/*
 * Attaches a CameraPreview and opens the camera in onCreate, holding it until onDestroy.
 * onClickCapture asks the camera only for the compressed picture; those bytes are decoded into a
 * bitmap before PostActivity starts and this screen finishes.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.melsanor.model.DataManager;

/**
 * Takes a photo from the camera preview into DataManager.photo, opens PostActivity with it and closes.
 */
public class RecordPhotoActivity extends Activity {

	CameraPreview preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_photo);

		preview = new CameraPreview(this);
		preview.camera = Camera.open();
	}

	public void onClickCapture(View v) {
		// Only the third callback, for the compressed picture, is given; the shutter and raw
		// callbacks are null.
		preview.camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				// A non-null DataManager.photo makes PostActivity post a photo
				DataManager.photo = BitmapFactory.decodeByteArray(data, 0, data.length);
				Intent intent = new Intent(RecordPhotoActivity.this, PostActivity.class);
				startActivity(intent);
				// Finishing leads to onDestroy, which releases the camera so a later camera screen
				// can open it.
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		preview.release();
		super.onDestroy();
	}
}
