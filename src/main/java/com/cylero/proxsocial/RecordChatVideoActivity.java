/*
 * Adds a CameraPreview to the screen and gives it the camera opened in onCreate. The button's
 * single listener starts or stops depending on whether the preview holds a recorder.
 * DataManager.recordChatVideoActivity is set to this screen on creation, and onDestroy releases
 * the recorder and camera however the screen ends.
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
 * ChatActivity's "Record Video": a camera preview, and RecordButton that starts recording into
 * SocialShare/videochat.mp4 and, tapped again, stops and returns RESULT_OK. ChatActivity then
 * sends that file.
 */
public class RecordChatVideoActivity extends Activity implements View.OnClickListener {

	CameraPreview preview;
	Button recordButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordvideochat);
		
		DataManager.recordChatVideoActivity = this;
		
		preview = new CameraPreview(this);
		
		recordButton = (Button)findViewById(R.id.RecordButton);
		recordButton.setOnClickListener(this);
		
		// Opened after the preview view is added; the preview reads it when its surface is created
		// later.
		preview.camera = Camera.open();
	}
	
	@Override
	public void onClick(View v) {
		if (preview.recorder == null)
		{
			// When prepare fails the label stays as it was, and a later tap tries again.
			if (preview.startRecording("videochat.mp4"))
				recordButton.setText("Stop");
		}
		else
		{
			preview.stopRecording();
			
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the camera for the next camera screen and drops any recording still running.
		preview.release();
	}
}
