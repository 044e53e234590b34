package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import com.melsanor.model.DataManager;

/**
 * Takes a photo from the camera preview into DataManager.photo and opens PostActivity with it.
 */
public class RecordPhotoActivity extends Activity {

	Camera camera;
	RecordVideoActivity.CameraPreview preview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_photo);

		camera = Camera.open();
		preview = new RecordVideoActivity.CameraPreview(this, camera);
		((FrameLayout) findViewById(R.id.camera_preview)).addView(preview);
	}

	public void onClickCapture(View v) {
		camera.takePicture(null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera camera) {
				// A non-null DataManager.photo makes PostActivity post a photo
				DataManager.photo = BitmapFactory.decodeByteArray(data, 0, data.length);
				Intent intent = new Intent(RecordPhotoActivity.this, PostActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onDestroy() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}
}
