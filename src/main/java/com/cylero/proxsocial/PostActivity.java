/*
 * Builds and uploads a post from a video (the fixed recording file, or a gallery path from
 * DataManager) or from the photo held in DataManager.photo, showing its thumbnail and allowing an
 * optional voice clip of up to 10 seconds. There are two upload paths. Send opens SendPostActivity
 * (request 0), and on success addUserPost saves one "Post_User" object per chosen user; each
 * save's callback starts the next one. Post opens PublicPostActivity (request 1), and addPost
 * saves a single "Post" carrying the chosen filter. Both paths attach the video, a JPEG of the
 * thumbnail, and the audio file when recordedFlag is set, and both hand results back through
 * DataManager's static fields.
 */
package com.cylero.proxsocial;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PostActivity extends Activity{

	EditText descriptionEditText;
	ImageView thumbImageView;
	
	/**
	 * Set only for video posts, in onCreate. It is read again at upload time to send the whole
	 * file.
	 */
	String videoPath;
	/**
	 * Either a frame taken from the video or DataManager.photo itself. Every upload re-compresses
	 * it to JPEG.
	 */
	Bitmap thumbnail;
	Button sendButton;
		
	/**
	 * Replaced by DataManager.userList when SendPostActivity returns OK. addUserPost walks it by
	 * index.
	 */
	ArrayList<ParseUser>		userList;
	ArrayList<Integer>		userChkList;
	
	ProgressHUD		mProgressHUD;
	
	MediaRecorder recorder;
	/**
	 * Tells the upload methods whether the audio file belongs to this post.
	 */
	boolean recordedFlag;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before any content is set, so this call comes ahead
		// of setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_post);
		
		descriptionEditText = (EditText) findViewById(R.id.DescriptionEditText);
		thumbImageView		= (ImageView) findViewById(R.id.ThumbImageView);
		sendButton			= (Button)findViewById(R.id.SendButton);
		
		// A null photo is what marks the post as a video post. The same test at upload time
		// decides whether a video file is attached.
		if (DataManager.photo == null) {
			if (DataManager.galleryFlag) {				
				// The gallery flag is consumed here, so the next time this screen opens it uses
				// the fixed recording path unless the flag is set again.
				DataManager.galleryFlag = false;
				videoPath 				= DataManager.videoPath;
			} else {
				videoPath 				= Environment.getExternalStorageDirectory() + "/SocialShare/video.mp4";
			}
			// MINI_KIND asks for a small frame decoded from the video at videoPath.
			thumbnail				= ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
			thumbImageView.setImageBitmap(thumbnail);
			


		} else {
			thumbnail = DataManager.photo;
			thumbImageView.setImageBitmap(thumbnail);
			
			
		}
				
		userList			= new ArrayList<ParseUser>();
		userChkList			= new ArrayList<Integer>();
		
	}

    public void onClickBack(View v) {	
    	finish();   	
    }
    
	@SuppressLint("DefaultLocale")
	public void onClickSend(View v) {
		// Request code 0 is matched in onActivityResult and leads to the per-user upload.
		Intent		intentDetail = new Intent(this, SendPostActivity.class);
		startActivityForResult(intentDetail, 0);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
			
				userList					= DataManager.userList;
				// One progress HUD covers the whole chain of saves. addUserPost dismisses it when
				// the chain ends or when a save fails.
				mProgressHUD				= ProgressHUD.show(PostActivity.this, "Posting...", true, false, null);
				addUserPost(0);
				
			}
			break;
			
		case 1:
			if (resultCode == RESULT_OK) {
				// functype holds "Public" or "Follower" as set by PublicPostActivity, and it is
				// stored as the post's filter.
				addPost(DataManager.functype);
			}
			break; 
		}

	}

	public void onClickMic(View v) {
		
		recordAudio();
		
	}

	/**
	 * Saves the post for userList[nPosition] and, once that save succeeds, calls itself with the
	 * next index. With three users it saves at 0, 1 and 2, and the call with 3 ends the chain. An
	 * empty list ends at once, with nothing saved.
	 */
	public void addUserPost (final int nPosition) {
		
		// Reaching the end means every earlier save succeeded, so the screen closes and the first
		// tab is shown.
		if (nPosition >= userList.size()) {
			
			mProgressHUD.dismiss();
			finish();
			DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
			return;
		}
		
		ParseUser		userDes		= userList.get(nPosition);
		
		// A separate object per recipient, each with its own copy of the video, thumbnail and
		// audio uploads.
		ParseObject 	post 		= new ParseObject("Post_User");
		
		
		post.put("user", DataManager.currentuser);
		post.put("targetuser", userDes);
		post.put("posttype", DataManager.nPostType);
		post.put("posttime", DataManager.serverTime);
		post.put("description", descriptionEditText.getText().toString());
		
		if (DataManager.photo == null) {
			try {
				ParseFile videoFile;
				// The video is read fully into memory again for each recipient. If reading fails,
				// the post is still saved, without a video.
				videoFile = new ParseFile("video.mp4", readInFile(videoPath));
				post.put("video", videoFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Quality 100 is the highest JPEG quality, so the thumbnail is kept as close to the bitmap
		// as JPEG allows.
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		ParseFile	thumbnailFile = new ParseFile("thumb.jpg", byteArray);
		
		post.put("thumb", thumbnailFile);
		
		// Only Stop or the automatic stop set this flag. Cancel clears it, so a cancelled
		// recording is never attached.
		if (recordedFlag) {
			try {
				ParseFile audioFile = new ParseFile("audio.3gp", readInFile(Environment.getExternalStorageDirectory() + "/SocialShare/audio.3gp"));
				post.put("audio", audioFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		// Exposes the object currently being saved through DataManager.
		DataManager.savingObject = post;
		
		post.saveInBackground(new SaveCallback () {
			public void done(ParseException e) {
				
				if (nPosition == userList.size()) {
					mProgressHUD.dismiss();
				} 
				
				// Success moves on to the next recipient. Failure stops the chain, so later
				// recipients get no post while earlier saves remain on the server.
				if (e == null) {
					
					addUserPost(nPosition + 1);
					
				} else {
					
					mProgressHUD.dismiss();
					needShowAlert(e.getLocalizedMessage());
				}
			}
			
		});
		
	}
	
	/**
	 * Saves a single "Post" object. filter is the value PostActivity passes from
	 * DataManager.functype.
	 */
	public void addPost(String filter) {
		ParseObject 	post 		= new ParseObject("Post");

		post.put("user", DataManager.currentuser);
		post.put("description", descriptionEditText.getText().toString());
		// This second put replaces the first, so the saved description is the text entered on the
		// PublicPostActivity screen.
		post.put("description", DataManager.descriptionText);
		post.put("posttype", DataManager.nPostType);
		post.put("posttime", DataManager.serverTime);
		
		if (DataManager.photo == null) {
			try {
				ParseFile videoFile;
				videoFile = new ParseFile("video.mp4", readInFile(videoPath));
				post.put("video", videoFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
		byte[] byteArray = stream.toByteArray();
		ParseFile	thumbnailFile = new ParseFile("thumb.jpg", byteArray);
		
		post.put("thumb", thumbnailFile);
		
		if (recordedFlag) {
			try {
				ParseFile audioFile = new ParseFile("audio.3gp", readInFile(Environment.getExternalStorageDirectory() + "/SocialShare/audio.3gp"));
				post.put("audio", audioFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
		}
		
    	post.put("filter", filter);
		// Unlike the per-user path, the HUD is shown here, just before the single save.
		mProgressHUD	= ProgressHUD.show(PostActivity.this, "Posting...", true, false, null);
		DataManager.savingObject = post;
		post.saveInBackground(new SaveCallback () {
			
			public void done(ParseException e) {
				
				// Dismissed on both outcomes. Only a successful save closes the screen and
				// switches to the first tab.
				mProgressHUD.dismiss();
				
				if (e == null) {
					finish();
					DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
					
				} else {
					
					needShowAlert(e.getLocalizedMessage());
				}
			}
			
		});

	}
	
    public void onClickPost(View v) {	
		Intent		intentDetail = new Intent(this, PublicPostActivity.class);
		// Request code 1 is matched in onActivityResult, which calls addPost.
		startActivityForResult(intentDetail, 1);
    }
    
	/**
	 * Records from the microphone into the fixed audio file, overwriting any earlier clip.
	 * Recording ends by Stop, by Cancel, or after ten timer ticks. Only Stop and the tenth tick
	 * set recordedFlag.
	 */
	public void recordAudio() {
		
		recorder = new MediaRecorder();

        ContentValues          values = new ContentValues(3);

        values.put(MediaStore.MediaColumns.TITLE, "audio.3gp");
        
        // MediaRecorder needs this order: source, then output format, then encoder, and then the
        // output file before prepare.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);

        recorder.setOutputFile(Environment.getExternalStorageDirectory() + "/SocialShare/audio.3gp");
        
        try {
            recorder.prepare();
    
        } catch (Exception ex) {
            ex.printStackTrace();
            recorder.release();
            needShowAlert(ex.getLocalizedMessage());
            return;
        } 
        
        mProgressDialog = new ProgressDialog(PostActivity.this);
        mProgressDialog.setMessage("Recording voice...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the dialog can only be closed by Stop, Cancel or the automatic stop.
        // Each of these also stops the recorder.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Stop", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            
            	// The timer is cancelled first so that a pending tick cannot try to stop the
            	// recorder after it has been released here.
            	myTimer.cancel();
                dialog.dismiss();
                recorder.stop();
                recorder.release();
                recordedFlag = true;
            }
        });

        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	myTimer.cancel();
                dialog.dismiss();
                // The file on disk is still written. Clearing the flag is what keeps it out of the
                // upload.
                recorder.stop();
                recorder.release();
                recordedFlag = false;
            }
        });
        
        mProgressDialog.show();
        // Recording starts only after the dialog is showing, so its Stop and Cancel buttons can
        // already act on a started recorder.
        recorder.start();
        
        myTimer = new Timer();
    	
    	// The counter is reset for every recording, so each clip gets its own count up to 10.
    	number = 0;
        RecordingTimeTask myTask = new RecordingTimeTask();
        // The first tick runs at 1000 ms and shows 1. The tenth tick, at 10000 ms, reaches 10 and
        // stops the recording.
        myTimer.schedule(myTask, 1000, 1000);
        

	}
    
    ProgressDialog	mProgressDialog;
    /**
     * Seconds counted by RecordingTimeTask. It is shown in the dialog and compared with 10.
     */
    int				number;
    Timer 			myTimer;
    
    // Counts recorded seconds and stops recording automatically after 10
    class RecordingTimeTask extends TimerTask {

        public void run() {
        	// Timer ticks arrive on a background thread. The work is posted to the UI thread,
        	// where the dialog and the Stop and Cancel handlers also run.
        	runOnUiThread(new Runnable(){

				@Override
				public void run() {
			    	number++;
			    	mProgressDialog.setMessage("Recording voice (" + number + ")");
			    	if (number == 10) {
					   if (recorder != null) {

							myTimer.cancel();
				            mProgressDialog.dismiss();
				            recorder.stop();
				            recorder.release();
				            recordedFlag = true;
					   }

			    	}
				}
        		
        	});
        }
    }
	
    /**
     * A null message shows nothing. The alert can be closed by tapping outside it.
     */
    public void needShowAlert (String message) {
    	
    	if (message != null) {
        	AlertDialog.Builder		alert = new AlertDialog.Builder(this);
        	alert.setTitle("Pro X");
        	alert.setMessage(message);
        	alert.setPositiveButton("Ok", null);
        	
        	alert.show().setCanceledOnTouchOutside(true);
    	}
    }
    
	/**
	 * Reads the whole file into a byte array in chunks of 16384 bytes. A missing or unreadable
	 * file throws IOException, which both upload methods catch and then skip that attachment.
	 */
	private byte[]		readInFile(String path) throws IOException {
    	File                	file = new java.io.File(path);
    	InputStream         	input_stream = new BufferedInputStream(new FileInputStream(file));
    	ByteArrayOutputStream   buffer = new ByteArrayOutputStream();

    	int                 	data;
    	byte[]              	data2 = new byte[16384];

    	while ((data = input_stream.read(data2, 0, data2.length)) != -1) {
    	// Only the number of bytes actually read is copied, so a final partial chunk adds no stale
    	// bytes.
    	buffer.write(data2, 0, data);
    	}

    	input_stream.close();          

    	return buffer.toByteArray();
	}
}
