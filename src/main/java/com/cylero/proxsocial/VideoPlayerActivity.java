/*
 * Full-screen video player that reads its URL from the shared DataManager.videoUrl, so the caller
 * must set that field before starting this screen.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.MediaController;
import android.widget.VideoView;

import com.melsanor.model.DataManager;

/**
 * Plays the video at DataManager.videoUrl. A playback that runs to its end returns RESULT_OK, so
 * the caller can delete what was just watched; Back returns RESULT_CANCELED.
 */
public class VideoPlayerActivity extends Activity {
	VideoView videoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This must come before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play_video);

		videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// setResult has to be called before finish for the result to reach the caller.
				setResult(RESULT_OK);
				finish();
			}
		});
		videoView.setVideoURI(Uri.parse(DataManager.videoUrl));
		// Playback starts as soon as the screen is created, with no need for a tap.
		videoView.start();
	}
}
