package com.cylero.proxsocial;

import android.app.Activity;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melsanor.model.DataManager;

import java.io.File;
import java.io.IOException;

/**
 * Camera preview for the profile video (ProfileActivity's request 6). RecordButton starts recording
 * into SocialShare/profilevideo<objectId>.mp4, the file ProfileActivity uploads and plays; a second
 * press stops it and returns RESULT_OK.
 */
public class RecordProfileVideoActivity extends Activity implements SurfaceHolder.Callback {

	Camera camera;
	MediaRecorder recorder;
	SurfaceView surfaceView;
	Button recordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_profilevideo);

		surfaceView = (SurfaceView)findViewById(R.id.camera_preview);
		surfaceView.getHolder().addCallback(this);
		recordButton = (Button)findViewById(R.id.RecordButton);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A recording that is cut off here is dropped; the caller sees RESULT_CANCELED.
		if(recorder != null) {
			recorder.release();
			recorder = null;
		}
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

	public void onClickRecord(View v) {
		if(recorder == null) {
			File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SocialShare");
			folder.mkdirs();
			// The camera is handed to the recorder while it records.
			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setOutputFile(folder.getPath() + "/profilevideo" + DataManager.currentuser.getObjectId() + ".mp4");
			recorder.setPreviewDisplay(surfaceView.getHolder().getSurface());
			try {
				recorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
				camera.lock();
				return;
			}
			recorder.start();
			recordButton.setText("Stop");
		} else {
			recorder.stop();
			recorder.release();
			recorder = null;
			camera.lock();
			setResult(RESULT_OK);
			finish();
		}
	}
}
