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
 * ChatActivity's "Record Video": a camera preview, and RecordButton that starts recording into
 * SocialShare/videochat.mp4 and, tapped again, stops and returns RESULT_OK. ChatActivity then
 * sends that file.
 */
public class RecordChatVideoActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {

	Camera mCamera;
	MediaRecorder mRecorder;
	SurfaceView previewView;
	SurfaceHolder mHolder;
	Button recordButton;
	
	boolean bRecording = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recordvideochat);
		
		DataManager.recordChatVideoActivity = this;
		
		previewView = (SurfaceView)findViewById(R.id.camera_preview);
		mHolder = previewView.getHolder();
		mHolder.addCallback(this);
		
		recordButton = (Button)findViewById(R.id.RecordButton);
		recordButton.setOnClickListener(this);
		
		mCamera = Camera.open();
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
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
	public void onClick(View v) {
		if (bRecording == false)
		{
			// The folder may not exist yet on a new device.
			File dir = new File(Environment.getExternalStorageDirectory() + "/SocialShare");
			dir.mkdirs();
			
			mCamera.unlock();
			mRecorder = new MediaRecorder();
			mRecorder.setCamera(mCamera);
			mRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			mRecorder.setOutputFile(dir + "/videochat.mp4");
			mRecorder.setPreviewDisplay(mHolder.getSurface());
			try {
				mRecorder.prepare();
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			mRecorder.start();
			
			bRecording = true;
			recordButton.setText("Stop");
		}
		else
		{
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			bRecording = false;
			
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording left running is dropped, and the camera goes back to the system.
		if (mRecorder != null)
		{
			mRecorder.release();
			mRecorder = null;
		}
		if (mCamera != null)
		{
			mCamera.release();
			mCamera = null;
		}
	}
}
