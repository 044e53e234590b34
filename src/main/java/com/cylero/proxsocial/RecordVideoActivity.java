/*
 * Attaches a CameraPreview with the camera opened in onCreate and kept until onDestroy.
 * RecordButton starts or stops depending on whether the preview holds a recorder, and a stop leads
 * to openPost. A gallery pick also leads to openPost, after storing the picked file's path in
 * DataManager.videoPath and raising DataManager.galleryFlag. openPost clears DataManager.photo so
 * that PostActivity treats the post as a video.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.melsanor.model.DataManager;

/**
 * The Camera tab: records a video from the camera preview into SocialShare/video.mp4, or takes one
 * from the gallery, and opens PostActivity with it.
 */
public class RecordVideoActivity extends Activity {

	static final int PICK_VIDEO = 0;

	CameraPreview preview;
	Button recordButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_video);

		recordButton = (Button) findViewById(R.id.RecordButton);

		preview = new CameraPreview(this);
		preview.camera = Camera.open();
	}

	public void onClickRecord(View v) {
		// A running recorder means this press stops; otherwise it starts, and a failed prepare
		// leaves the label unchanged.
		if (preview.recorder != null) {
			// Stop: the recorded file is the video that PostActivity reads
			preview.stopRecording();
			// The label is reset because, as the tab's content, this screen stays open after
			// PostActivity starts.
			recordButton.setText("Record");
			openPost();
		} else if (preview.startRecording("video.mp4")) {
			recordButton.setText("Stop");
		}
	}

	public void onClickGallery(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, PICK_VIDEO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled or empty pick changes nothing.
		if (requestCode == PICK_VIDEO && resultCode == RESULT_OK && data != null) {
			// PostActivity posts the file at DataManager.videoPath once instead of the recorded one
			DataManager.videoPath = pathOf(data.getData());
			DataManager.galleryFlag = true;
			openPost();
		}
	}

	// Opens PostActivity with the video. Started on its own (not as the Camera tab's content), this
	// screen closes, so that posting ends on the tab bar.
	void openPost() {
		DataManager.photo = null;
		startActivity(new Intent(this, PostActivity.class));
		if (getParent() == null)
			finish();
	}

	// The file behind a gallery item: its media store path, or the path of a file Uri.
	String pathOf(Uri uri) {
		String[] projection = { MediaStore.Video.Media.DATA };
		// The DATA column holds the file path of a media store item.
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		// A null cursor falls back to the Uri's own path, which for a file Uri is the file itself.
		if (cursor == null)
			return uri.getPath();
		String path = null;
		// An empty cursor leaves path null, and that null is what DataManager.videoPath then
		// holds.
		if (cursor.moveToFirst())
			path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
		cursor.close();
		return path;
	}

	@Override
	protected void onDestroy() {
		preview.release();
		super.onDestroy();
	}
}
