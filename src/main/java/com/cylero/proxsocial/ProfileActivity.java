/*
 * Shows and edits the signed-in user's profile, reading from the shared DataManager.currentuser
 * object and writing changes back with background saves. onCreate builds the header: photo, name,
 * an optional profile video, up to three music buttons, and the following and follower counts. It
 * also collapses the video toolbar. getPostResult fetches the user's posts into postList, and
 * updateUIPost lays them out as two-column thumbnail rows. Pickers and recorder screens are
 * launched with request codes 1–7, 10 and 11, and onActivityResult branches on that code to upload
 * media or to swap an edited post back into postList. selectedIndex (−1 for none) ties the like,
 * comment, play and delete actions to one entry of postList, while player and selectedMusicButton
 * let a new music slot stop the one playing before it.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ProfileActivity extends Activity {

	TextView usernameTextView;
	
	TextView postedTimeTextView;
	
	Button playProfileVideoButton;
	Button playButton;
	/**
	 * Position in postList of the post that the like, comment, play and delete actions work on; −1
	 * means no post is selected. postClickListner sets it from a thumbnail's tag, onFling moves it
	 * by one, and updateUIPost resets it.
	 */
	int selectedIndex;
	
	LinearLayout musicLayout;
	ProgressHUD mProgressHUD;
	/**
	 * Music button whose slot was last played or long-pressed; its background switches between
	 * music and music_on to show whether its track is playing.
	 */
	Button selectedMusicButton;
	/**
	 * Plays the profile music slots; the click listener stops and releases it before starting a
	 * different slot.
	 */
	MediaPlayer player;
	/**
	 * Slot number 1–3 chosen for the music being uploaded. It is kept in a field because the save
	 * callback runs after the loop has returned and cannot capture the loop variable.
	 */
	int uploadMusicTag;
	
	Button numberOfFollowersText;
	Button numberOfFollowingsText;
	
	ImageButton toolBarButton;
	LinearLayout videoToolBarLayout;
	ImageButton videoToolBarButton;
	
	TableLayout postLayout;// shows the user's posts
	
	/**
	 * Plays a post's attached voice clip when the post is liked, separately from the music player.
	 */
	MediaPlayer mediaPlayer;
	
	/**
	 * Posts by the current user, newest update first, as last fetched. Thumbnail tags and
	 * selectedIndex are positions in this list, so updated posts are put back with remove and then
	 * add at the same index to keep those positions valid.
	 */
	ArrayList<ParseObject> postList;
	
	Button loadMoreButton;
	/**
	 * The three option sets differ only in the placeholder drawable shown while loading, for an
	 * empty URI or on failure; all of them cache in memory and on disk and apply EXIF orientation.
	 */
	DisplayImageOptions profileoptions,desktopoptions,postoptions;
	
    ImageView profileImageView;
    
    Button likeButton;
    Button commentButton;
    Button blockOrDeleteButton;
    
    Button btnExit;
    
    TextView likeNumberTextView;
    TextView commentNumberTextView;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		btnExit = (Button) findViewById(R.id.btnExit);
		
		btnExit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				RestoreBackground();
				
			}
		});
		
		// Publishes this instance through DataManager so code outside this class can reach the
		// live profile screen.
		DataManager.profileActivity = this;
		profileoptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.userprofile)
		.showImageForEmptyUri(R.drawable.userprofile)   
		.showImageOnFail(R.drawable.userprofile)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true) 
		.build(); 
		desktopoptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defalult_desktop)    
		.showImageForEmptyUri(R.drawable.defalult_desktop)   
		.showImageOnFail(R.drawable.defalult_desktop)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true) 
		.build(); 
		postoptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.mask)
		.showImageForEmptyUri(R.drawable.mask)   
		.showImageOnFail(R.drawable.mask)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true) 
		.build(); 
		
		profileImageView = (ImageView)findViewById(R.id.ProfileImageView);
    	profileImageView.setImageResource(R.drawable.userprofile);
		
		// When the user has no photo file, the default drawable set just above stays in place.
		ParseFile profileImageFile = DataManager.currentuser.getParseFile("user_photo");
	    if(profileImageFile != null) 
   	         ImageLoader.getInstance().displayImage(profileImageFile.getUrl(), profileImageView, profileoptions);
	      
		usernameTextView = (TextView)findViewById(R.id.UsernameTextView);
		usernameTextView.setText(DataManager.currentuser.getString("name"));
		
		postedTimeTextView = (TextView)findViewById(R.id.PostedTimeTextView);
		
		playProfileVideoButton = (Button)findViewById(R.id.PlayProfileVideoButton);
		ParseFile profileVideo = DataManager.currentuser.getParseFile("user_video");
		// The play button is shown only when a profile video file is attached to the user.
		if(profileVideo == null) 
			playProfileVideoButton.setVisibility(View.INVISIBLE);
		else
			playProfileVideoButton.setVisibility(View.VISIBLE);
		
		musicLayout = (LinearLayout)findViewById(R.id.Musiclayout);
		// Music is stored in the fields user_music1 to user_music3, and a button is added only for
		// a slot that holds a file. The tag carries the slot number as a string so the click
		// handlers can rebuild the field name; for example, a file in user_music2 gives a button
		// tagged "2".
		for(int i = 1; i <= 3; i++){
			ParseFile musicFile = DataManager.currentuser.getParseFile("user_music" + i);
		    if(musicFile != null) {
		    	Button musicButton = new Button(this);
		    	musicButton.setTag("" + i);
		    	musicButton.setBackgroundResource(R.drawable.music);
		    	musicButton.setOnClickListener(musicButtonClickListener);
		    	musicButton.setOnLongClickListener(musicButtonLongClickListner);
				
		    	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(28),
						dpToPx(28));
				lp.topMargin = dpToPx(1);
				lp.rightMargin = dpToPx(60);
				musicLayout.addView(musicButton, lp);
		    }
		}
		
		numberOfFollowingsText = (Button)findViewById(R.id.NumberOfFollowing);
		List<String> followingList = DataManager.currentuser.getList("following");
		List<String> newfollowingList = new ArrayList<String> ();
		// Drops repeated ids and keeps the first occurrence of each, in order. For example,
		// ["a","b","a"] becomes ["a","b"] and the count shown is 2. The cleaned list is saved back
		// only when a duplicate was removed, which is detected by the two sizes differing.
		if(followingList != null) {
			for(int i = 0; i < followingList.size(); i++){
				int j = 0;
				for(;j < newfollowingList.size(); j++){
					if(newfollowingList.get(j).equals(followingList.get(i))){
						break;
					}
				}
				if(j == newfollowingList.size()){
					newfollowingList.add(followingList.get(i));
				}
			}
			if(newfollowingList.size() != followingList.size()){
				DataManager.currentuser.put("following", newfollowingList);
				DataManager.currentuser.saveInBackground();
			}
			
			 numberOfFollowingsText.setText("" + newfollowingList.size());
		}
		else 
			 numberOfFollowingsText.setText("0");
		 
		numberOfFollowersText = (Button)findViewById(R.id.NumberOfFollowers);
			 ParseQuery<ParseUser> query = ParseUser.getQuery();
			 // Followers are counted on the server as users whose following_string contains this
			 // user's object id. The label changes only when the count succeeds; on error it keeps
			 // the layout's text.
			 query.whereContains("following_string", DataManager.currentuser.getObjectId());
			 query.countInBackground(new CountCallback() {
				public void done(int count, ParseException e) {
					if (e == null) {
						numberOfFollowersText.setText("" + count);
					}
				}
			});
		
		toolBarButton = (ImageButton)findViewById(R.id.ToolBarButton);
		videoToolBarLayout = (LinearLayout)findViewById(R.id.VideoToolBarLayout);
		videoToolBarButton = (ImageButton)findViewById(R.id.VideoToolBarButton);
		videoToolBarButton.setVisibility(View.INVISIBLE);
		
		// The toolbar is collapsed with both zero height and zero alpha, because
		// onClickShowVideoToolBar tests alpha 0 to decide that the toolbar is collapsed.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoToolBarLayout.getLayoutParams();
		params.height = dpToPx(0);
		videoToolBarLayout.setAlpha(0.0f);
		videoToolBarLayout.setLayoutParams(params);
		
		playButton = (Button)findViewById(R.id.PlayButton);
		
		postList = new ArrayList<ParseObject>();
		postLayout = (TableLayout)findViewById(R.id.PostLayout);
		loadMoreButton = (Button)findViewById(R.id.LoadMoreButton);
		
		selectedIndex = -1;
		
		likeNumberTextView = (TextView)findViewById(R.id.LikeNumbersTextView);
	    commentNumberTextView = (TextView)findViewById(R.id.CommentNumbersTextView);
	    
	    likeButton = (Button)findViewById(R.id.LikeButton);
	    commentButton = (Button)findViewById(R.id.CommentButton);
	    blockOrDeleteButton = (Button)findViewById(R.id.BlockOrDeleteButton);
	    
	    // These two fields are declared next to onClickShowVideoToolBar; RestoreBackground needs
	    // them to be set here.
	    linearLayoutToolBarRight = (LinearLayout)findViewById(R.id.linearLayoutToolbarRight);
	    musicScroll = (ScrollView)findViewById(R.id.scrollMusic);
	}
    
    
    /**
     * Leaves the selected-post overlay: hides the posted time, play, toolbar and exit buttons, and
     * shows the music scroll and the right toolbar again.
     */
    public void RestoreBackground() {
		this.postedTimeTextView.setVisibility(View.GONE);
		this.playButton.setVisibility(View.GONE);
		this.videoToolBarButton.setVisibility(View.GONE);
		this.btnExit.setVisibility(View.GONE);
		musicScroll.setVisibility(View.VISIBLE);
		this.linearLayoutToolBarRight.setVisibility(View.VISIBLE);
		// with alpha 1 the toggle below collapses the video toolbar
		videoToolBarLayout.setAlpha(1.0f);
		onClickShowVideoToolBar(null);
		onClickShowToolBar(null);
	}
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back stops the profile music and switches the hosting tab bar to its first tab instead of
      // finishing this activity. Returning true consumes the key, so the default finish does not
      // run.
      if (keyCode == KeyEvent.KEYCODE_BACK) {
    	  if(player != null)
    		  player.stop();
    	  
    	  DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
    	  return true;
      } else {
          return super.onKeyDown(keyCode, event);
      }
  }  
	
	public void onAppFolder(View v){
		// Records in DataManager that the folder being opened belongs to the current user before
		// AppActivity starts.
		DataManager.bCurrentUserProfile = true;
		Intent i = new Intent(ProfileActivity.this,AppActivity.class);
		startActivity(i);
	}
	
	public void onClickPlayVideo(View v) {
		
		// The video URL reaches VideoPlayerActivity through DataManager.videoUrl, because the
		// intent carries no extras.
		if(selectedIndex != -1) {
			
			ParseObject obj = postList.get(selectedIndex);
			ParseFile videoFile = obj.getParseFile("video");
	        DataManager.videoUrl = videoFile.getUrl();
			
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			startActivity(intent);
		}
	}
	
	public void onClickShowToolBar(View v) {
	}
	
	ScrollView musicScroll; LinearLayout linearLayoutToolBarRight;

	/**
	 * Toggles the toolbar. When alpha is exactly 0, it expands the toolbar to 80dp on tablets or
	 * 40dp otherwise and shows the up arrow. Any other alpha collapses it. The view argument is
	 * not read, so callers pass null.
	 */
	public void onClickShowVideoToolBar(View v) {
		if(videoToolBarLayout.getAlpha() == 0f) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoToolBarLayout.getLayoutParams();
			if(DataManager.isTablet)
				params.height = dpToPx(80);
			else
				params.height = dpToPx(40);
			videoToolBarLayout.setLayoutParams(params);
			videoToolBarLayout.setAlpha(1.0f);
        	videoToolBarButton.setBackgroundResource(R.drawable.up);
		} else {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoToolBarLayout.getLayoutParams();
			params.height = dpToPx(0);
			videoToolBarLayout.setLayoutParams(params);
			videoToolBarLayout.setAlpha(0f);
        	videoToolBarButton.setBackgroundResource(R.drawable.down);
		}
	}
	
	public void onClickMusicUpload(View v) {
		int index = 0;
		
		// Looks for the first empty slot; index stays 0 when all three are filled, which shows the
		// limit alert instead of the picker.
		for(int i = 1; i <= 3; i++){
			ParseFile musicFile = DataManager.currentuser.getParseFile("user_music" + i);
		    if(musicFile == null) {
		    	index = i;
		    	break;
		    }
		}
		
		if(index != 0) {
			Intent i = new Intent(
	                Intent.ACTION_PICK,
	                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
	        // Request code 1 brings the chosen track back to onActivityResult, which searches for
	        // the free slot again itself.
	        startActivityForResult(i, 1);
		} else {
			needShowAlert("User can upload 3 music files");
		}
	}
	
	public void onClickDesktop(View v) {
		final CharSequence[] items = {"Take Photo", "Choose from Gallery","Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Desktop!");
		// Choices are matched by their label text, so changing a label means changing both the
		// array and the comparison. The camera screen returns through code 2 with its bitmap in
		// DataManager.bitmap; the gallery returns through code 3.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        if (items[item].equals("Take Photo")) {
		        	Intent takePicture = new Intent(ProfileActivity.this, RecordProfileImageActivity.class);
	            	startActivityForResult(takePicture, 2);
		        } else if (items[item].equals("Choose from Gallery")) {
		        	Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        	startActivityForResult(pickPhoto , 3);
		        } else if (items[item].equals("Cancel")) {
		            dialog.dismiss();
		        }
		    }
		});
		builder.show();

	}
	
	public void onClickUserProfile(View v) {
		final CharSequence[] items = {"Take photo", "Choose from Gallery", "Record video", "Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Profile!");
		// Codes 4 and 5 return a camera or gallery photo, and code 6 returns a recorded profile
		// video; onActivityResult handles each separately.
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		        if (items[item].equals("Take photo")) {
		        	Intent takePicture = new Intent(ProfileActivity.this, RecordProfileImageActivity.class);
	            	startActivityForResult(takePicture, 4);
		        } else if (items[item].equals("Choose from Gallery")) {
		        	Intent pickPhoto = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		        	startActivityForResult(pickPhoto , 5);
		        } else if (items[item].equals("Record video")) {
		        	Intent intent = new Intent(ProfileActivity.this, RecordProfileVideoActivity.class);
					startActivityForResult(intent, 6);
		        } else if (items[item].equals("Cancel")) {
		            dialog.dismiss();
		        }
		    }
		});
		builder.show();
	}
	
	public void onClickPlayProfileVideo(View v) {
		// Plays only the local copy at a fixed external-storage path named after the user's object
		// id, the same path the code 6 branch reads. If that file is absent, nothing happens, even
		// when user_video exists on the server.
		File videoFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SocialShare/profilevideo" + DataManager.currentuser.getObjectId() + ".mp4");
		if(videoFile.exists()){
			DataManager.videoUrl = videoFile.getPath();
			
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			startActivity(intent);
		}
	}
	
	public void onClickShowProfilePhoto(View v) {
		ParseFile videoFile = DataManager.currentuser.getParseFile("user_video");
		// The full-size photo dialog opens only when there is no profile video. Its window is a
		// square whose side is the display width.
		if(videoFile == null) {
			Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.alert_imageview);
			Display display = getWindowManager().getDefaultDisplay(); 
			dialog.getWindow().setLayout(display.getWidth(), display.getWidth());
			dialog.setTitle(null);
			ImageView image = (ImageView)dialog.findViewById(R.id.UserImageView);
			
			ParseFile imgFile = DataManager.currentuser.getParseFile("user_photo");
			if(imgFile != null) {
				try {
			        // ParseFile.getData returns the bytes synchronously on this thread; a
			        // ParseException falls back to the default drawable.
			        Bitmap bmp = BitmapFactory.decodeByteArray(imgFile.getData(), 0, imgFile.getData().length);
			        image.setImageBitmap(bmp);
				} catch (ParseException e) {
					image.setImageResource(R.drawable.userprofile);
					e.printStackTrace();
				}
			} else {
				image.setImageResource(R.drawable.userprofile);
			}
			dialog.show();
		}
	}
	
	public void onClickSettings(View v) {
		Intent i = new Intent(ProfileActivity.this,SettingsActivity.class);
		// Code 7 has an empty branch in onActivityResult, so returning from settings changes
		// nothing here.
		startActivityForResult(i, 7);
	}
	
	public void onAlertSay(View v){
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("My Drive");
		 builder.setMessage("Under Construction");
		 builder.setPositiveButton("Ok", null);
		 AlertDialog dialog = builder.show();
	     dialog.setCanceledOnTouchOutside(true);
	}
	
	public void onClickInvite(View v){
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, "Please use this good social app :) App link:... " );
		// Reads back the first text extra and replaces it with that text followed by the app's
		// store address.
		sendIntent.putExtra(Intent.EXTRA_TEXT, sendIntent.getStringExtra(Intent.EXTRA_TEXT) + "https://play.google.com/store/apps/details?id=com.cylero.proxsocial");
		startActivity(Intent.createChooser(sendIntent, "send to"));
	}
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode,Intent data) {
		super.onActivityResult(reqCode, resultCode, data);
		
		// Music for profile
		if (reqCode == 1 && resultCode == RESULT_OK) {
			// The file name takes the extension after the last dot of the resolved path; for
			// example, a path ending in song.mp3 gives "file.mp3".
			Uri selectedMusic = data.getData();
			String path = getRealPathFromURI(this, selectedMusic);
			try {
				
				ParseFile uploadMusicFile = new ParseFile("file." + path.substring(path.lastIndexOf(".") + 1) ,readInFile(path));
				
				// Fills the first empty slot and returns, so one pick fills at most one slot. When
				// all three slots are full, the loop ends without saving.
				for(int i = 1; i <= 3; i++){
					ParseFile musicFile = DataManager.currentuser.getParseFile("user_music" + i);
				    if(musicFile == null) {
				    	uploadMusicTag = i;
				    	
				    	mProgressHUD = ProgressHUD.show(this, "", true, false, null);
				    	DataManager.currentuser.put("user_music" + uploadMusicTag, uploadMusicFile);
				    	// The local path is saved alongside the file so that playback can use the
				    	// device copy while it still exists.
				    	DataManager.currentuser.put("user_music" + uploadMusicTag + "_localpath", path);
				    	DataManager.currentuser.saveInBackground(new SaveCallback() {

				    		@Override
				    		public void done(ParseException exception) {
				    			mProgressHUD.dismiss();
				    			if(exception == null) {
				    				Button musicButton = new Button(ProfileActivity.this);
				    				musicButton.setTag("" + uploadMusicTag);
				    				musicButton.setBackgroundResource(R.drawable.music);
				    				musicButton.setOnClickListener(musicButtonClickListener);
				    				musicButton.setOnLongClickListener(musicButtonLongClickListner);
				    				
				    				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPx(28),
				    						dpToPx(28));
				    				lp.topMargin = dpToPx(1);
				    				lp.rightMargin = dpToPx(60);
				    				musicLayout.addView(musicButton, lp);
				    			}
				    		}
				    	});
				    	return;
				    }
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			}
		
		else if (reqCode == 2 && resultCode == RESULT_OK) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Code 2: the camera screen leaves its picture in DataManager.bitmap. PNG is lossless,
			// so the quality value 100 has no effect, and the save runs without a callback or a
			// screen update.
			DataManager.bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			DataManager.currentuser.put("desktop_photo", new ParseFile("desktop.png", stream.toByteArray()));
			DataManager.currentuser.saveInBackground();
		} else if (reqCode == 3 && resultCode == RESULT_OK) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// Code 3 decodes the gallery image at its full size before compressing it.
			BitmapFactory.decodeFile(getRealPathFromURI(this, data.getData())).compress(Bitmap.CompressFormat.PNG, 100, stream);
			DataManager.currentuser.put("desktop_photo", new ParseFile("desktop.png", stream.toByteArray()));
			DataManager.currentuser.saveInBackground();
		} else if (reqCode == 4 && resultCode == RESULT_OK) {
			try {
				Bitmap bmp = DataManager.bitmap;
				Display display = getWindowManager().getDefaultDisplay(); 
				// The photo is stretched to a square whose side is the display width, whatever its
				// original aspect ratio.
				bmp = Bitmap.createScaledBitmap(bmp, display.getWidth(), display.getWidth(), true);
				
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
				byte[] byteArray = stream.toByteArray();
				
				ParseFile userImageFile = new ParseFile("photo.png",byteArray);
	
				DataManager.currentuser.put("user_photo",userImageFile);
				ParseFile userVideoFile = DataManager.currentuser.getParseFile("user_video");
				// Removing user_video makes the photo the profile media again, which is why the
				// play button is hidden after a successful save.
				if(userVideoFile != null)
					DataManager.currentuser.remove("user_video");
				mProgressHUD = ProgressHUD.show(this, "", true, false, null);
				DataManager.currentuser.saveInBackground(new SaveCallback() {

					@Override
					public void done(ParseException exception) {
						mProgressHUD.dismiss();
						if(exception == null) {
							// Shows DataManager.bitmap, the unscaled original, rather than the
							// scaled copy that was uploaded.
							profileImageView.setImageBitmap(DataManager.bitmap);
				        	playProfileVideoButton.setVisibility(View.INVISIBLE);
						} else {
							needShowAlert(exception.getMessage());
						}
					}
				});

		        
			} catch (Exception e) {
				e.printStackTrace();
			}
					
		} else if (reqCode == 5 && resultCode == RESULT_OK) { 
			Uri selectedImage = data.getData();
	        String[] filePath = { MediaStore.Images.Media.DATA };
	        // Resolves the picked image to its file path through the MediaStore DATA column.
	        Cursor c = getContentResolver().query(selectedImage,filePath, null, null, null);
	        c.moveToFirst();
	        int columnIndex = c.getColumnIndex(filePath[0]);
	        String picturePath = c.getString(columnIndex);
	        c.close();
	        
	        Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
	        Display display = getWindowManager().getDefaultDisplay(); 
			// The image is squared before it is rotated, so the EXIF rotation is applied to the
			// already stretched square.
			thumbnail = Bitmap.createScaledBitmap(thumbnail, display.getWidth(), display.getWidth(), true);
			// rotate  
			ExifInterface ei = null;
			try {
			    ei = new ExifInterface(picturePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Orientation defaults to 1, which is the normal orientation. For example, a ROTATE_90
			// tag gives degree 90, and the matrix turns a sideways photo upright.
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
			int degree = 0;
			switch(orientation) {
			    case ExifInterface.ORIENTATION_ROTATE_90:
			    	degree = 90;
			        break;
			    case ExifInterface.ORIENTATION_ROTATE_180:
			    	degree = 180;
			        break;
			    case ExifInterface.ORIENTATION_ROTATE_270:
			    	degree = 270;
			        break;
			    case ExifInterface.ORIENTATION_NORMAL:
			    	degree = 0;
			        break;
			    default:
			    	degree = 0;
			}
			Matrix matrix = new Matrix();
            if( degree!=0f) {
                matrix.preRotate(degree);
            }
            
            // With degree 0 the matrix stays the identity, and the bitmap is copied unrotated.
            final Bitmap  adjustedBitmap = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);
			
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        adjustedBitmap.compress(Bitmap.CompressFormat.PNG,100, stream);
	        byte[] byteArray = stream.toByteArray();
			ParseFile userImageFile = new ParseFile("photo.png",byteArray);
			
			DataManager.currentuser.put("user_photo",userImageFile);
			ParseFile userVideoFile = DataManager.currentuser.getParseFile("user_video");
			if(userVideoFile != null)
				DataManager.currentuser.remove("user_video");
			
			mProgressHUD = ProgressHUD.show(this, "", true, false, null);
			DataManager.currentuser.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException exception) {
					mProgressHUD.dismiss();
					if(exception == null) {
						profileImageView.setImageBitmap(adjustedBitmap);
			        	playProfileVideoButton.setVisibility(View.INVISIBLE);
					} else {
						needShowAlert(exception.getMessage());
					}
				}
			});
		} else if (reqCode == 6 && resultCode == RESULT_OK) {
        	
	        // Code 6: the recorder leaves its file at the fixed external-storage path, and a
	        // MINI_KIND frame taken from that file becomes the new profile photo.
	        final Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SocialShare/profilevideo" + DataManager.currentuser.getObjectId() + ".mp4", 
	                                    MediaStore.Images.Thumbnails.MINI_KIND);
	        
	        ByteArrayOutputStream stream = new ByteArrayOutputStream();
	        thumbnail.compress(Bitmap.CompressFormat.PNG,100, stream);
	        byte[] byteArray = stream.toByteArray();
			ParseFile userImageFile = new ParseFile("photo.png",byteArray);
			
			DataManager.currentuser.put("user_photo",userImageFile);
			try {
				// Reads the whole video into memory. If the read fails, the thumbnail photo is
				// still saved without a video.
				ParseFile userVideoFile = new ParseFile("profilevideo.mp4",readInFile(Environment.getExternalStorageDirectory().getAbsolutePath() + "/SocialShare/profilevideo" + DataManager.currentuser.getObjectId() + ".mp4"));
				DataManager.currentuser.put("user_video", userVideoFile);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mProgressHUD = ProgressHUD.show(this, "Saving...", true, false, null);
			DataManager.currentuser.saveInBackground(new SaveCallback() {

				@Override
				public void done(ParseException exception) {
					mProgressHUD.dismiss();
					if(exception == null) {
						playProfileVideoButton.setVisibility(View.VISIBLE);
						profileImageView.setImageBitmap(thumbnail);
					} else  
						needShowAlert(exception.getMessage());
				}
			});
		} else if(reqCode == 7) {
			
		} else if(reqCode == 10){
			// Code 10 runs whatever resultCode is returned. The comment screen hands back the
			// updated post through DataManager, and it replaces the entry at the same index. The
			// label is left blank when the post has no comments.
			postList.remove(DataManager.selectedCommentIndex);
			postList.add(DataManager.selectedCommentIndex, DataManager.selectedCommentObject);
			List<HashMap<String, String>> comment = DataManager.selectedCommentObject.getList("comments");
		    if(comment != null && comment.size() > 0)
		    	commentNumberTextView.setText("" + comment.size());
		    else 
		    	commentNumberTextView.setText("");
		}
		else if(reqCode == 11 && resultCode == RESULT_OK) {
			// Only an accepted edit replaces the entry; the thumbnails are not redrawn here.
			postList.remove(DataManager.selectedpostIndex);
			postList.add(DataManager.selectedpostIndex, DataManager.selectedPostObject);
		}
	}
	
	public void onClickFollowers(View v) {
		// The user whose list should be shown is passed through DataManager, not as an intent
		// extra.
		DataManager.showFollowerUser = DataManager.currentuser;
		Intent newIntent = new Intent(this, FollowersListActivity.class);
		startActivity(newIntent);
	}
	
	public void onClickFollowing(View v) {
		DataManager.showFollowingUser = DataManager.currentuser;
		Intent newIntent = new Intent(this, FollowingListActivity.class);
		startActivity(newIntent);
	}
	
	public void onClickLoadMore(View v) {
		// Re-fetches from the start with a limit 20 larger than the current list. For example, 20
		// shown posts request 40, so posts already shown are loaded again along with the next
		// page.
		getPostResult(true);
	}
	
	public void onClickInfos(View v){
		// Shows the stored profile strings as they are; a missing field leaves its view empty.
		Dialog dialog = new Dialog(this);
	    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	    dialog.setContentView(R.layout.layout_info);
	    
	    TextView nameTextView = (TextView)dialog.findViewById(R.id.NameTextView);
	    nameTextView.setText(DataManager.currentuser.getString("name"));
	    TextView genderTextView = (TextView)dialog.findViewById(R.id.GenderTextView);
	    genderTextView.setText(DataManager.currentuser.getString("gender"));
	    TextView birthdayTextView = (TextView)dialog.findViewById(R.id.BirthdayTextView);
	    birthdayTextView.setText(DataManager.currentuser.getString("birth"));
	    TextView aboutTextView = (TextView)dialog.findViewById(R.id.AboutTextView);
	    aboutTextView.setText(DataManager.currentuser.getString("resume"));
	    TextView phoneTextView = (TextView)dialog.findViewById(R.id.PhoneTextView);
	    phoneTextView.setText(DataManager.currentuser.getString("phone"));
	 
	    dialog.setCanceledOnTouchOutside(true);
	    dialog.show();
	}
	
	/**
	 * When flag is true the limit grows past the current list; when it is false only the first 20
	 * posts are fetched. Including user makes the post owner's fields available to
	 * onClickBlockOrDelete and onClickLike.
	 */
	public void getPostResult(boolean flag) {
		 mProgressHUD = ProgressHUD.show(this, "", true, false, null);
		 ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
		 query.whereEqualTo("user", DataManager.currentuser);
		 query.include("user");
		 query.orderByDescending("updatedAt");
		 if(flag)
			 query.setLimit(postList.size() + 20);
		 else
			 query.setLimit(20);
		 query.orderByDescending("updatedAt");
		 
		 query.findInBackground(new FindCallback<ParseObject>() {
		      public void done(List<ParseObject> objects, ParseException e) {
		        // On success the whole list is replaced and redrawn. On error the old postList
		        // stays, and the progress indicator is dismissed on both paths.
		        if (e == null) {
		        	postList.clear();
		        	postList.addAll(objects);
		        	updateUIPost();
		        }
		        mProgressHUD.dismiss();
		      }
		    });
	}
	
	/**
	 * Rebuilds the grid with two posts per TableRow. Each tile's tag holds its postList index as a
	 * string for postClickListner.
	 */
	public void updateUIPost() {
		postLayout.removeAllViews();
		
	   ScrollView horizontalScrollView1 = (ScrollView) findViewById(R.id.horizontalScrollView1);
	   // Tile size comes from the scroll view's measured size, so it is zero before layout. For
	   // example, a width of 720px with 5dp equal to 10px gives tiles 350px wide, and each tile is
	   // half the view's height.
	   int half_width = horizontalScrollView1.getWidth()/2 - dpToPx(5);
	   for(int i = 0;i < postList.size();i+=2){
		   ParseObject obj = postList.get(i); 
		   
		    ImageView imageView = new ImageView(this);
	        imageView.setTag(""  + i);
	        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
	        imageView.setOnClickListener(postClickListner);
	        
		   	ParseFile thumbnailFile = obj.getParseFile("thumb");
		   	ImageLoader.getInstance().displayImage(thumbnailFile.getUrl(), imageView, postoptions);
		   	TableRow tr = new TableRow(this);
	        TableRow.LayoutParams trLP = new TableRow.LayoutParams(
	        	    TableRow.LayoutParams.MATCH_PARENT,
	        	    TableRow.LayoutParams.WRAP_CONTENT);
	        tr.setLayoutParams(trLP);
	        TableRow.LayoutParams imgViewLP = new TableRow.LayoutParams(half_width,horizontalScrollView1.getHeight()/2);
	        // The outer margin is 4dp and the inner margin 1dp; the right tile mirrors this so the
	        // pair sits symmetrically.
	        imgViewLP.setMargins(dpToPx(4), dpToPx(2),dpToPx(1),dpToPx(2));
	        imageView.setLayoutParams(imgViewLP);
	        tr.addView(imageView);
		   
	        if(i+1 < postList.size()){
	        	ParseObject obj1 = postList.get(i+1); 
	        	
		        ImageView imageView1 = new ImageView(this);
		        imageView1.setTag(""  + (i + 1));
		        imageView1.setScaleType(ImageView.ScaleType.FIT_XY);
		        imageView1.setOnClickListener(postClickListner);
		        
			 	ParseFile thumbnailFile1 = obj1.getParseFile("thumb");
			 	ImageLoader.getInstance().displayImage(thumbnailFile1.getUrl(), imageView1, postoptions);
			 	
			 	TableRow.LayoutParams imgViewLP1 = new TableRow.LayoutParams(half_width,horizontalScrollView1.getHeight()/2);
			 	imgViewLP1.setMargins(dpToPx(1), dpToPx(2),dpToPx(4),dpToPx(2));
			 	imageView1.setLayoutParams(imgViewLP1);
			 	tr.addView(imageView1);
	        }
		    postLayout.addView(tr);
	   }
	   
	   // Load More is shown once the list has reached 20 entries.
	   if(postList.size() >= 20)
		   loadMoreButton.setVisibility(View.VISIBLE);
	   else
		   loadMoreButton.setVisibility(View.INVISIBLE);
	   
	   // Clears the selection and collapses the toolbar, because the indexes from before the
	   // refresh may no longer match.
	   selectedIndex = -1;
	   postedTimeTextView.setVisibility(View.INVISIBLE);
	   playButton.setVisibility(View.INVISIBLE);
	   videoToolBarButton.setVisibility(View.INVISIBLE);
	   LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoToolBarLayout.getLayoutParams();
	   params.height = dpToPx(0);
	   videoToolBarLayout.setLayoutParams(params);
	   videoToolBarLayout.setAlpha(0.0f);
	   videoToolBarButton.setBackgroundResource(R.drawable.down);
	   
	   RestoreBackground();
	}
	
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true from onDown is what lets GestureDetector go on to report a fling.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// With a post selected, a swipe of more than 100 raw pixels to the right moves to the
			// previous post and one to the left moves to the next. The index is then clamped to
			// the list bounds.
			if(selectedIndex != -1) {
				if(e1.getRawX() < e2.getRawX() && e2.getRawX() - e1.getRawX() > 100) {
					selectedIndex--;
				} else if(e2.getRawX() < e1.getRawX() && e1.getRawX() - e2.getRawX() > 100) {
					selectedIndex++;
				}
				if(selectedIndex < 0) selectedIndex = 0;
				if(selectedIndex >= postList.size()) selectedIndex = postList.size() - 1;
				ParseObject obj = postList.get(selectedIndex);
				
				// postedTime
		        Date createdTime = obj.getCreatedAt();
		        Date currentDate = new Date();
				// Elapsed time is shown in the coarsest unit that fits. For example, 45 s gives
				// "45s ago", 5000 s gives "1H ago", 200 hours gives "1W ago", and 8000 hours gives
				// "11M ago" (months count 720 hours). From 8670 hours on, years are used.
				long seconds = (currentDate.getTime() - createdTime.getTime()) / 1000;
				long hours = seconds / 3600;
				
				if(seconds < 60) {
					postedTimeTextView.setText(seconds + "s" + " ago");
				} else if(seconds < 3600) {
					postedTimeTextView.setText((seconds / 60) + "m" + " ago");
				} else if(hours < 24) {
					postedTimeTextView.setText(hours + "H" + " ago");
				} else if(hours < 168) {
					postedTimeTextView.setText((hours / 24) + "D" + " ago");
				} else if(hours < 720) {
					postedTimeTextView.setText((hours / 168) + "W" + " ago");
				} else if(hours < 8760 - 90) {
					postedTimeTextView.setText((hours / 720) + "M" + " ago");
				} else {
					postedTimeTextView.setText((hours / (8760 - 90)) + "Y" + " ago");
				}
				postedTimeTextView.setVisibility(View.VISIBLE);
				
				// Posts with posttype 1 get no play button; every other type shows it.
				if(obj.getInt("posttype") == 1)
					playButton.setVisibility(View.GONE);
				else
					playButton.setVisibility(View.VISIBLE); 
				
				btnExit.setVisibility(View.VISIBLE);
			}
			return true;
		}
	};
	
	View.OnClickListener musicButtonClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Because onLongClick returns false, Android also delivers a click when the finger
			// lifts. This flag makes that click do nothing while the delete dialog is pending.
			if(longClickFlag == false) {
				// Tapping the button that owns the current player toggles pause and resume. Any
				// other button stops and releases the old player and plays its own slot.
				if(v == selectedMusicButton && player != null) {
					if(player.isPlaying()) {
						player.pause();
						selectedMusicButton.setBackgroundResource(R.drawable.music);
					} else {
						player.start();
						selectedMusicButton.setBackgroundResource(R.drawable.music_on);
					}
				} else {
					if(selectedMusicButton != null)
						selectedMusicButton.setBackgroundResource(R.drawable.music);
					selectedMusicButton = (Button)v;
					selectedMusicButton.setBackgroundResource(R.drawable.music_on);
					
					// The tag is the slot number, which rebuilds field names such as
					// user_music2_localpath.
					String tag = v.getTag().toString();
					
					if(player != null){
						player.stop();
						player.release();
						player = null;
					}
					String localpath = DataManager.currentuser.getString("user_music" + tag + "_localpath");
					// When the device copy still exists it is played directly; MediaPlayer.create
					// prepares synchronously, so start can follow at once.
					if(new File(localpath).exists()){
						player = MediaPlayer.create(ProfileActivity.this, Uri.parse(localpath));
						player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								if(selectedMusicButton != null)
									selectedMusicButton.setBackgroundResource(R.drawable.music);
							}
						});
						player.start();
					} else {
						ParseFile musicFile = DataManager.currentuser.getParseFile("user_music" + tag);
						if(musicFile != null) {
							try	{
								player = new MediaPlayer();
								// Returning false from onError makes MediaPlayer also call the
								// completion listener, which resets the button icon after the
								// progress indicator is dismissed.
								player.setOnErrorListener(new MediaPlayer.OnErrorListener() {

									@Override
									public boolean onError(MediaPlayer mp, int what, int extra) {
										mProgressHUD.dismiss();
										return false;
									}
								});
								player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

									@Override
									public void onPrepared(MediaPlayer mp) {
										mProgressHUD.dismiss();
										// The null check covers the case where cancelling the
										// loading indicator has already released the player.
										if(player != null)
											player.start();
										
									}
								});
								player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

									@Override
									public void onCompletion(MediaPlayer mediaPlayer) {
										if(selectedMusicButton != null)
											selectedMusicButton.setBackgroundResource(R.drawable.music);
									}
								});
								
								
					            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
					            player.setDataSource(musicFile.getUrl());
					            // Remote playback prepares asynchronously behind a cancellable
					            // HUD; cancelling stops, releases and clears the player.
					            player.prepareAsync();
					            mProgressHUD = ProgressHUD.show(ProfileActivity.this, "Loading...", true, true, new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if(player != null) {
											player.stop();
											player.release();
											player = null;
										}
										if(selectedMusicButton != null)
											selectedMusicButton.setBackgroundResource(R.drawable.music);	
									}
								});
							} catch(Exception e){
								e.printStackTrace();
							}
						}
					}
				}
			}
		}
	};
	
	boolean longClickFlag;
	/**
	 * Deleting a slot removes its file field, blanks its local path and removes its button once
	 * the save succeeds. longClickFlag is cleared on the save callback, the Cancel button and
	 * dialog cancellation. After a failed save, the button stays and selectedMusicButton still
	 * points at it.
	 */
	View.OnLongClickListener musicButtonLongClickListner = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			longClickFlag = true;
			selectedMusicButton = (Button)v;
			AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
			builder.setTitle("Pro X");
			builder.setMessage("Delete the music file");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The slot comes from selectedMusicButton, which the long press set to the
					// pressed button.
					String tag = selectedMusicButton.getTag().toString();
					mProgressHUD = ProgressHUD.show(ProfileActivity.this, "", true, false, null);
					DataManager.currentuser.remove("user_music" + tag);
					DataManager.currentuser.put("user_music" + tag + "_localpath", "");
					DataManager.currentuser.saveInBackground(new SaveCallback() {
						@Override
						public void done(ParseException exception) {
							mProgressHUD.dismiss();
							longClickFlag = false;
							if(exception == null) {
								musicLayout.removeView(selectedMusicButton);
								selectedMusicButton = null;
							} else {
								needShowAlert(exception.getMessage());
							}
						}
					});
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					longClickFlag = false;
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					longClickFlag = false;
				}
			});
			AlertDialog dialog = builder.show();
	        dialog.setCanceledOnTouchOutside(true);
	        
			return false;
		}
	};
	
    /**
     * Queries the DATA column of the content URI; it serves the audio pick too, since that column
     * has the same name for every media type. The finally block closes the cursor even when
     * reading the column throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
	/**
	 * Reads the whole file into memory in 16 KB chunks and returns all its bytes.
	 */
	private byte[] readInFile(String path) throws IOException {
    	
        File file = new File(path);
        InputStream input_stream = new BufferedInputStream(
                new FileInputStream(file));

        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        
        byte[] data = new byte[16384]; // 16K

        int bytes_read;

        while ((bytes_read = input_stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytes_read);
        }

        input_stream.close();
        
        return buffer.toByteArray();
    }
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Scales by the physical horizontal dpi over 160. For example, an xdpi of 320 turns 28dp
	    // into 56px.
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	public void needShowAlert(String text) {
		// A null message, such as from an exception without one, shows no dialog.
		if(text != null) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			 builder.setTitle("Pro X");
			 builder.setMessage(text);
			 builder.setPositiveButton("Ok", null);	
			 AlertDialog dialog = builder.show();
	         dialog.setCanceledOnTouchOutside(true);
		}
	}
	
	public void refreshUI() {
		// Reloads only the first page of 20 posts.
		getPostResult(false);
	}
	
	View.OnClickListener postClickListner = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag set in updateUIPost gives the list index. The post and the whole list go to
			// HistoryItemActivity through DataManager.
			String tag = v.getTag().toString();
			selectedIndex = Integer.parseInt(tag);
			ParseObject obj = postList.get(selectedIndex);
			
			DataManager.selectedPostObject = obj; // selected post 
			DataManager.objectList = postList; // all posts
			Intent intent = new Intent(ProfileActivity.this, HistoryItemActivity.class);
			startActivity(intent);
		}
	};
	
	public void onClickLike(View v) {
		if(selectedIndex != -1) { 
			ParseObject obj = postList.get(selectedIndex);
			List<String> likesList = obj.getList("likes");
			// Toggles the current user's like. If the user's id is in the list, it is removed and
			// an "unlike" alert is sent; otherwise it is added to a copy of the list and a "like"
			// alert is sent. The count has a leading space and is blank at zero.
			if(likesList != null && likesList.contains(DataManager.currentuser.getObjectId()) == true) {
				v.setBackgroundResource(R.drawable.like);
				likesList.remove(DataManager.currentuser.getObjectId());
				if(likesList.size() > 0)
					likeNumberTextView.setText(" " + likesList.size());
				else
					likeNumberTextView.setText("");
				obj.put("likes", likesList);
				obj.saveInBackground();
				
				// Putting the same object back at the same index keeps list positions and tile
				// tags aligned.
				postList.remove(selectedIndex);
				postList.add(selectedIndex, obj);
				
				ParseObject alertObj = new ParseObject("Alert");
			    alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
			    alertObj.put("sender",ParseObject.createWithoutData("_User",DataManager.currentuser.getObjectId()));
		    	alertObj.put("type","unlike");
		    	alertObj.put("description",obj.getString("description"));
		    	alertObj.put("video", obj);
		    	alertObj.saveInBackground();
			} else {
				ArrayList<String> list = new ArrayList<String>();
				if(likesList != null)
					list.addAll(likesList);
				v.setBackgroundResource(R.drawable.like_on);
				list.add(DataManager.currentuser.getObjectId());
				obj.put("likes", list);
				obj.saveInBackground();
				
				postList.remove(selectedIndex);
				postList.add(selectedIndex, obj);
				
				if(list.size() > 0)
					likeNumberTextView.setText(" " + list.size());
				else
					likeNumberTextView.setText("");
				
				boolean likevoicePrivacyFlag = DataManager.currentuser.getBoolean("likevoice_privacy");
				
				ParseFile audioFile = obj.getParseFile("audio");
				// The post's voice clip plays only when the liker's likevoice_privacy flag is
				// true. The progress indicator reads Playing once the clip is prepared, and it is
				// dismissed on completion or error.
				if(audioFile != null && likevoicePrivacyFlag == true) {
					mProgressHUD = ProgressHUD.show(this, "Loading...", true, false, null);
					try	{
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
						mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								mProgressHUD.dismiss();
								return false;
							}
						});
						mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
							@Override
							public void onPrepared(MediaPlayer mp) {
								mProgressHUD.setMessage("Playing...");
								mediaPlayer.start();
							}
						});
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
							@Override
							public void onCompletion(MediaPlayer mediaPlayer) {
								mProgressHUD.dismiss();
							}
						});
						
						mediaPlayer.setDataSource(audioFile.getUrl());
						mediaPlayer.prepareAsync();
					} catch(Exception e){
						
					}
				}
				
				// Each Alert records the post owner's id as receiver, a pointer to the current
				// user as sender, and the post itself.
				ParseObject alertObj = new ParseObject("Alert");
			    alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
			    alertObj.put("sender",ParseObject.createWithoutData("_User",DataManager.currentuser.getObjectId()));
		    	alertObj.put("type","like");
		    	alertObj.put("description",obj.getString("description"));
		    	alertObj.put("video", obj);
		    	alertObj.saveInBackground();
			}
		}
	}
	
	public void onClickComment(View v){
		if(selectedIndex != -1) { 
			// Index and post go to CommentActivity through DataManager, and the code 10 branch of
			// onActivityResult puts the result back.
			DataManager.selectedCommentIndex = selectedIndex;
			DataManager.selectedCommentObject = postList.get(selectedIndex);
			Intent newIntent = new Intent(this, CommentActivity.class);
			startActivityForResult(newIntent, 10);
		}
	}
	
	public void onClickChat(View v){

	}
	
	public void onClickStory(View v){
		// Shows the selected post's description in an alert; a null description shows nothing.
		if(selectedIndex != -1)
			needShowAlert(postList.get(selectedIndex).getString("description"));
	}

	public void onClickBlockOrDelete(View v){
		if(selectedIndex != -1) { 
	    	String username = postList.get(selectedIndex).getParseObject("user").getString("name");
	    	// Ownership is decided by a case-insensitive comparison of display names, not object
	    	// ids; only a match opens the delete, edit or cancel dialog.
	    	if(DataManager.currentuser.getString("name").equalsIgnoreCase(username)) {
	    		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    		alertDialog.setTitle("Delete or edit this post?");
	    		alertDialog.setMessage("This is a three-button dialog!");
	    		alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete",new DialogInterface.OnClickListener() {
	    		   public void onClick(DialogInterface dialog, int id) {
	    		     dialog.dismiss();
	    		     mProgressHUD = ProgressHUD.show(ProfileActivity.this,"Deleting ...",true,false,null);
	                 ParseObject obj = postList.get(selectedIndex);
	                 obj.deleteInBackground(new DeleteCallback() {
					
						@Override
						public void done(ParseException exception) {
							mProgressHUD.dismiss();
	                        if (exception == null) {
	                        	// Removes the entry at the selectedIndex held when the delete
	                        	// completes, and then redraws the grid from the shortened list.
	                        	postList.remove(selectedIndex);
	    						updateUIPost();
	    						 
	    						selectedIndex  = -1;
	    					    RestoreBackground();
	                            playButton.setVisibility(View.INVISIBLE);
	                            videoToolBarButton.setVisibility(View.INVISIBLE);
	                            videoToolBarButton.setBackgroundResource(R.drawable.down);
	                            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)videoToolBarLayout.getLayoutParams();
	                 		    params.height = dpToPx(0);
	                 		    videoToolBarLayout.setLayoutParams(params);
	                 		    videoToolBarLayout.setAlpha(0.0f);
	                        } else {
	                        	needShowAlert(exception.getMessage());
	                        }
						}
	                 });
	    		   }
	    		});
	    		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Edit",new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						
						// The edit screen gets the index and post through DataManager and returns
						// through code 11, whose branch puts the edited post back at that index.
						DataManager.selectedpostIndex = selectedIndex;
						DataManager.selectedPostObject = postList.get(selectedIndex);
						Intent newIntent = new Intent(ProfileActivity.this, EditPostActivity.class);
						startActivityForResult(newIntent, 11);
					}
				});
	    		alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int id) {
						  dialog.dismiss();
					   }
				});
	    		alertDialog.show(); 
	    	}
         }
    }
	
	/**
	 * Opens HistoryActivity with no data attached.
	 */
	public void onClickHistory(View v){
		Intent i = new Intent(ProfileActivity.this,HistoryActivity.class);
		startActivity(i);
	}
}
