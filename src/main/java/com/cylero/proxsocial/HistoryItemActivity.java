/*
 * Shows one post taken from DataManager's shared state: its thumbnail, poster name, like and
 * comment counts, and a play button whose visibility depends on the post type. onCreate finds the
 * views and calls LoadPost, which also finds the post's position in DataManager.objectList so that
 * horizontal flings on the image can step through neighbouring posts. Liking toggles the current
 * user's objectId in the post's "likes" list, saves the post in the background and saves an
 * "Alert" object for the poster. A like may also play the post's audio. The comment and edit
 * screens are opened for a result with request codes 10 and 11, and onActivityResult reads their
 * changes back from DataManager fields.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HistoryItemActivity extends Activity {
	/**
	 * Post being shown. It is replaced by flings and by a successful edit result, and every click
	 * handler reads it.
	 */
	ParseObject selectedPost;
	ProgressHUD mProgressHUD;
	Button playButton;
	Button btnExit;
	Button likeButton;
	Button commentButton;
	Button blockOrDeleteButton;
	TextView likeNumberTextView;
	TextView commentNumberTextView;
	TextView postedTimeTextView;
	ImageView desktopImageView;
	DisplayImageOptions desktopoptions;
	GestureDetector gDetector;
	/**
	 * Position of selectedPost in DataManager.objectList, or -1 when that list is null or does not
	 * contain the post; -1 turns fling navigation off.
	 */
	int currentIndex;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history_item);
		
		// The caller sets DataManager.selectedPostObject before starting this screen; LoadPost
		// reads it through this field.
		selectedPost = DataManager.selectedPostObject;
		btnExit = (Button)findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// initialize desktop image options
    	desktopoptions = new DisplayImageOptions.Builder()
    		.showImageOnLoading(R.drawable.defalult_desktop)
    		.showImageForEmptyUri(R.drawable.defalult_desktop)
    		.showImageOnFail(R.drawable.defalult_desktop)
    		.cacheInMemory(true)
    		.cacheOnDisk(true)
    		.considerExifParams(true)
    		.build();				

    	postedTimeTextView = (TextView)findViewById(R.id.PostedTimeTextView);
    	// Tapping the name line opens the poster's profile; the poster is handed over through
    	// DataManager.selectedUser, not the intent.
    	postedTimeTextView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DataManager.selectedUser = (ParseUser)selectedPost.getParseObject("user");
				Intent newIntent = new Intent(HistoryItemActivity.this, UserProfileActivity.class);
				startActivity(newIntent);
			}
		});
    	desktopImageView = (ImageView)findViewById(R.id.DesktopImageView);
        // The current user's own desktop photo is the starting background; LoadPost replaces it
        // with the post thumbnail when the post has one.
        ParseFile desktopImageFile = DataManager.currentuser.getParseFile("desktop_photo");
        if(desktopImageFile != null) {
	    	ImageLoader.getInstance().displayImage(desktopImageFile.getUrl(), desktopImageView, desktopoptions);
        }
        else {
        	desktopImageView.setImageResource(R.drawable.defalult_desktop);
        }
        // Every touch on the image goes to the gesture detector; gestureListener.onDown returns
        // true so that later events of the gesture reach onFling.
        gDetector = new GestureDetector(this,gestureListener);
        desktopImageView.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gDetector.onTouchEvent(event);
			}
		});
    	
    	playButton = (Button)findViewById(R.id.PlayButton);
    	commentNumberTextView = (TextView)findViewById(R.id.CommentNumbersTextView);
    	likeNumberTextView = (TextView)findViewById(R.id.LikeNumbersTextView);
    	likeButton = (Button)findViewById(R.id.LikeButton);
    	commentButton = (Button)findViewById(R.id.CommentButton);
    	blockOrDeleteButton = (Button)findViewById(R.id.BlockOrDeleteButton);
    	// Runs last because it writes to all the views found above.
    	LoadPost();
		
		
	}
	/**
	 * The video URL is passed to VideoPlayerActivity through DataManager.videoUrl rather than
	 * through the intent extras.
	 */
	public void onClickPlayVideo(View v) {
		ParseFile videoFile = selectedPost.getParseFile("video");
		DataManager.videoUrl = videoFile.getUrl();
		Intent intent = new Intent(HistoryItemActivity.this,VideoPlayerActivity.class);
		startActivity(intent);
	}
	/**
	 * Fills the views from selectedPost and sets currentIndex. The poster's name arrives
	 * asynchronously, while everything else is set before this method returns.
	 */
	public void LoadPost() {
		// set post info
		currentIndex = -1;
		
		// Linear search by objectId, compared ignoring case, where the first match wins. For
		// example, with five loaded posts and this one at position 3, currentIndex becomes 3; if
		// there is no match it stays -1.
		ParseObject obj = selectedPost;
		if(DataManager.objectList != null){
			for(int i=0;i<DataManager.objectList.size();i++){
				ParseObject temp =DataManager.objectList.get(i);
				if(temp.getObjectId().equalsIgnoreCase(obj.getObjectId())){
					currentIndex = i;
					break;
				}
			}
		}
		
		// Without a thumbnail, the image keeps whatever onCreate put there.
		ParseFile thumbFile = obj.getParseFile("thumb");
		if(thumbFile != null) {
			ImageLoader.getInstance().displayImage(thumbFile.getUrl(), desktopImageView, desktopoptions);
		}

		ParseObject userObj = obj.getParseObject("user");
		// The poster is fetched off the UI thread. If that fails, the name falls back to "Unknown
		// User".
		userObj.fetchIfNeededInBackground(new GetCallback<ParseObject>() {
			@Override
			public void done(ParseObject user, ParseException e) {
				if (e == null) {
					String username = user.getString("name");
					postedTimeTextView.setText(username);
				} else {
					e.printStackTrace();
					postedTimeTextView.setText("Unknown User");
				}
			}
		});
		// "likes" holds user objectIds. The button is on only when the current user's id is among
		// them. The count gets a leading space and is blank for zero or a missing list, so
		// ["a","b"] shows " 2".
		List<String> likesArray = obj.getList("likes");
		if (likesArray != null) {
			if(likesArray.contains(DataManager.currentuser.getObjectId())) {
				likeButton.setBackgroundResource(R.drawable.like_on);
			} else {
				likeButton.setBackgroundResource(R.drawable.like);
			}
		} else {
			likeButton.setBackgroundResource(R.drawable.like);
		}

		if (likesArray != null) {
			if(likesArray.size() > 0) {
				likeNumberTextView.setText(" " + likesArray.size());
			} else {
				likeNumberTextView.setText("");
			}
		} else {
			likeNumberTextView.setText("");
		}

		// The comment count has no leading space and is likewise blank when it is zero or the list
		// is missing.
		List<HashMap<String,String>> comment = obj.getList("comments");
		if (comment != null) {
			if(comment.size() > 0) {
				commentNumberTextView.setText(""+comment.size());
			} else {
				commentNumberTextView.setText("");
			}
		} else {
			commentNumberTextView.setText("");
		}
		postedTimeTextView.setVisibility(View.VISIBLE);

		// Only posttype 1 hides the play button; every other value, including a missing field read
		// as 0, shows it.
		if(obj.getInt("posttype") == 1) {
			playButton.setVisibility(View.GONE);
		} else {
			playButton.setVisibility(View.VISIBLE);
		}
		btnExit.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Reads the DATA column of the first row the content resolver returns for the URI. The finally
	 * block closes the cursor even if the query or the read throws.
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
	    // Scales by horizontal dpi over DENSITY_DEFAULT (160). For example, 10 dp on a 320 xdpi
	    // screen gives round(10 × 2.0) = 20 px.
	    int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));       
	    return px;
	}
	/**
	 * A null text shows no dialog. The dialog has one "Ok" button that only closes it, and a touch
	 * outside also closes it.
	 */
	public void needShowAlert(String text){
		if(text != null){
			AlertDialog.Builder builder = new AlertDialog.Builder(HistoryItemActivity.this);
			builder.setTitle("Pro X");
			builder.setMessage(text);
			builder.setPositiveButton("Ok", null);
			AlertDialog alert = builder.show();
			alert.setCanceledOnTouchOutside(true);
		}
	}
	/**
	 * There are three paths: the user already likes the post (unlike), the list exists without the
	 * user (like), or the list is missing (first like). Each path updates the button and count at
	 * once, then saves the post in the background with no callback, so a failed save leaves the
	 * screen out of step with the server.
	 */
	public void onClickLike(View v) {
		ParseObject obj = selectedPost;
		List<String> likesList = obj.getList("likes");
		if(likesList != null) {
			if(likesList.contains(DataManager.currentuser.getObjectId())) {
				v.setBackgroundResource(R.drawable.like);
				// remove(Object) drops the first matching id string, so the count falls by one.
				likesList.remove(DataManager.currentuser.getObjectId());
				if(likesList.size() > 0) {
					likeNumberTextView.setText(" "+likesList.size());	
				} else {
					likeNumberTextView.setText("");
				}
				obj.put("likes", likesList);
				obj.saveInBackground();

				// Unliking also records an "unlike" Alert addressed to the poster's objectId,
				// linked to this post.
				ParseObject alertObj = new ParseObject("Alert");
    			alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
    			alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
    			alertObj.put("type", "unlike");
    			alertObj.put("description", obj.getString("description"));
        		alertObj.put("video", obj);
    			alertObj.saveInBackground();
			} else {
				// The ids are copied into a new ArrayList before the current user is appended, and
				// that new list is what gets stored.
				ArrayList<String> list = new ArrayList<String>();
				if(likesList != null)
					list.addAll(likesList);
				v.setBackgroundResource(R.drawable.like_on);
				list.add(DataManager.currentuser.getObjectId());
				obj.put("likes", list);
				obj.saveInBackground();
				if(list.size() > 0) {
					likeNumberTextView.setText(" "+list.size());	
				} else {
					likeNumberTextView.setText("");
				}

				// like voice
				boolean likevoicePrivacyFlag = DataManager.currentuser.getBoolean("likevoice_privacy");
				// The like sound plays only when the post has an "audio" file and the current
				// user's likevoice_privacy flag is true.
				ParseFile audioFile = obj.getParseFile("audio");
				if (audioFile != null && likevoicePrivacyFlag == true) {	
					// The HUD stays up until the player reports an error or completion, or until
					// setDataSource or prepareAsync throws.
					mProgressHUD = ProgressHUD.show(HistoryItemActivity.this, "Loading...", true, false, null);		
					try {
						// Stored in the field so that onDestroy can release a player that is still
						// playing.
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

						mediaPlayer.setOnErrorListener(new OnErrorListener() {
							@Override
							public boolean onError(MediaPlayer mp, int what, int extra) {
								mProgressHUD.dismiss();
								return false;
							}
						});

						// prepareAsync returns at once. Playback starts here once the stream is
						// ready, and the HUD text switches to "Playing...".
						mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

							@Override
							public void onPrepared(MediaPlayer mp) {
								mProgressHUD.setMessage("Playing...");
								mediaPlayer.start();

							}
						});

						// Completion releases the player that finished and dismisses the HUD.
						mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

							@Override
							public void onCompletion(MediaPlayer mp) {
								mProgressHUD.dismiss();
								mp.release();
							}
						});

						mediaPlayer.setDataSource(audioFile.getUrl());
						mediaPlayer.prepareAsync();
					}
					catch(Exception e) {
						mProgressHUD.dismiss();
					}
				}

				// Liking records a "like" Alert with the same fields as the unlike case.
				ParseObject alertObj = new ParseObject("Alert");
    			alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
    			alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
    			alertObj.put("type", "like");
    			alertObj.put("description", obj.getString("description"));
        		alertObj.put("video", obj);
    			alertObj.saveInBackground();
			}
		} else {
			// With no "likes" list the post is treated as unliked, so this branch repeats the like
			// path, starting from an empty list.
			ArrayList<String> list = new ArrayList<String>();
			if(likesList != null)
				list.addAll(likesList);
			v.setBackgroundResource(R.drawable.like_on);
			list.add(DataManager.currentuser.getObjectId());
			obj.put("likes", list);
			obj.saveInBackground();
			if(list.size() > 0) {
				likeNumberTextView.setText(" "+ list.size());	
			} else {
				likeNumberTextView.setText("");
			}

			// like voice
			boolean likevoicePrivacyFlag = DataManager.currentuser.getBoolean("likevoice_privacy");
			ParseFile audioFile = obj.getParseFile("audio");
			if (audioFile != null && likevoicePrivacyFlag == true) {	
				mProgressHUD = ProgressHUD.show(HistoryItemActivity.this, "Loading...", true, false, null);		
				try {
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

					mediaPlayer.setOnErrorListener(new OnErrorListener() {
						@Override
						public boolean onError(MediaPlayer mp, int what, int extra) {
							mProgressHUD.dismiss();
							return false;
						}
					});

					mediaPlayer.setOnPreparedListener(new OnPreparedListener() {

						@Override
						public void onPrepared(MediaPlayer mp) {
							mProgressHUD.setMessage("Playing...");
							mediaPlayer.start();

						}
					});

					mediaPlayer.setOnCompletionListener(new OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							mProgressHUD.dismiss();
							mp.release();
						}
					});

					mediaPlayer.setDataSource(audioFile.getUrl());
					mediaPlayer.prepareAsync();
				}
				catch(Exception e) {
					mProgressHUD.dismiss();
				}
			}

			ParseObject alertObj = new ParseObject("Alert");
			alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
			alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
			alertObj.put("type", "like");
			alertObj.put("description", obj.getString("description"));
			alertObj.put("video", obj);
			alertObj.saveInBackground();
		}
	}
	/**
	 * The post goes to CommentActivity through DataManager.selectedCommentObject. Request code 10
	 * makes onActivityResult refresh the comment count.
	 */
	public void onClickComment(View v) {
		DataManager.selectedCommentObject = selectedPost;
		Intent newIntent = new Intent(HistoryItemActivity.this, CommentActivity.class);
		startActivityForResult(newIntent,10);
	}
	public void onClickStory(View v) {
		needShowAlert(selectedPost.getString("description"));
	}
	public void onClickBlockOrDelete(View v) {
		// Ownership is decided by comparing the poster's objectId with the current user's
		// objectId.
		String userId = selectedPost.getParseObject("user").getObjectId();
		// Ownership is decided by the poster's objectId. For other users' posts nothing is shown.
		if(DataManager.currentuser.getObjectId().equals(userId)) {
		    //show delete dialog
			AlertDialog alertDialog = new AlertDialog.Builder(HistoryItemActivity.this).create();
		    alertDialog.setTitle("Delete or edit this post?");
		    alertDialog.setMessage("This is a three-button dialog!");

		    // Delete shows a HUD while the post is removed in the background. On success the
		    // screen closes; on failure the error message is shown in a dialog.
		    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete",
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, final int id) {
		                    dialog.dismiss();
                			mProgressHUD = ProgressHUD.show(HistoryItemActivity.this, "Deleting ...", true, false, null);
                			ParseObject obj = selectedPost;
                			obj.deleteInBackground(new DeleteCallback() {				
                				@Override
                				public void done(ParseException e) {
                					mProgressHUD.dismiss();
                					if(e==null){
                						finish();
                					}
                					else{
                						needShowAlert(e.getMessage());
                					}
                				}
                			});
		                }
		            });
		    // Edit sets DataManager.bRepost before opening EditPostActivity with request code 11.
		    // onActivityResult clears the flag whatever the result.
		    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Edit", 
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.dismiss();
		                    DataManager.bRepost = true;
	        				Intent newIntent = new Intent(HistoryItemActivity.this, EditPostActivity.class);
	        				startActivityForResult(newIntent, 11);
		                }
		            });
		    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",  
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int id) {

		                    dialog.dismiss();                    
		                }
		            });
		    alertDialog.show();
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a successful edit only the field is replaced. This method does not refresh the
		// views.
		if(requestCode == 11) {
			if(resultCode == Activity.RESULT_OK) {
				selectedPost = DataManager.selectedPostObject;
			}
			DataManager.bRepost = false;
		}
		if(requestCode == 10) {
			if(resultCode == Activity.RESULT_OK) {
				// The count is read from the object shared with CommentActivity and formatted as
				// in LoadPost.
				List<HashMap<String, String>> comment = DataManager.selectedCommentObject.getList("comments");
				if(comment != null) {
					if (comment.size() > 0) {
						commentNumberTextView.setText(""+comment.size());
					} else {
						commentNumberTextView.setText("");
					}
				} else {
					commentNumberTextView.setText("");
				}		
			}
		}
	}
	/**
	 * The like-sound player, or null if no sound has played yet. The completion listener already
	 * releases it, and onDestroy releases it again.
	 */
	MediaPlayer mediaPlayer;
	MediaPlayer player;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A like's voice that still plays stops with the screen.
		if(mediaPlayer != null) {
			mediaPlayer.release();
		}
	}

	
	/**
	 * Handles flings on the image to move through DataManager.objectList without leaving the
	 * screen.
	 */
	SimpleOnGestureListener gestureListener = new SimpleOnGestureListener(){
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Works only when LoadPost found the post in a non-empty list.
			if(currentIndex !=-1 && DataManager.objectList.size()>0){
				// A horizontal drag of more than 100 raw pixels counts. Left to right moves back
				// one post, and right to left moves forward; shorter or vertical flings leave the
				// index unchanged but still redraw the current post.
				if(e1.getRawX() < e2.getRawX() && e2.getRawX()-e1.getRawX()>100){
					currentIndex--;
				}
				else if(e2.getRawX() < e1.getRawX()&& e1.getRawX()-e2.getRawX()>100){
					currentIndex++;
				}
				// The index is clamped to the list bounds. For example, a back-fling at index 0
				// gives -1, which is clamped to 0, so the first post is shown again.
				if(currentIndex<0) currentIndex=0;
				if(currentIndex>=DataManager.objectList.size()) currentIndex = DataManager.objectList.size()-1;
				ParseObject obj = selectedPost;
				// Always true after clamping, because the list has at least one item.
				if(currentIndex!=-1){
					obj=DataManager.objectList.get(currentIndex);
					selectedPost = obj;
				}
				ParseFile thumbFile = obj.getParseFile("thumb");
				if(thumbFile != null) {
					ImageLoader.getInstance().displayImage(thumbFile.getUrl(), desktopImageView, desktopoptions);
				}

				// Unlike LoadPost, this reads the poster's name directly, without fetching the
				// user.
				String username = obj.getParseObject("user").getString("name");
				postedTimeTextView.setText(username);
				List<String> likesArray = obj.getList("likes");
				if (likesArray != null) {
					if(likesArray.contains(DataManager.currentuser.getObjectId())) {
						likeButton.setBackgroundResource(R.drawable.like_on);
					} else {
						likeButton.setBackgroundResource(R.drawable.like);
					}
				} else {
					likeButton.setBackgroundResource(R.drawable.like);
				}

				if (likesArray != null) {
					if(likesArray.size() > 0) {
						likeNumberTextView.setText(" " + likesArray.size());
					} else {
						likeNumberTextView.setText("");
					}
				} else {
					likeNumberTextView.setText("");
				}

				List<HashMap<String,String>> comment = obj.getList("comments");
				if (comment != null) {
					if(comment.size() > 0) {
						commentNumberTextView.setText(""+comment.size());
					} else {
						commentNumberTextView.setText("");
					}
				} else {
					commentNumberTextView.setText("");
				}
				if(obj.getInt("posttype") == 1) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
					
				}
			}
			// The fling is reported as handled even when the index did not change.
			return true;
		}
	};

}
