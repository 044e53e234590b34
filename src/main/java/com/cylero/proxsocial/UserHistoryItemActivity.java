/*
 * Shows one post from the shared list in DataManager and lets the user swipe to neighbouring
 * posts, like or unlike it, open its comments, play its video, read its description, and either
 * delete or edit it when they own it or block or report it when they don't. onCreate binds the
 * views and calls LoadPost, which fills them from selectedPost; onFling moves currentIndex and
 * repaints the same views from the new post. The post handlers all read selectedPost, so they act
 * on whichever post is on screen. The comment and edit screens report back through
 * onActivityResult with request codes 10 and 11, and data is passed both ways through DataManager
 * statics rather than intent extras.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class UserHistoryItemActivity extends Activity {

	ImageView desktopImageView;
	Button playButton;
	TextView postedTimeTextView;
	TextView likeNumberTextView;
	TextView commentNumberTextView;
	Button likeButton;
	Button commentButton;
	Button btnExit;
	Button blockOrDeleteButton;
	
	MediaPlayer player;
	DisplayImageOptions desktopoptions;
	/**
	 * The post on screen; swipes and a successful edit replace it, and every post action reads it.
	 */
	ParseObject selectedPost;
	
	GestureDetector gDetector;
	boolean longClickFlag;
	/**
	 * One progress overlay shared by audio playback, delete and block; each new show replaces the
	 * reference to the previous one.
	 */
	ProgressHUD mProgressHUD;
	
	/**
	 * Plays a post's audio after a like; it is released before a new one is made and in onDestroy.
	 */
	MediaPlayer mediaPlayer;
    
	/**
	 * Index of selectedPost in DataManager.objectList, or -1 when the post is not in that list.
	 */
	int currentIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this stays ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_item);
	
		// DataManager.selectedPostObject must be set before this screen starts; nothing here
		// checks it for null.
		selectedPost = DataManager.selectedPostObject;
		// Swipes start from the opened post's place in the list; -1 (not in it) turns them off.
		currentIndex = DataManager.objectList.indexOf(selectedPost);
		
		btnExit = (Button)findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		//Desktop Image display options
		desktopoptions = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.defalult_desktop)
		.showImageForEmptyUri(R.drawable.defalult_desktop)
		.showImageOnFail(R.drawable.defalult_desktop)
		.cacheInMemory(true)
		.cacheOnDisk(true)
		.considerExifParams(true)
		.build();
		
		postedTimeTextView = (TextView)findViewById(R.id.PostedTimeTextView);
		postedTimeTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The profile screen learns which user to show from this static field, set just
				// before it is started.
				DataManager.selectedUser = (ParseUser) selectedPost.getParseObject("user");
				
				Intent newIntent = new Intent(UserHistoryItemActivity.this, UserProfileActivity.class);
				startActivity(newIntent);
			}
		});
		
		desktopImageView = (ImageView)findViewById(R.id.DesktopImageView);
		// Starts with the desktop photo of DataManager.selectedUser; LoadPost then replaces it
		// with the post's thumb when the post has one.
		ParseFile desktopImageFile = DataManager.selectedUser.getParseFile("desktop_photo");
		if(desktopImageFile != null)
			ImageLoader.getInstance().displayImage(desktopImageFile.getUrl(), desktopImageView, desktopoptions);
		else desktopImageView.setImageResource(R.drawable.defalult_desktop);
		
		//swipe on the image to move between posts
		gDetector = new GestureDetector(this, gestureListener);
		
		desktopImageView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Returning the detector's result marks the touches it handles as consumed, which
				// keeps later events of the gesture coming to this view.
				return gDetector.onTouchEvent(event);
			}
		});
		

		
		
		playButton = (Button)findViewById(R.id.PlayButton);
		
		commentNumberTextView = (TextView)findViewById(R.id.CommentNumbersTextView);
		likeNumberTextView = (TextView)findViewById(R.id.LikeNumbersTextView);

		likeButton = (Button)findViewById(R.id.LikeButton);
		commentButton = (Button)findViewById(R.id.CommentButton);
		blockOrDeleteButton = (Button)findViewById(R.id.BlockOrDeleteButton);
		
		// Called last because it writes to every view found above.
		LoadPost();
		
	}
	


	public void onClickPlayVideo(View v){
		
		ParseObject postObj = selectedPost;
		ParseFile videofile = postObj.getParseFile("video");

		// The player screen reads the URL from this static field; a post without a "video" file
		// would fail at getUrl here.
		DataManager.videoUrl = videofile.getUrl();
		Intent intent = new Intent(UserHistoryItemActivity.this, VideoPlayerActivity.class);
		startActivity(intent);
	}
	
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
       

		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        	
        	// -1 means the opened post is not in the list, so swipes do nothing.
        	if(currentIndex == -1) return true;
        	
        	if(DataManager.objectList.size() <= 0) return true;
        	
        	// Only horizontal travel over 100 raw pixels counts: dragging right goes back one
        	// post, dragging left goes forward one; shorter flings leave the index alone but still
        	// repaint the current post below.
        	if ((e1.getRawX() < e2.getRawX()) && (e2.getRawX() - e1.getRawX() > 100)) {
        		
        		currentIndex--;
	        	        		
        	} else if((e2.getRawX() < e1.getRawX()) && (e1.getRawX() - e2.getRawX() > 100)) {
        		
        		currentIndex++;
        	}
        
        	// Clamps to the list ends, e.g. with 3 posts at index 2 a left swipe gives 3 and is
        	// pulled back to 2; since the list is non-empty here, the result is always a valid
        	// index.
        	if(currentIndex < 0)
        		currentIndex = 0;
        	if(currentIndex >= DataManager.objectList.size())
        		currentIndex = DataManager.objectList.size()-1;
        	
        	ParseObject postObj = selectedPost;
    		if(currentIndex != -1){
    			postObj = DataManager.objectList.get(currentIndex);
    			selectedPost = postObj;
        	}	
    		
        	ParseFile thumbfile = postObj.getParseFile("thumb");
        	// With no thumb the image view keeps whatever it last showed.
        	if(thumbfile != null){
        		ImageLoader.getInstance().displayImage(thumbfile.getUrl(), desktopImageView, desktopoptions);
        	}
        	
        	ParseObject userObj = postObj.getParseObject("user");
        	
    		String fusername = userObj.getString("name");
    		// Unlike LoadPost, the name comes from the post's own user object, so swiping to
    		// another author's post shows that author.
    		postedTimeTextView.setText(fusername);
        	
    		List<String> likesArray = postObj.getList("likes");
    		if(likesArray != null && likesArray.contains(DataManager.currentuser.getObjectId())){
    			likeButton.setBackgroundResource(R.drawable.like_on);
    		}else{
    			likeButton.setBackgroundResource(R.drawable.like);
    		}
    		
    		if(likesArray != null && likesArray.size()>0)
    			likeNumberTextView.setText(" "+ likesArray.size());
    			else
    			likeNumberTextView.setText("");
    		
    		List<HashMap<String, String>> comment = postObj.getList("comments");
    		if(comment != null && comment.size() > 0)
    			commentNumberTextView.setText(""+ comment.size());
    			else
    			commentNumberTextView.setText("");
    		
    		
    		// Posttype 1 hides the play button; any other value shows it.
    		if(postObj.getInt("posttype") == 1){
    			playButton.setVisibility(View.GONE);
    		}else{
    			playButton.setVisibility(View.VISIBLE);
    		}

    		
    		
            return true;
        }

         
        // Returning true for the down event is what lets the detector go on to see the rest of the
        // gesture and report a fling.
        public boolean onDown(MotionEvent e) {        	
            return true;
        }
    };
    
	/**
	 * Fills the views from selectedPost; likes show with a leading space and an empty count shows
	 * as blank text rather than 0.
	 */
	public void LoadPost(){
		
		ParseObject postObj = selectedPost;
		
		ParseFile thumbfile = postObj.getParseFile("thumb");
		if(thumbfile != null){
			ImageLoader.getInstance().displayImage(thumbfile.getUrl(), desktopImageView, desktopoptions);
		}
		
		Date createdTime = postObj.getCreatedAt();
		Date curTime = new Date();
		
		long delate = curTime.getTime() - createdTime.getTime();
		long hour = delate/1000/3600;
		
		
		// The name shown comes from DataManager.selectedUser, not from the post's user field.
		postedTimeTextView.setText(DataManager.selectedUser.getString("name"));
		List<String> likesArray = postObj.getList("likes");
		if(likesArray != null && likesArray.contains(DataManager.currentuser.getObjectId())){
			likeButton.setBackgroundResource(R.drawable.like_on);
		}else{
			likeButton.setBackgroundResource(R.drawable.like);
		}
		
		if(likesArray != null && likesArray.size()>0)
			likeNumberTextView.setText(" "+ likesArray.size());
			else
			likeNumberTextView.setText("");
		
		List<HashMap<String, String>> comment = postObj.getList("comments");
		if(comment != null && comment.size() > 0)
			commentNumberTextView.setText(""+ comment.size());
			else
			commentNumberTextView.setText("");
		
		
		postedTimeTextView.setVisibility(View.VISIBLE);
		// Same posttype rule as in onFling: 1 hides the play button.
		if(postObj.getInt("posttype") == 1){
			playButton.setVisibility(View.GONE);
		}else{
			playButton.setVisibility(View.VISIBLE);
		}
		btnExit.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the MediaStore DATA column of the first row for a content URI; the finally block
	 * closes the cursor even when the lookup throws.
	 */
	public String getRealPathFromURI(Context context, Uri contentUri) {
	  Cursor cursor = null;
	  try { 
	    String[] proj = { MediaStore.Images.Media.DATA };
	    cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
	    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	    cursor.moveToFirst();
	    return cursor.getString(column_index);
	  } finally {
	    if (cursor != null) {
	      cursor.close();
	    }
	  }
	}
	
	public int dpToPx(int dp) {
	    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	    // Scales by horizontal dpi over the 160 dpi baseline, e.g. 10 dp at 320 xdpi gives 20 px.
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	
	public void needShowAlert(String text){
		// Null text shows no dialog, so posts without a description open nothing.
		if(text != null){
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			
			builder.setTitle("Pro X");
			builder.setMessage(text);
			
			
			builder.setPositiveButton("Ok", null);
			AlertDialog alert = builder.show();
			alert.setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * Toggles the current user's id in the post's "likes" list, updates the button and count at
	 * once, saves in the background without waiting, and records an "Alert" object for the post
	 * owner.
	 */
	public void onClickLike(View v){
		ParseObject postObj = selectedPost;
		
		List<String> likes = postObj.getList("likes");
		if(likes != null && likes.contains(DataManager.currentuser.getObjectId())){
			//  remove
			v.setBackgroundResource(R.drawable.like);
			// This path removes from the list returned by getList and puts that same list back.
			likes.remove(DataManager.currentuser.getObjectId());
			
			
			if(likes.size() > 0)
				likeNumberTextView.setText(" "+ likes.size());
			else
				likeNumberTextView.setText("");
						
				
			postObj.put("likes", likes);
			postObj.saveInBackground();
			
			//Save Alert
			
			ParseObject alertObj = new ParseObject("Alert");
			// The alert goes to the post author's id, with the sender stored as a pointer to the
			// current user.
			alertObj.put("receiverId", postObj.getParseUser("user").getObjectId());
			alertObj.put("sender", ParseObject.createWithoutData("_User",DataManager.currentuser.getObjectId()));
			alertObj.put("type", "unlike");
			alertObj.put("description", postObj.getString("description"));
			alertObj.put("video", postObj);
			alertObj.saveInBackground();
			
			
		}else{
			//  Add
			
			ArrayList<String> videoids = new ArrayList<String>();
			// The add path copies the old likes into a new list, so a post with no likes field
			// starts from empty, e.g. [a, b] plus user c gives [a, b, c] and a count of " 3".
			if(likes != null)
				videoids.addAll(likes);
			
			v.setBackgroundResource(R.drawable.like_on);
			videoids.add(DataManager.currentuser.getObjectId());
			
			postObj.put("likes", videoids);
			postObj.saveInBackground();
			
			if(videoids.size() > 0)
				likeNumberTextView.setText(" "+ videoids.size());
			else
				likeNumberTextView.setText("");

			
			// The post's audio plays on a like only when the post has an audio file and the
			// current user's likevoice_privacy flag is true.
			boolean likevoicePrivacyFlag = DataManager.currentuser.getBoolean("likevoice_privacy");
			
			
			
			ParseFile audioFile = postObj.getParseFile("audio");
			if(audioFile != null && likevoicePrivacyFlag){
				mProgressHUD = ProgressHUD.show(UserHistoryItemActivity.this, "Loading...", true, false, null);
				try {
					
					// Releasing the old player first keeps repeated likes from holding several
					// players at once.
					if(mediaPlayer != null)
						mediaPlayer.release();
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

					
					mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			            public boolean onError(MediaPlayer mp, int what, int extra) {
			                
			            	mProgressHUD.dismiss();
			                // Returning false makes MediaPlayer also call the completion listener,
			                // which dismisses the overlay again.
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
			            public void onCompletion(MediaPlayer mp) {

			            	mProgressHUD.dismiss();
			            }
			        });


					mediaPlayer.setDataSource(audioFile.getUrl());
					// Preparation runs asynchronously; playback starts in the prepared listener
					// and the overlay closes on completion or error.
					mediaPlayer.prepareAsync();
					
				} catch (Exception e) {
					// A failure while setting up the source closes the overlay and skips playback;
					// the like itself is already saved.
					mProgressHUD.dismiss();
				}
			}
			
			
			
			//Save Alert
			
			
			
			ParseObject alertObj = new ParseObject("Alert");
			alertObj.put("receiverId", postObj.getParseUser("user").getObjectId());
			alertObj.put("sender", ParseObject.createWithoutData("_User",DataManager.currentuser.getObjectId()));
			alertObj.put("type", "like");
			alertObj.put("description", postObj.getString("description"));
			alertObj.put("video", postObj);
			alertObj.saveInBackground();
			
		}
	}
	
	public void onClickComment(View v){
		// CommentActivity reads the post from this static field, and onActivityResult reads the
		// updated comments back from it.
		DataManager.selectedCommentObject = selectedPost;
		Intent newIntent = new Intent(UserHistoryItemActivity.this, CommentActivity.class);
		startActivityForResult(newIntent, 10);
	}
	
	public void onClickStory(View v){
		
		ParseObject postObj = selectedPost;
		needShowAlert(postObj.getString("description"));
	}
	
	public void onClickBlockOrDelete(View v){
		String ff = selectedPost.getParseObject("user").getObjectId();
		// Owner check compares object ids ignoring case; owners get Delete/Edit/Cancel, everyone
		// else gets Block/Report/Cancel.
		if(DataManager.currentuser.getObjectId().equalsIgnoreCase(ff)){
			
			
			
			
			AlertDialog alertDialog = new AlertDialog.Builder(UserHistoryItemActivity.this).create();
			
			// Setting Dialog Title
			alertDialog.setTitle("Delete or edit this post?");
			// Setting Dialog Message
			alertDialog.setMessage("This is a three-button dialog!");
			
			
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					mProgressHUD = ProgressHUD.show(UserHistoryItemActivity.this, "Deleting ...", true, false, null);
					ParseObject postObj = selectedPost;
					// The screen closes only after a successful delete; on failure the server
					// message is shown and the screen stays open.
					postObj.deleteInBackground(new DeleteCallback() {
						
						@Override
						public void done(ParseException arg0) {
							mProgressHUD.dismiss();
							if(arg0 == null){
								finish();
							}else{
								needShowAlert(arg0.getMessage());
							}
						}
					});
					
				}
			});
			
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Edit", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					// The edit screen is opened with bRepost cleared, and the result returns under
					// request code 11.
					DataManager.bRepost = false;
					Intent newIntent = new Intent(UserHistoryItemActivity.this, EditPostActivity.class);
					startActivityForResult(newIntent, 11);
					
				}
			});
			
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
				}
			});
			// Showing Alert Message
			alertDialog.show();
			
			
		}
		else {
			
			
			AlertDialog alertDialog = new AlertDialog.Builder(UserHistoryItemActivity.this).create();
			
			// Setting Dialog Title
			alertDialog.setTitle("Block or report this post?");
			// Setting Dialog Message
			alertDialog.setMessage("This is a three-button dialog!");
			
			
			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Block", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					ParseObject postObj = selectedPost;
					String blockString = postObj.getString("block_string");
					if(blockString == null) blockString = "";
					// Appends ":" plus the user's id, e.g. no field gives ":u1", and a later block
					// by u2 gives ":u1:u2".
					blockString = blockString + ":" + DataManager.currentuser.getObjectId();
					postObj.put("block_string", blockString);
					
					mProgressHUD = ProgressHUD.show(UserHistoryItemActivity.this, "", true, false, null);
					postObj.saveInBackground(new SaveCallback() {
						
						@Override
						public void done(ParseException arg0) {
							
							mProgressHUD.dismiss();
							// The screen closes once the save finishes, whether or not it failed.
							finish();
						}
					});
					
				}
			});
			
			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Report", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
					
					ParseObject postObj = selectedPost;
					
					// Opens a chooser of mail apps with the post's description as the body; with
					// no mail client a toast is shown instead.
					Intent i = new Intent(Intent.ACTION_SEND);
					i.setType("message/rfc822");
					i.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@mail.example", "admin@reports.example", "admin@mail.example"});
					i.putExtra(Intent.EXTRA_SUBJECT, "report the post");
					i.putExtra(Intent.EXTRA_TEXT   , postObj.getString("description"));
					try {
					    startActivity(Intent.createChooser(i, "Send mail..."));
					} catch (ActivityNotFoundException ex) {
					    Toast.makeText(UserHistoryItemActivity.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
					}
					
				}
			});
			
			alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
					dialog.dismiss();
					
				}
			});
			// Showing Alert Message
			alertDialog.show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 comes from Edit and 10 from the comment screen.
		if(requestCode == 11){
			
			if(resultCode == Activity.RESULT_OK){
				
				
				// A successful edit leaves the new post in DataManager.selectedPostObject; the
				// views are not repainted here.
				selectedPost = DataManager.selectedPostObject;
				
			}
			// bRepost is cleared for every result from the edit screen, including a cancel.
			DataManager.bRepost = false;
			
		}else if(requestCode == 10){
			if(resultCode == Activity.RESULT_OK){
				
				// Only the comment count is refreshed, from the object handed to the comment
				// screen.
				List<HashMap<String, String>> comment = DataManager.selectedCommentObject.getList("comments");
				if(comment != null && comment.size() > 0)
					commentNumberTextView.setText(""+ comment.size());
					else
					commentNumberTextView.setText("");
				
			}
		}
	
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the audio player from a like, which may still be playing when the screen closes.
		if(mediaPlayer != null)
			mediaPlayer.release();
	}
}
