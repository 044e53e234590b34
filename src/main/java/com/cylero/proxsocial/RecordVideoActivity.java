package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import com.melsanor.model.DataManager;

import java.io.File;

/**
 * The Camera tab: records a video from the camera preview into SocialShare/video.mp4, or takes one
 * from the gallery, and opens PostActivity with it.
 */
public class RecordVideoActivity extends Activity {

	static final int PICK_VIDEO = 0;

	Camera camera;
	CameraPreview preview;
	MediaRecorder recorder;
	Button recordButton;
	boolean recording;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_video);

		recordButton = (Button) findViewById(R.id.RecordButton);

		camera = Camera.open();
		preview = new CameraPreview(this, camera);
		((FrameLayout) findViewById(R.id.camera_preview)).addView(preview);
	}

	public void onClickRecord(View v) {
		if (recording) {
			// Stop: the recorded file is the video that PostActivity reads
			recorder.stop();
			recorder.release();
			recorder = null;
			camera.lock();
			recording = false;
			recordButton.setText("Record");

			DataManager.photo = null;
			Intent intent = new Intent(this, PostActivity.class);
			startActivity(intent);
		} else {
			new File(Environment.getExternalStorageDirectory() + "/SocialShare").mkdirs();

			camera.unlock();
			recorder = new MediaRecorder();
			recorder.setCamera(camera);
			recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
			recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/SocialShare/video.mp4");
			recorder.setPreviewDisplay(preview.getHolder().getSurface());
			try {
				recorder.prepare();
			} catch (Exception e) {
				e.printStackTrace();
				recorder.release();
				recorder = null;
				camera.lock();
				return;
			}
			recorder.start();
			recording = true;
			recordButton.setText("Stop");
		}
	}

	public void onClickGallery(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null) {
			// PostActivity posts the file at DataManager.videoPath once instead of the recorded one
			DataManager.videoPath = pathOf(data.getData());
			DataManager.galleryFlag = true;
			DataManager.photo = null;
			Intent intent = new Intent(this, PostActivity.class);
			startActivity(intent);
		}
	}

	// The file behind a gallery item: its media store path, or the path of a file Uri.
	String pathOf(Uri uri) {
		String[] projection = { MediaStore.Video.Media.DATA };
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor == null)
			return uri.getPath();
		String path = null;
		if (cursor.moveToFirst())
			path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
		cursor.close();
		return path;
	}

	@Override
	protected void onDestroy() {
		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (camera != null) {
			camera.release();
			camera = null;
		}
		super.onDestroy();
	}

	/**
	 * Shows the camera's preview while its surface exists.
	 */
	static class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
		Camera camera;

		CameraPreview(Activity context, Camera camera) {
			super(context);
			this.camera = camera;
			getHolder().addCallback(this);
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			camera.stopPreview();
		}
	}
}
