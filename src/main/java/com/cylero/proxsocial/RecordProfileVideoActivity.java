/*
 * Holds the camera only between onResume and onPause, through a CameraPreview added once in
 * onCreate. onClickRecord starts or stops depending on whether the preview holds a recorder. The
 * file name carries the current user's objectId, so each user's profile video has its own file.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melsanor.model.DataManager;

/**
 * Camera preview for the profile video (ProfileActivity's request 6). RecordButton starts recording
 * into SocialShare/profilevideo<objectId>.mp4, the file ProfileActivity uploads and plays; a second
 * press stops it and returns RESULT_OK.
 */
public class RecordProfileVideoActivity extends Activity {

	CameraPreview preview;
	Button recordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_profilevideo);

		preview = new CameraPreview(this);
		recordButton = (Button)findViewById(R.id.RecordButton);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reopened on every resume, because onPause released the camera and set the field to null.
		preview.camera = Camera.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording that is cut off here is dropped; the caller sees RESULT_CANCELED.
		preview.release();
	}

	public void onClickRecord(View v) {
		if(preview.recorder == null) {
			// DataManager.currentuser must be set here; with objectId abc the file is
			// SocialShare/profilevideoabc.mp4.
			if(preview.startRecording("profilevideo" + DataManager.currentuser.getObjectId() + ".mp4"))
				recordButton.setText("Stop");
		} else {
			preview.stopRecording();
			setResult(RESULT_OK);
			finish();
		}
	}
}
