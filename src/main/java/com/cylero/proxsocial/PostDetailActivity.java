/*
 * Shows the post stored in DataManager.selectedPostObject: its description, its filter as the
 * button text, and its thumbnail, loaded by URL through Universal Image Loader. Tapping the
 * thumbnail hands the video URL to VideoPlayerActivity through DataManager. Play streams the
 * post's audio with a single MediaPlayer, which onDestroy releases.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;

public class PostDetailActivity extends Activity{

	Bitmap thumbnail;
	TextView descriptionTextView;
	ImageView thumbImageView;
	
	Button	filterButton;
	
	ProgressHUD	mProgressHUD;
	boolean	recordedFlag;
	MediaPlayer	mediaPlayer;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_post_detail);
		
		descriptionTextView	= (TextView) findViewById(R.id.DescriptionTextView);
		// DataManager.selectedPostObject must be set before this screen starts, or these reads
		// fail.
		descriptionTextView.setText(DataManager.selectedPostObject.getString("description"));
		
		filterButton		= (Button) findViewById(R.id.FilterButton);
		// The "filter" key is written only for "Post" objects. For objects without it, getString
		// returns null.
		filterButton.setText(DataManager.selectedPostObject.getString("filter"));
		
		////////////////////////
		//
		// imageloader
		//
		////////////////////////
		
		DisplayImageOptions thumbnailOptions = new DisplayImageOptions.Builder()
												.showImageOnLoading(R.drawable.defalult_desktop)
												.showImageForEmptyUri(R.drawable.defalult_desktop)
												.showImageOnFail(R.drawable.defalult_desktop)
												.cacheInMemory(true)
	            								.cacheOnDisk(true)
	            								.considerExifParams(true)
												.build();
				
        
		thumbImageView		= (ImageView) findViewById(R.id.ThumbImageView);
		
		ParseFile thumbFile = DataManager.selectedPostObject.getParseFile("thumb");
		// Without a thumbnail file, the image view keeps whatever the layout gives it.
		if (thumbFile != null) {
			
			ImageLoader.getInstance().displayImage(thumbFile.getUrl(), thumbImageView , thumbnailOptions);
			
		}
		
	}

	public void onClickBack(View v) {	
    	finish();   	
    }

	public void onClickThumb(View v) {

    	ParseFile videoFile = DataManager.selectedPostObject.getParseFile("video");
    	
    	// Photo posts have no video
    	if (videoFile == null) {
    		return;
    	}
    	
    	// The URL travels through DataManager rather than through the intent, which carries no
    	// extras.
    	DataManager.videoUrl	= videoFile.getUrl();
		
		Intent		intentDetail = new Intent(this, VideoPlayerActivity.class);
		startActivity(intentDetail);
		
	}
    
	public void onClickPlay(View v) {
		
		ParseFile audioFile = DataManager.selectedPostObject.getParseFile("audio");
		
		// Posts without an audio file ignore the tap.
		if(audioFile!=null) {
			// One player at a time: a new tap stops the one before. prepareAsync fetches the stream
			// off the UI thread and playback starts once it is ready; an error is shown.
			if (mediaPlayer != null) {
				mediaPlayer.release();
			}
			try {				
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(audioFile.getUrl());
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
					@Override
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
					@Override
					public boolean onError(MediaPlayer mp, int what, int extra) {
						// Returning true marks the error as handled, so no completion callback
						// follows. The player is released right here.
						mp.release();
						needShowAlert("Audio File Connection Error!!!");
						return true;
					}
				});
				mediaPlayer.prepareAsync();
			} catch (Exception e) {
				// Reached when setDataSource or listener setup throws. The new player is released
				// and the error is shown.
				mediaPlayer.release();
				needShowAlert("Audio File Connection Error!!!");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the last player so playback does not go on after the screen is gone.
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
	}
	
    public void needShowAlert (String message) {
    	
    	if (message != null) {
        	AlertDialog.Builder		alert = new AlertDialog.Builder(this);
        	alert.setTitle("Pro X");
        	alert.setMessage(message);
        	alert.setPositiveButton("Ok", null);
        	
        	alert.show().setCanceledOnTouchOutside(true);
    	}
    }
}
