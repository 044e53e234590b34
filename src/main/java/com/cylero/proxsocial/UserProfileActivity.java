/*
 * Shows another user's profile (DataManager.selectedUser) to the signed-in user
 * (DataManager.currentuser), using Parse queries and saves. onCreate first checks both users'
 * block_string fields and closes the screen if either has blocked the other. Otherwise it fills
 * the header, music buttons and follow counts, then getPostResult loads up to 20 posts into
 * postList and updateUIPost draws them as a two-column thumbnail grid. Grid taps and flings set
 * selectedIndex, which the like, comment, delete/block, story and video handlers read; -1 means no
 * post is selected. Other screens get their input through static DataManager fields and return
 * edits through onActivityResult, while follow, like, block and chat actions save in the
 * background, write an Alert record and push a notification.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends Activity {

	Button btnExit, playButton;
	ImageView profileImageView;
	DisplayImageOptions profileoptions,desktopoptions, postoptions;
	Button loadMoreButton, followingButton, followingNumberTextView, followerNumberTextView;
	TextView postedTimeTextView, postNumberTextView;
	Button likeButton, blockOrDeleteButton, commentButton;
	/**
	 * Display density, set in onCreate and used only to size the music buttons.
	 */
	float density;
	/**
	 * Posts on screen, newest updated first. Each getPostResult callback replaces it wholesale,
	 * and like, delete, block and onActivityResult edit it in place, so grid tags match it only
	 * until the next change.
	 */
	ArrayList<ParseObject> postList;
	LinearLayout postLayout;
	TextView likeNumberTextView, commentNumberTextView;
	/**
	 * Plays a post's like-voice audio in onClickLike; kept apart from player so profile music and
	 * like voice each own an instance.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Index into postList of the selected post, or -1 when none is selected; every post handler
	 * checks for -1 before indexing.
	 */
	int selectedIndex;
	LinearLayout musicLayout, toolBarLayout, videoToolBarLayout;
	Button playProfileVideoButton;
	ImageButton toolBarButton, videoToolBarButton;
	/**
	 * Shared by every loading operation; each show replaces the reference, so a callback dismisses
	 * whichever HUD was shown last.
	 */
	ProgressHUD mProgressHUD;
	/**
	 * Button whose track is loaded in player; compared by identity to tell a pause/resume tap from
	 * a switch to another track.
	 */
	Button selectedMusicButton;
	/**
	 * Streams the profile owner's music tracks; released and replaced whenever another track is
	 * chosen.
	 */
	MediaPlayer player;

	// swipe through the posts and show the selected post's age
	GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		// A horizontal drag of more than 100 raw pixels moves the selection: left-to-right goes to
		// the previous post, right-to-left to the next. Shorter or vertical flings keep the index
		// but still refresh the age label.
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {

			// Flings do nothing until a post has been selected.
			if (selectedIndex != -1) {
				if (e1.getRawX() < e2.getRawX()
						&& e2.getRawX() - e1.getRawX() > 100) {
					selectedIndex--;
				} else if (e2.getRawX() < e1.getRawX()
						&& e1.getRawX() - e2.getRawX() > 100) {
					selectedIndex++;
				}

				// Clamping keeps the index inside postList, so flinging past either end stays on
				// the first or last post.
				if (selectedIndex < 0)
					selectedIndex = 0;

				if (selectedIndex >= postList.size())
					selectedIndex = postList.size() - 1;

				ParseObject obj = postList.get(selectedIndex);
				Date createdTime = obj.getCreatedAt();
				Date currentDate = new Date();
				// Age in whole seconds; backFlag is the same age in whole hours, and the chain
				// below picks the largest unit that fits.
				long time = (currentDate.getTime() - createdTime.getTime()) / 1000;
				long backFlag = time / 3600;

				// For example, 90 s prints "1m ago", 5000 s gives backFlag 1 and prints "1H ago",
				// and 200 hours prints 200/168 as "1W ago".
				if (time < 60) {
					postedTimeTextView.setText(time + "s ago");
				} else {
					if (time < 3600) {
						postedTimeTextView.setText((time / 60) + "m ago");
					} else {
						if (backFlag < 24) {
							postedTimeTextView.setText(backFlag + "H ago");
						} else {
							if (backFlag < 168) {
								postedTimeTextView.setText((backFlag / 24)
										+ "D ago");
							} else {
								if (backFlag < 24 * 30) {
									postedTimeTextView.setText((backFlag / 168)
											+ "W ago");
								} else if (backFlag < 8670) {
									postedTimeTextView.setText((backFlag / 720)
											+ "M ago");
								} else {
									postedTimeTextView.setText((backFlag / 8670)
											+ "Y ago");
								}
							}
						}
					}
				}

				// Posts with posttype 1 have no video to play, so the play button is hidden for
				// them.
				if (obj.getInt("posttype") == 1) { // playButton hidden
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}

				// The exit button calls RestoreBackground, which hides these post controls again.
				btnExit.setVisibility(View.VISIBLE);
			}

			return true;
		}

		// Returning true from onDown lets GestureDetector go on to report the fling.
		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before the content view is set, or the window
		// rejects it.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_profile);

		// check block

		String blockString = DataManager.currentuser.getString("block_string");

		// The current user has blocked the owner if the owner's id appears in the current user's
		// block_string. That field is a colon-joined id list built by onClickBlockOrReport, and
		// the check is a plain substring test.
		if (blockString != null
				&& blockString.contains(DataManager.selectedUser.getObjectId())) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pro X");
			builder.setMessage("You blocked this user!");
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// All view setup sits in the final else, so a blocked profile shows only this
					// dialog and closes when it is acknowledged.
					UserProfileActivity.this.finish();
				}
			});
			builder.show();
		} else {
			// Reverse check: the owner's own block_string lists the current user.
			blockString = DataManager.selectedUser.getString("block_string");

			if (blockString != null
					&& blockString
							.contains(DataManager.currentuser.getObjectId())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Pro X");
				builder.setMessage("This user blocked you!");
				builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						UserProfileActivity.this.finish();
					}
				});
				builder.show();
			} else {
				
				// initialize views
				
				btnExit = (Button) findViewById(R.id.btnExit);
				btnExit.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
							RestoreBackground();
					}
				});
				
				
				// The three option sets differ only in the placeholder shown while loading, for an
				// empty URL and on failure; all cache in memory and on disk. The profile photo
				// uses profileoptions and the grid thumbnails use postoptions.
				profileoptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.userprofile)
				.showImageForEmptyUri(R.drawable.userprofile)
				.showImageOnFail(R.drawable.userprofile)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true)
				.build();
				
				
				desktopoptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.defalult_desktop)
				.showImageForEmptyUri(R.drawable.defalult_desktop)
				.showImageOnFail(R.drawable.defalult_desktop).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();
				
				postoptions = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.mask)
				.showImageForEmptyUri(R.drawable.mask)
				.showImageOnFail(R.drawable.mask)
				.cacheInMemory(true).cacheOnDisk(true)
				.considerExifParams(true).build();
				

				toolBarLayout = (LinearLayout) findViewById(R.id.ToolBarLayout);
				toolBarButton = (ImageButton) findViewById(R.id.ToolBarButton);
				videoToolBarLayout = (LinearLayout) findViewById(R.id.VideoToolBarLayout);
				videoToolBarButton = (ImageButton) findViewById(R.id.VideoToolBarButton);
				// The video toolbar starts collapsed at zero height and alpha 0, which
				// onClickShowVideoToolBar treats as closed.
				videoToolBarButton.setVisibility(View.INVISIBLE);

				LayoutParams params = (LayoutParams) videoToolBarLayout
						.getLayoutParams();
				params.height = dpToPx(0);
				videoToolBarLayout.setAlpha(0);
				videoToolBarLayout.setLayoutParams(params);

				playButton = (Button) findViewById(R.id.PlayButton);
				density = getApplicationContext().getResources()
						.getDisplayMetrics().density;

				profileImageView = (ImageView) findViewById(R.id.ProfileImageView);
				
				// The default picture is set first so something shows while the loader fetches the
				// photo or when the user has none.
				profileImageView.setImageResource(R.drawable.userprofile);
				
				ParseFile profileImageFile = DataManager.selectedUser
						.getParseFile("user_photo");

				if (profileImageFile != null) {
					ImageLoader.getInstance().displayImage(profileImageFile.getUrl(), profileImageView, profileoptions);
				}

				TextView usernameTextView = (TextView) findViewById(R.id.UsernameTextView);
				usernameTextView.setText(DataManager.selectedUser
						.getString("name"));
				postedTimeTextView = (TextView) findViewById(R.id.PostedTimeTextView);

				playProfileVideoButton = (Button) findViewById(R.id.PlayProfileVideoButton);

				// INVISIBLE rather than GONE keeps the button's space in the layout when the owner
				// has no user_video file.
				if (DataManager.selectedUser.getParseFile("user_video") == null) {
					playProfileVideoButton.setVisibility(View.INVISIBLE);
				} else {
					playProfileVideoButton.setVisibility(View.VISIBLE);
				}

				// create music buttons

				musicLayout = (LinearLayout) findViewById(R.id.Musiclayout);

				// Each of the slots user_music1 to user_music3 that has a file gets a button. Its
				// tag holds the slot number, which musicButtonClickListener appends to
				// "user_music" to find the file again.
				for (int i = 1; i <= 3; i++) {
					ParseFile musicFile = DataManager.selectedUser
							.getParseFile("user_music" + i);

					if (musicFile != null) {
						Button musicButton = new Button(this);
						musicButton.setTag("" + i);
						musicButton.setBackgroundResource(R.drawable.music);
						musicButton.setOnClickListener(musicButtonClickListener);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
								28 * (int) density, 28 * (int) density);
						lp.topMargin = dpToPx(1);
						lp.leftMargin = dpToPx(30);
						lp.rightMargin = dpToPx(30);
						musicLayout.addView(musicButton, lp);
					}
				}

				selectedIndex = -1;

				followingButton = (Button) findViewById(R.id.FollowingButton);

				String following_string = DataManager.currentuser
						.getString("following_string");

				// The label comes from a substring match on the current user's following_string,
				// while onClickFollowing decides from the following list; that method updates both
				// together.
				if (following_string != null
						&& following_string.contains(DataManager.selectedUser
								.getObjectId()))
					followingButton.setText("Followed");
				else
					followingButton.setText("Follow");

				followingNumberTextView = (Button) findViewById(R.id.FollowingNumberTextView);

				List<String> followingList = DataManager.selectedUser
						.getList("following");
				List<String> newfollowingList = new ArrayList<String>();

				// Drops repeated ids and keeps first-seen order, so [a, b, a] becomes [a, b]. If
				// anything was dropped, the cleaned list is written back to the owner and saved in
				// the background.
				if (followingList != null) {
					// drop duplicate entries from the following list
					for (int i = 0; i < followingList.size(); i++) {
						int j;
						for (j = 0; j < newfollowingList.size(); j++) {
							if (newfollowingList.get(j).equals(
									followingList.get(i))) {
								break;
							}
						}
						if (j == newfollowingList.size()) {
							newfollowingList.add(followingList.get(i));
						}
					}

					if (newfollowingList.size() != followingList.size()) {
						DataManager.selectedUser.put("following",
								newfollowingList);
						DataManager.selectedUser.saveInBackground();
					}

					// The count shown is the deduplicated size.
					followingNumberTextView.setText(""
							+ newfollowingList.size());
				} else
					followingNumberTextView.setText("0");

				followerNumberTextView = (Button) findViewById(R.id.FollowerNumberTextView);

					// The follower count is the number of users whose following_string contains
					// this user's id; if the query fails, the label keeps its layout text.
					ParseQuery<ParseUser> query = ParseUser.getQuery();
					query.whereContains("following_string",
							DataManager.selectedUser.getObjectId());

					query.countInBackground(new CountCallback() {

						@Override
						public void done(int arg0, ParseException arg1) {
							if (arg1 == null) {
								followerNumberTextView.setText("" + arg0);
							}
						}
					});

				postNumberTextView = (TextView) findViewById(R.id.PostNumberTextView);

				ParseQuery<ParseObject> postNumberquery = ParseQuery
						.getQuery("Post");

				// This count has no privacy filter, so it covers every post by the owner,
				// including ones getPostResult leaves out.
				postNumberquery.whereEqualTo("user", DataManager.selectedUser);
				postNumberquery.countInBackground(new CountCallback() {

					@Override
					public void done(int arg0, ParseException arg1) {
						if (arg1 == null) {
							postNumberTextView.setText("" + arg0);
						}
					}
				});

				// postList must exist before getPostResult runs, because its callbacks clear and
				// refill it.
				postList = new ArrayList<ParseObject>();
				postLayout = (LinearLayout) findViewById(R.id.PostLayout);
				loadMoreButton = (Button) findViewById(R.id.LoadMoreButton);

				likeNumberTextView = (TextView) findViewById(R.id.LikeNumbersTextView);
				commentNumberTextView = (TextView) findViewById(R.id.CommentNumbersTextView);

				likeButton = (Button) findViewById(R.id.LikeButton);
				commentButton = (Button) findViewById(R.id.CommentButton);
				blockOrDeleteButton = (Button) findViewById(R.id.BlockOrDeleteButton);

				// get post result first

				getPostResult(false);
				
				// Starts with both toolbars collapsed and the post controls hidden, since no post
				// is selected yet.
				RestoreBackground();
				
			}
		}
	}
	
	/**
	 * Clears DataManager.bCurrentUserProfile, then opens ProfileAppActivity with no extras.
	 */
	public void onAppFolder(View v){
		
		DataManager.bCurrentUserProfile = false;
		Intent i = new Intent(this, ProfileAppActivity.class);
		startActivity(i);
		
	}
	
	/**
	 * Returns the screen to its no-post-selected state. Each toolbar is forced to alpha 1 so the
	 * toggle call that follows takes its collapse branch, leaving it at height 0 and alpha 0. When
	 * the owner's account_privacy is true, onClickShowToolBar does nothing, so the main toolbar
	 * stays visible at its current height.
	 */
	public void RestoreBackground() {
		postedTimeTextView.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		videoToolBarButton.setVisibility(View.GONE);
		btnExit.setVisibility(View.GONE);
		getHistoryPrivacy();
		
		videoToolBarLayout.setAlpha(1);
		onClickShowVideoToolBar(null);
		
		toolBarLayout.setAlpha(1);
		onClickShowToolBar(null);

	}
	
	public void getHistoryPrivacy() {
	}


	public void onClickBack(View v) {
		finish();
	}

	/**
	 * Stops and releases the music player and releases the like-voice player, each only if one was
	 * created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(player != null) player.stop();
		if(player != null) player.release();
		if(mediaPlayer != null) mediaPlayer.release();
	}

	/**
	 * Toggles the main toolbar, treating alpha 0 as collapsed. Opening sets 80 dp on tablets or 40
	 * dp otherwise and shows the down icon; closing sets height 0 and the up icon. Does nothing
	 * when the owner's account_privacy is true.
	 */
	public void onClickShowToolBar(View v) {
		boolean account_privacy = DataManager.selectedUser.getBoolean("account_privacy");
		if(!account_privacy) {
			if (toolBarLayout.getAlpha() == 0.0f) {
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolBarLayout
						.getLayoutParams();
				if (DataManager.isTablet)
					params.height = dpToPx(80);
				else
					params.height = dpToPx(40);

				toolBarLayout.setLayoutParams(params);
				toolBarLayout.setAlpha(1);
				toolBarButton.setBackgroundResource(R.drawable.down);
			} else {
	
				LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) toolBarLayout
						.getLayoutParams();
				params.height = dpToPx(0);
				toolBarLayout.setLayoutParams(params);
				toolBarLayout.setAlpha(0);
				toolBarButton.setBackgroundResource(R.drawable.up);
			}
		}
	}

	/**
	 * Same toggle for the video toolbar, with the icons reversed: up while open, down while
	 * closed.
	 */
	public void onClickShowVideoToolBar(View v) {
		if (videoToolBarLayout.getAlpha() == 0.0f) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoToolBarLayout
					.getLayoutParams();
			if (DataManager.isTablet)
				params.height = dpToPx(80);
			else
				params.height = dpToPx(40);

			videoToolBarLayout.setLayoutParams(params);
			videoToolBarLayout.setAlpha(1);
			videoToolBarButton.setBackgroundResource(R.drawable.up);
		} else {

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) videoToolBarLayout
					.getLayoutParams();
			params.height = dpToPx(0);
			videoToolBarLayout.setLayoutParams(params);
			videoToolBarLayout.setAlpha(0);
			videoToolBarButton.setBackgroundResource(R.drawable.down);
		}
	}

	/**
	 * Shows the owner's name, gender, birth, resume and phone fields in a dialog that closes on an
	 * outside tap.
	 */
	public void onClickInfos(View v) {
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.layout_info);

		TextView nameTextView = (TextView) dialog
				.findViewById(R.id.NameTextView);
		nameTextView.setText(DataManager.selectedUser.getString("name"));
		TextView genderTextView = (TextView) dialog
				.findViewById(R.id.GenderTextView);
		genderTextView.setText(DataManager.selectedUser.getString("gender"));

		TextView birthdayTextView = (TextView) dialog
				.findViewById(R.id.BirthdayTextView);
		birthdayTextView.setText(DataManager.selectedUser.getString("birth"));

		TextView aboutTextView = (TextView) dialog
				.findViewById(R.id.AboutTextView);
		aboutTextView.setText(DataManager.selectedUser.getString("resume"));

		TextView phoneTextView = (TextView) dialog
				.findViewById(R.id.PhoneTextView);
		phoneTextView.setText(DataManager.selectedUser.getString("phone"));

		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	/**
	 * The URL travels in DataManager.videoUrl because VideoPlayerActivity is started with no
	 * extras.
	 */
	public void onClickPlayProfileVideo(View v) {
		ParseFile videoFile = DataManager.selectedUser
				.getParseFile("user_video");
		if (videoFile != null) {
			DataManager.videoUrl = videoFile.getUrl();
			Intent intent = new Intent(UserProfileActivity.this,
					VideoPlayerActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Enlarges the profile photo only for owners without a profile video, in a square dialog sized
	 * to the display width. getData fetches the bytes on the calling thread, and a ParseException
	 * falls back to the default picture.
	 */
	public void onClickShowProfilePhoto(View v) {
		ParseFile videoFile = DataManager.selectedUser
				.getParseFile("user_video");
		if (videoFile == null) {
			Dialog dialog = new Dialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.alert_imageview);
			Display display = getWindowManager().getDefaultDisplay();
			dialog.getWindow().setLayout(display.getWidth(), display.getWidth());
			dialog.setTitle(null);

			ImageView image = (ImageView) dialog
					.findViewById(R.id.UserImageView);
			ParseFile imgFile = DataManager.selectedUser
					.getParseFile("user_photo");

			if (imgFile != null) {
				try {
					Bitmap bmp = BitmapFactory.decodeByteArray(
							imgFile.getData(), 0, imgFile.getData().length);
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

	public void onClickShowFollower(View v) {
		// The list screen learns whose followers to show from DataManager.showFollowerUser.
		DataManager.showFollowerUser = DataManager.selectedUser;
		Intent newIntent = new Intent(UserProfileActivity.this,
				FollowersListActivity.class);
		startActivity(newIntent);
	}

	public void onClickShowFollowing(View v) {
		// The list screen learns whose followed users to show from DataManager.showFollowingUser.
		DataManager.showFollowingUser = DataManager.selectedUser;
		Intent newIntent = new Intent(UserProfileActivity.this,
				FollowingListActivity.class);
		startActivity(newIntent);
	}

	/**
	 * Toggles following the owner. The current user stores this twice: a list of ids and a
	 * following_string of the form ":id1:id2", which the follow label and follower counts search
	 * by substring. Both fields change together and go out in one background save.
	 */
	public void onClickFollowing(View v) {
		List<String> myFollowingList = DataManager.currentuser
				.getList("following");
		if (myFollowingList != null
				&& myFollowingList.contains(DataManager.selectedUser
						.getObjectId())) {
			followingButton.setText("Follow");

			myFollowingList.remove(DataManager.selectedUser.getObjectId());
			DataManager.currentuser.put("following", myFollowingList);

			String following_string = DataManager.currentuser
					.getString("following_string");
			// Removing ":" plus the id deletes that entry, so ":a:b" becomes ":a".
			following_string = following_string.replace(":"
					+ DataManager.selectedUser.getObjectId(), "");
			DataManager.currentuser.put("following_string", following_string);

			DataManager.currentuser.saveInBackground();
			
			// send alert message
			
			ParseObject alertObj = new ParseObject("Alert");
			// Every follow change also records an Alert for the owner, with the sender stored as a
			// pointer to the current user, then pushes a notification.
			alertObj.put("receiverId", DataManager.selectedUser.getObjectId());
			alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
			alertObj.put("type", "unfollowing");
			alertObj.put("description", "");
			alertObj.saveInBackground();
			
			// send push notification 
			
			sendPushNotification(DataManager.currentuser.getString("name") + " unfollowed you!", DataManager.selectedUser);
			
		} else {
			followingButton.setText("Followed");
			
			// First follow ever: both fields are created from scratch with this single id.
			if(myFollowingList == null){
				ArrayList<String> list = new ArrayList<String>();
				list.add(DataManager.selectedUser.getObjectId());
				
				DataManager.currentuser.put("following", list);
				DataManager.currentuser.put("following_string", ":" + DataManager.selectedUser.getObjectId());
				
				DataManager.currentuser.saveInBackground();				
			} else {
				
				myFollowingList.add(DataManager.selectedUser.getObjectId());
				DataManager.currentuser.put("following", myFollowingList);
			
				// Appends ":" and the id, so ":a" becomes ":a:b".
				DataManager.currentuser.put("following_string", DataManager.currentuser.getString("following_string")+  ":" + DataManager.selectedUser.getObjectId());
			
				DataManager.currentuser.saveInBackground();
			}
			// send alert message
			
			ParseObject alertObj = new ParseObject("Alert");
			alertObj.put("receiverId", DataManager.selectedUser.getObjectId());
			alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
			alertObj.put("type", "following");
			alertObj.put("description", "");
			alertObj.saveInBackground();
			
			// send push notification 
			
			sendPushNotification(DataManager.currentuser.getString("name") + " followed you!", DataManager.selectedUser);
		}
		
		getHistoryPrivacy();
	}

	/**
	 * Reruns the query with a limit 20 above the current count instead of fetching only the next
	 * page.
	 */
	public void onClickLoadMore(View v) {
		getPostResult(true);
	}

	/**
	 * Loads the owner's posts according to post_privacy. A value of 3 loads nothing and leaves the
	 * grid empty, and 2 loads every post. Any other value loads every post if the current user
	 * follows the owner, and otherwise only posts whose filter is "Public". flag false asks for 20
	 * posts; flag true asks for postList.size() + 20, so with 20 shown, Load More asks for 40 and
	 * the callback replaces the whole list.
	 */
	public void getPostResult(boolean flag) {

		int post_privacy = DataManager.selectedUser.getInt("post_privacy");
		if (post_privacy != 3) {
			if (post_privacy == 2) {
				mProgressHUD = ProgressHUD.show(UserProfileActivity.this, "", true,
						false, null);
		
				ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
				query.whereEqualTo("user", DataManager.selectedUser);
				// include("user") fetches each post's poster along with it, which onClickLike and
				// onClickComment need for the poster's privacy fields.
				query.include("user");
				if (flag == true) {
					query.setLimit(postList.size() + 20);
				} else {
					query.setLimit(20);
				}
				query.orderByDescending("updatedAt");
		
				query.findInBackground(new FindCallback<ParseObject>() {
		
					public void done(List<ParseObject> scoreList, ParseException e) {
						// On failure, postList and the grid keep their old contents; the HUD is
						// dismissed either way.
						if (e == null) {
							postList.clear();
							postList.addAll(scoreList);
							updateUIPost();
						}
						mProgressHUD.dismiss();
					}
				});
			} else {
				// public / following
		
				List<String> myFollowingList = DataManager.currentuser.getList("following");
				// Followers get the same unfiltered query as privacy level 2.
				if (myFollowingList != null && myFollowingList.contains(DataManager.selectedUser.getObjectId())) {
					
					mProgressHUD = ProgressHUD.show(UserProfileActivity.this, "", true,
							false, null);

					// following
		
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
					query.whereEqualTo("user", DataManager.selectedUser);
					query.include("user");
					if (flag == true) {
						query.setLimit(postList.size() + 20);
					} else {
						query.setLimit(20);
					}
					query.orderByDescending("updatedAt");
		
					query.findInBackground(new FindCallback<ParseObject>() {
		
						public void done(List<ParseObject> scoreList, ParseException e) {
							if (e == null) {
								postList.clear();
								postList.addAll(scoreList);
								updateUIPost();
							}
							mProgressHUD.dismiss();
						}
					});
				} else {
					
					mProgressHUD = ProgressHUD.show(UserProfileActivity.this, "", true,
							false, null);

					// public
		
					ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
					query.whereEqualTo("user", DataManager.selectedUser);
					// Non-followers see only posts whose filter field is exactly "Public".
					query.whereEqualTo("filter", "Public");
					query.include("user");
					if (flag == true) {
						query.setLimit(postList.size() + 20);
					} else {
						query.setLimit(20);
					}
					query.orderByDescending("updatedAt");
		
					query.findInBackground(new FindCallback<ParseObject>() {
		
						public void done(List<ParseObject> scoreList, ParseException e) {
							if (e == null) {
								postList.clear();
								postList.addAll(scoreList);
								updateUIPost();
							}
							mProgressHUD.dismiss();
						}
					});
				}
			}
		}
	}

	/**
	 * Rebuilds the grid from postList, two thumbnails per TableRow. Each cell is half the scroll
	 * view's current width less 5 dp and half its height less 2 dp. Each thumbnail's tag is its
	 * index in postList, which postClickListner reads back.
	 */
	public void updateUIPost() {
		postLayout.removeAllViews();

		ScrollView horizontalScrollView1 = (ScrollView) findViewById(R.id.horizontalScrollView1);
		
		int half_width = horizontalScrollView1.getWidth()/2 - dpToPx(5);
		int half_height = horizontalScrollView1.getHeight()/2 - dpToPx(2);
		
		// two thumbnails per row
		for (int i = 0; i < postList.size(); i = i + 2) {
			// i steps by 2, and the right-hand cell at i+1 is added only when it exists, so 5
			// posts make the rows (0,1), (2,3) and (4).
			ParseObject obj = postList.get(i);

			ImageView imageView = new ImageView(this);

			imageView.setTag("" + i);
			imageView.setScaleType(ScaleType.FIT_XY);

			imageView.setOnClickListener(postClickListner);

			ParseFile thumbnailFile = obj.getParseFile("thumb");

			// Thumbnails load asynchronously and show the mask placeholder until then.
			ImageLoader.getInstance().displayImage(thumbnailFile.getUrl(), imageView, postoptions);
			
			TableRow tr = new TableRow(this);
			android.widget.TableRow.LayoutParams trLP = new android.widget.TableRow.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			tr.setLayoutParams(trLP);

			android.widget.TableRow.LayoutParams imgViewLP = new android.widget.TableRow.LayoutParams(
					half_width, half_height);
			// The margins mirror each other: 4 dp on the outer edge and 1 dp toward the
			// neighbouring cell.
			imgViewLP.setMargins(dpToPx(4), dpToPx(2), dpToPx(1), dpToPx(2));
			imageView.setLayoutParams(imgViewLP);

			tr.addView(imageView);

			if ((i + 1) < postList.size()) {
				ParseObject obj1 = postList.get(i + 1);

				ImageView imageView1 = new ImageView(this);

				imageView1.setTag("" + (i + 1));
				imageView1.setScaleType(ScaleType.FIT_XY);

				imageView1.setOnClickListener(postClickListner);

				ParseFile thumbnailFile1 = obj1.getParseFile("thumb");

				ImageLoader.getInstance().displayImage(thumbnailFile1.getUrl(), imageView1, postoptions);
				
				android.widget.TableRow.LayoutParams imgViewLP1 = new android.widget.TableRow.LayoutParams(
						half_width, half_height);
				imgViewLP1.setMargins(dpToPx(1), dpToPx(2), dpToPx(4),
						dpToPx(2));
				imageView1.setLayoutParams(imgViewLP1);

				tr.addView(imageView1);
			}

			postLayout.addView(tr);
		}

		// With 20 or more posts the last query may have hit its limit, so Load More is offered;
		// fewer means everything came back.
		if (postList.size() >= 20) {
			loadMoreButton.setVisibility(View.VISIBLE);
		} else {
			loadMoreButton.setVisibility(View.INVISIBLE);
		}

		// Rebuilding drops any selection, since indexes may have shifted.
		selectedIndex = -1;
		postedTimeTextView.setVisibility(View.INVISIBLE);
		playButton.setVisibility(View.INVISIBLE);
		videoToolBarButton.setVisibility(View.INVISIBLE);
		
		RestoreBackground();
	}

	/**
	 * Opens the tapped post in UserHistoryItemActivity and passes the whole postList plus that
	 * post through DataManager. The parsed tag is the index set in updateUIPost.
	 */
	View.OnClickListener postClickListner = new OnClickListener() {

		@Override
		public void onClick(View v) {

			String tag = v.getTag().toString();
			selectedIndex = Integer.parseInt(tag);
			ParseObject obj = postList.get(selectedIndex);

			// view user history item

			DataManager.objectList = postList;
			DataManager.selectedPostObject = obj;
			Intent intent = new Intent(UserProfileActivity.this,
					UserHistoryItemActivity.class);
			startActivity(intent);

		}
	};

	/**
	 * Plays one of the owner's tracks. Tapping the button of the loaded track pauses or resumes it
	 * and swaps the icon. Tapping another button stops the current track, releases its player and
	 * streams the new slot's file in a fresh MediaPlayer.
	 */
	View.OnClickListener musicButtonClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			if (selectedMusicButton == v && player != null) {
				if (player.isPlaying()) {
					player.pause();
					selectedMusicButton.setBackgroundResource(R.drawable.music);
				} else {
					player.start();
					selectedMusicButton
							.setBackgroundResource(R.drawable.music_on);
				}
			} else {
				
				if(player != null && player.isPlaying()) {
					// stop music
					player.stop();
					selectedMusicButton.setBackgroundResource(R.drawable.music);
				}
				
				selectedMusicButton = (Button) v;

				String tag = v.getTag().toString();
				// Releasing before dropping the reference frees the old player's resources even
				// when it was paused rather than stopped.
				if (player != null)
					player.release();
				player = null;

				ParseFile musicFile = DataManager.selectedUser
						.getParseFile("user_music" + tag);

				if (musicFile != null) {
					try {
						player = new MediaPlayer();
						// On an error the HUD closes and the player reference is dropped;
						// returning false tells MediaPlayer to call the completion listener too,
						// which resets the icon.
						player.setOnErrorListener(new OnErrorListener() {

							public boolean onError(MediaPlayer mp, int what,
									int extra) {
								mProgressHUD.dismiss();
								if (player != null) {
									player.stop();
									player = null;
								}
								return false;
							}
						});

						// Playback starts only once asynchronous preparation finishes.
						player.setOnPreparedListener(new OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mProgressHUD.dismiss();
								if (player != null) {
									player.start();
								}
							}
						});

						// When the track ends, the button goes back to the off icon.
						player.setOnCompletionListener(new OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								mProgressHUD.dismiss();
								if (selectedMusicButton != null)
									selectedMusicButton
											.setBackgroundResource(R.drawable.music);
							}
						});

						player.setAudioStreamType(AudioManager.STREAM_MUSIC);
						player.setDataSource(musicFile.getUrl());
						// prepareAsync returns at once. The HUD is shown right after, and because
						// the player's callbacks arrive later on this thread's looper,
						// mProgressHUD already refers to this HUD when they dismiss it.
						player.prepareAsync();
						// Unlike the other HUDs here, this one can be cancelled by the user while
						// the track loads.
						mProgressHUD = ProgressHUD.show(
								UserProfileActivity.this, "Loading...", true,
								true, new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface arg0) {
										// loading cancelled: stop playback
										if (player != null) {
											player.stop();
											player.release();
											player = null;
										}
										if (selectedMusicButton != null)
											selectedMusicButton
													.setBackgroundResource(R.drawable.music);
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Plays the selected post's video by passing its URL through DataManager.videoUrl.
	 */
	public void onClickPlayVideo(View v) {
		if (selectedIndex != -1) {
			ParseFile videoFile = postList.get(selectedIndex).getParseFile(
					"video");
			DataManager.videoUrl = videoFile.getUrl();
			Intent intent = new Intent(UserProfileActivity.this,
					VideoPlayerActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Pushes to every installation whose user field is the given user, so each of that user's
	 * devices gets it. The payload carries the alert text, a badge increment, content-available, a
	 * custom action, the target user's id and type "2".
	 */
	public void sendPushNotification(String text, ParseUser user) {
		// send message to the given user

		ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
		pushQuery.whereEqualTo("user", user);

		JSONObject data = null;

		data = new JSONObject();

		try {
			data.put("alert", text);
			data.put("badge", "Increment");
			data.put("content-available", "1");
			data.put("action", "com.melsanor.UPDATE_STATUS");
			data.put("userid", user.getObjectId());
			data.put("type", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ParsePush push = new ParsePush();
		push.setQuery(pushQuery); // Set our Installation query
		push.setData(data);
		push.sendInBackground();
	}

	public void onClickBlockOrReport(View v) {
		// Offered only on someone else's profile; the ids are compared ignoring case.
		if (!DataManager.currentuser.getObjectId().equalsIgnoreCase(
				DataManager.selectedUser.getObjectId())) {

			// report & block

			final AlertDialog alertDialog;

			alertDialog = new AlertDialog.Builder(UserProfileActivity.this)
					.create();
			alertDialog.setTitle("Block or report this post?");
			alertDialog.setMessage("This is a three-button dialog!");

			alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Block",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();

							String blockString = DataManager.currentuser
									.getString("block_string");
							if (blockString == null) {
								blockString = "";
							}
							// Appends ":" and the owner's id in the same format onCreate searches,
							// so reopening this profile shows the blocked dialog.
							blockString = blockString + ":"
									+ DataManager.selectedUser.getObjectId();

							mProgressHUD = ProgressHUD.show(
									UserProfileActivity.this, "", true, false,
									null);
							DataManager.currentuser.put("block_string",
									blockString);
							DataManager.currentuser.saveInBackground(new SaveCallback(){

								@Override
								public void done(ParseException arg0) {
									mProgressHUD.dismiss();
									// The screen closes once the save returns, whether or not it
									// succeeded.
									finish();
								}
								
							});
						}
					});

			alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Report",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							// send report

							Intent i = new Intent(Intent.ACTION_SEND);
							// The message/rfc822 type limits the chooser to email apps; the body
							// names the owner.
							i.setType("message/rfc822");
							i.putExtra(
									Intent.EXTRA_EMAIL,
									new String[] { "moderator@reports.example" });
							i.putExtra(Intent.EXTRA_SUBJECT,
									"report this user");
							i.putExtra(Intent.EXTRA_TEXT, "username is "
									+ DataManager.selectedUser
											.getString("name"));

							try {
								startActivity(Intent.createChooser(i,
										"Send mail..."));
							} catch (ActivityNotFoundException ex) {
								// Without any email app the chooser cannot start, so a toast
								// explains why nothing opened.
								Toast.makeText(UserProfileActivity.this,
										"There are no email clients installed.",
										Toast.LENGTH_SHORT).show();
							}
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

	/**
	 * Toggles the current user's like on the selected post, subject to the poster's like_privacy.
	 * A value of 3 lets only the poster like; 1 and 0 require the current user to follow the
	 * poster or be the poster; any other value lets anyone like. A refused like returns silently.
	 */
	public void onClickLike(View v) {
		if (selectedIndex != -1) {
			ParseObject obj = postList.get(selectedIndex);

			// check the policy

			ParseUser poster = (ParseUser) obj.getParseObject("user");

			int likePrivacy = poster.getInt("like_privacy");

			// check the privacy
			if (likePrivacy == 3) { // no one
				if (!poster.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId()))
					return;
			} else if (likePrivacy == 1 || likePrivacy == 0) { // public /
																// following
				List<String> myFollowingList = DataManager.currentuser
						.getList("following");

				if ((myFollowingList == null
						|| !myFollowingList.contains(poster.getObjectId()))
						&& !poster.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId()))
					return;
			}

			List<String> likesList = obj.getList("likes");

			// Already liked: the like is removed, the owner gets an "unlike" Alert and a push.
			if (likesList != null
					&& likesList.contains(DataManager.currentuser.getObjectId())) {
				v.setBackgroundResource(R.drawable.like);

				likesList.remove(DataManager.currentuser.getObjectId());

				// An empty count shows a blank label rather than 0.
				if (likesList.size() > 0)
					likeNumberTextView.setText(" " + likesList.size());
				else
					likeNumberTextView.setText("");

				obj.put("likes", likesList);
				obj.saveInBackground();

				// Removing and re-adding at the same index puts the same object back in its slot,
				// so the list order does not change.
				postList.remove(selectedIndex);
				postList.add(selectedIndex, obj);
				
				// send alert message
				
				ParseObject alertObj = new ParseObject("Alert");
				alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
				alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
				alertObj.put("type", "unlike");
				alertObj.put("description", obj.getString("description"));
				alertObj.put("video", obj);
				alertObj.saveInBackground();
				
				// send push notification 
				
				sendPushNotification(DataManager.currentuser.getString("name") + " unliked your video(" + obj.getString("description") + ")", obj.getParseUser("user"));
				
			} else {
				// Copying into a new list lets a post with no likes field start from empty.
				ArrayList<String> list = new ArrayList<String>();
				if (likesList != null)
					list.addAll(likesList);

				v.setBackgroundResource(R.drawable.like_on);
				list.add(DataManager.currentuser.getObjectId());

				obj.put("likes", list);
				obj.saveInBackground();

				postList.remove(selectedIndex);
				postList.add(selectedIndex, obj);

				if (list.size() > 0)
					likeNumberTextView.setText(" " + list.size());
				else
					likeNumberTextView.setText("");

				// if like voice, play it

				boolean likevoicePrivacyFlag = DataManager.currentuser
						.getBoolean("likevoice_privacy");
				// The post's audio plays only when the current user, not the poster, has
				// likevoice_privacy set.
				ParseFile audioFile = obj.getParseFile("audio");

				if (audioFile != null && likevoicePrivacyFlag == true) {
					// play audio;

					mProgressHUD = ProgressHUD.show(UserProfileActivity.this,
							"Loading...", true, false, null);
					try {
						// Any earlier like-voice player is released before a new one is made.
						if (mediaPlayer != null)
							mediaPlayer.release();
						mediaPlayer = new MediaPlayer();
						mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

						mediaPlayer
								.setOnErrorListener(new OnErrorListener() {

									public boolean onError(MediaPlayer mp,
											int what, int extra) {
										mProgressHUD.dismiss();
										return false;
									}
								});

						mediaPlayer
								.setOnPreparedListener(new OnPreparedListener() {
									public void onPrepared(MediaPlayer mp) {
										// The HUD stays up during playback with a new message and
										// closes on completion or error.
										mProgressHUD.setMessage("Playing...");
										mediaPlayer.start();
									}
								});

						mediaPlayer
								.setOnCompletionListener(new OnCompletionListener() {
									public void onCompletion(MediaPlayer mp) {
										mProgressHUD.dismiss();
									}
								});

						mediaPlayer.setDataSource(audioFile.getUrl());
						mediaPlayer.prepareAsync();

					} catch (Exception e) {
						// A failure while setting the source closes the HUD, and nothing plays.
						mProgressHUD.dismiss();
					}
				}
				
				// send alert message
				
				ParseObject alertObj = new ParseObject("Alert");
				alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
				alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
				alertObj.put("type", "like");
				alertObj.put("description", obj.getString("description"));
				alertObj.put("video", obj);
				alertObj.saveInBackground();
				
				// send push notification 
				
				sendPushNotification(DataManager.currentuser.getString("name") + " liked your video(" + obj.getString("description") + ")", obj.getParseUser("user"));
				
			}
		}
	}

	/**
	 * Acts on the selected post. If the current user posted it (ids compared ignoring case), the
	 * dialog offers Delete and Edit; for anyone else it offers Block and Report.
	 */
	public void onClickBlockOrDelete(View v) {
		if (selectedIndex != -1) {
			ParseObject obj = postList.get(selectedIndex);

			String username = obj.getParseObject("user").getObjectId();

			if (DataManager.currentuser.getObjectId().equalsIgnoreCase(username)) {
				// my own post: delete & edit

				final AlertDialog alertDialog;

				alertDialog = new AlertDialog.Builder(UserProfileActivity.this)
						.create();
				alertDialog.setTitle("Delete or edit this post?");
				alertDialog.setMessage("This is a three-button dialog!");

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Delete",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// delete post

								mProgressHUD = ProgressHUD.show(
										UserProfileActivity.this,
										"Deleting ...", true, false, null);

								ParseObject obj = postList
										.get(selectedIndex);
								// On success, the post leaves postList, the grid is rebuilt, and
								// the like, play and video toolbar controls are reset; on failure,
								// the server message is shown.
								obj.deleteInBackground(new DeleteCallback() {

									@Override
									public void done(ParseException arg0) {
										mProgressHUD.dismiss();

										if (arg0 == null) {
											// The removal must run before updateUIPost, which
											// resets selectedIndex to -1.
											postList.remove(selectedIndex);
											updateUIPost();
											selectedIndex = -1;
											likeButton
													.setBackgroundResource(R.drawable.like);
											likeNumberTextView.setText("");
											playButton
													.setVisibility(View.INVISIBLE);

											// hide the video toolbar

											videoToolBarButton
													.setVisibility(View.INVISIBLE);
											videoToolBarButton
													.setBackgroundResource(R.drawable.down);

											LayoutParams params = (LayoutParams) videoToolBarLayout
													.getLayoutParams();
											params.height = dpToPx(0);
											videoToolBarLayout
													.setLayoutParams(params);
											videoToolBarLayout.setAlpha(0);
											
											RestoreBackground();

										} else {
											needShowAlert(arg0.getMessage());
										}
									}
								});

							}
						});

				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Edit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// edit post

								DataManager.selectedpostIndex = selectedIndex;
								// EditPostActivity reads the post and its index from DataManager;
								// request code 11 lets onActivityResult put the edited object back
								// at that index.
								DataManager.selectedPostObject = postList
										.get(selectedIndex);
								Intent newIntent = new Intent(
										UserProfileActivity.this,
										EditPostActivity.class);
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
			} else {

				// report & block

				final AlertDialog alertDialog;

				alertDialog = new AlertDialog.Builder(UserProfileActivity.this)
						.create();
				alertDialog.setTitle("Block or report this post?");
				alertDialog.setMessage("This is a three-button dialog!");

				alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Block",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// block post

								ParseObject obj = postList
										.get(selectedIndex);

								// Blocking a post appends ":" and the current user's id to that
								// post's own block_string.
								String blockString = obj
										.getString("block_string");
								if (blockString == null) {
									blockString = "";
								}
								blockString = blockString
										+ ":"
										+ DataManager.currentuser.getObjectId();

								obj.put("block_string", blockString);

								mProgressHUD = ProgressHUD.show(
										UserProfileActivity.this, "", true,
										false, null);

								obj.saveInBackground(new SaveCallback() {

									@Override
									public void done(ParseException arg0) {
										mProgressHUD.dismiss();
										// The post is removed locally once the save returns,
										// whether or not it succeeded.
										postList.remove(selectedIndex);
										updateUIPost();
									}
								});
							}
						});

				alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Report",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();

								// send report

								ParseObject obj = postList
										.get(selectedIndex);

								// The report mail goes to three fixed addresses and carries the
								// post's description as its body.
								Intent i = new Intent(Intent.ACTION_SEND);
								i.setType("message/rfc822");
								i.putExtra(
										Intent.EXTRA_EMAIL,
										new String[] {
												"support@mail.example",
												"moderator@reports.example",
												"moderator@mail.example" });
								i.putExtra(Intent.EXTRA_SUBJECT,
										"report the post");
								i.putExtra(Intent.EXTRA_TEXT,
										obj.getString("description"));

								try {
									startActivity(Intent.createChooser(i,
											"Send mail..."));
								} catch (ActivityNotFoundException ex) {
									Toast.makeText(UserProfileActivity.this,
											"There are no email clients installed.",
											Toast.LENGTH_SHORT).show();
								}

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
	}

	/**
	 * Shows the selected post's description in a plain alert; a null description shows nothing,
	 * because needShowAlert ignores null.
	 */
	public void onClickStory(View v) {
		if (selectedIndex != -1) {
			needShowAlert(postList.get(selectedIndex).getString("description"));
		}
	}

	/**
	 * Opens comments for the selected post under the same rules as onClickLike, applied to the
	 * poster's comment_privacy instead.
	 */
	public void onClickComment(View v) {
		if (selectedIndex != -1) {
			ParseObject obj = postList.get(selectedIndex);

			// check the policy

			ParseUser poster = (ParseUser) obj.getParseObject("user");

			int commentPrivacy = poster.getInt("comment_privacy");

			// check the privacy
			if (commentPrivacy == 3) { // no one
				if (!poster.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId()))
					return;
			} else if (commentPrivacy == 1 || commentPrivacy == 0) { // public/following
				List<String> myFollowingList = DataManager.currentuser
						.getList("following");

				if ((myFollowingList == null
						|| !myFollowingList.contains(poster.getObjectId()))
						&& !poster.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId()))
					return;
			}

			// comment

			DataManager.selectedCommentIndex = selectedIndex;
			// CommentActivity reads the post and its index from DataManager; request code 10 makes
			// onActivityResult copy the returned object back.
			DataManager.selectedCommentObject = postList
					.get(selectedIndex);
			Intent newIntent = new Intent(UserProfileActivity.this,
					CommentActivity.class);

			startActivityForResult(newIntent, 10);
		}
	}

	/**
	 * Scales by the horizontal physical dpi over the 160 dpi baseline and rounds, so 40 dp on a
	 * 320 xdpi screen gives 80 px.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int px = Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	/**
	 * Shows text in a dismissible alert and ignores null.
	 */
	public void needShowAlert(String text) {
		if (text != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pro X");
			builder.setMessage(text);
			builder.setPositiveButton("Ok", null);
			AlertDialog alert = builder.show();
			
			alert.setCanceledOnTouchOutside(true); 
		}
	}

	/**
	 * Request 11 with RESULT_OK swaps in the edited post. Request 10 swaps in the commented post
	 * whatever the result and refreshes the comment count, which is blank when there are none. The
	 * grid is not rebuilt here.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
			postList.remove(DataManager.selectedpostIndex);
			postList.add(DataManager.selectedpostIndex,
					DataManager.selectedPostObject);
		} else if (requestCode == 10) {
			postList.remove(DataManager.selectedCommentIndex);
			postList.add(DataManager.selectedCommentIndex,
					DataManager.selectedCommentObject);
			
		    List<HashMap<String, String>> comment = DataManager.selectedCommentObject.getList("comments");
		    if (comment != null && comment.size() > 0)
		    	commentNumberTextView.setText(""+comment.size());
		    else
		    	commentNumberTextView.setText("");
		}
	}

	/**
	 * Opens UserHistoryActivity with no extras.
	 */
	public void onClickHistory(View v) {
		Intent i = new Intent(this, UserHistoryActivity.class);
		startActivity(i);
	}

	/**
	 * Collects a short message in a dialog. On save, non-empty text is stored as an Alert of type
	 * alertmessage, with "name:text" as its description, and pushed to the owner. The dialog
	 * closes first, and empty text sends nothing.
	 */
	public void onClickChat(View v) {

		final Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.product_comment_dialog);
		dialog.setTitle("Add Alert Message");

		final EditText editTextComment = (EditText) dialog
				.findViewById(R.id.editTextComment);
		Button buttonSaveComment = (Button) dialog
				.findViewById(R.id.buttonSaveComment);
		Button buttonCancelComment = (Button) dialog
				.findViewById(R.id.buttonCancelComment);

		buttonSaveComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {   
				dialog.dismiss();
				if (editTextComment.getText().toString().length() > 0) {
					ParseObject alertObj = new ParseObject("Alert");
					alertObj.put("receiverId", DataManager.selectedUser.getObjectId());
					alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
					alertObj.put("type", "alertmessage");
					alertObj.put("description", DataManager.currentuser.getString("name") + ":" + editTextComment.getText().toString());
					alertObj.saveInBackground();
					
					sendPushNotification(DataManager.currentuser.getString("name") + ":" + editTextComment.getText().toString(), DataManager.selectedUser);
				}
			}
		});
		buttonCancelComment.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}
}
