/*
 * Drives the home screen. On create, it saves and deletes a throwaway Parse object to read the
 * server clock, then loads two grids of post thumbnails one after the other. The friend grid pages
 * through every Post row. The popular grid chains a Post_User query for posts targeted at the
 * current user with a Post query for followed users, appending both to one list before
 * updateUIPost rebuilds the grid. Tapping a thumbnail passes the list and the chosen post through
 * DataManager and opens HistoryItemActivity. A single-post viewer, indexed by selectedIndex into
 * postList and stepped by swipes on the large image, handles like, comment, play and delete
 * actions that write back to Parse and send pushes.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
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

public class HomeActivity extends Activity {

	LinearLayout postLayout;
	LinearLayout postLayoutForFriend;
	LinearLayout postLayoutForPopular;
	LinearLayout linearLayoutToolbarLeft;
	LinearLayout linearLayoutToolbarRight;
	ImageView thumbnailImageView;
	/**
	 * thumbnailOptions falls back to the default desktop drawable for the large image, and
	 * postoptions falls back to the mask drawable for grid thumbnails; both cache in memory and on
	 * disk.
	 */
	DisplayImageOptions thumbnailOptions, postoptions;
	TextView likeNumberTextView, commentNumberTextView, posternameTextView;
	HorizontalScrollView postHorizontalScrollView;
	Button loadMoreButton, loadMoreButtonForFriend, loadMoreButtonForPopular,
			likeButton, playButton, commentButton, blockOrDeleteButton;
	ImageButton toolBarButton;
	ImageView imgCamera, imgChat, imgSearch;
	ProgressHUD mProgressHUD;
	/**
	 * Index into items, kept in the "user" preferences under "filter" and read back in onCreate
	 * with 0 as the default.
	 */
	int filterIndex;
	/**
	 * postList backs the single-post viewer through selectedIndex; the other two back the friend
	 * and popular grids, where each thumbnail's tag is its index in the matching list.
	 */
	ArrayList<ParseObject> postList, postListForFriend, postListForPopular;
	LinearLayout toolBarLayout;
	/**
	 * Starts false, so the first tap on the toolbar button expands the toolbar.
	 */
	boolean showToolBarFlag;
	MediaPlayer mediaPlayer;
	GestureDetector gDetector;
	Button btnExit, btnSetting;

	LinearLayout containerForFPView;
	/**
	 * Entries are changed in place: onClickFilter appends a check mark to the chosen label and
	 * strips it when another is picked, so the marks persist between dialog openings.
	 */
	CharSequence[] items = { "All          ", "Today       ", "Yesterday ", "This week ", "This month" };
	/**
	 * A value of -1 means no post is selected; every viewer action checks selectedIndex against -1
	 * before indexing postList.
	 */
	int selectedIndex, selectedIndexForFriend, selectedIndexForPopular;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);

		linearLayoutToolbarLeft = (LinearLayout) findViewById(R.id.linearLayoutToolbarLeft);
		linearLayoutToolbarRight = (LinearLayout) findViewById(R.id.linearLayoutToolbarRight);

		btnExit = (Button) findViewById(R.id.btnExit);
		btnExit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {

				// Closing the viewer on a Post_User whose play button is hidden (the fling handler
				// hides it for posttype 1) deletes that post from the server; in every other case
				// it just restores the background.
				if (selectedIndex != -1) {

					ParseObject obj = postList.get(selectedIndex);
					if (obj.getClassName().equals("Post_User") && playButton.getVisibility() == View.GONE) {
						// The grid child is removed at the same index as postList before the
						// delete returns, so this relies on postLayout children lining up with
						// postList positions.
						postLayout.removeViewAt(selectedIndex);
						mProgressHUD = ProgressHUD.show(HomeActivity.this, "Deleting ...", true, false, null);
						obj.deleteInBackground(new DeleteCallback() {

							@Override
							public void done(ParseException e) {
								mProgressHUD.dismiss();
								if (e == null) {
									// After a successful delete the large image goes back to the
									// user's desktop photo, or the default drawable when there is
									// none; RestoreBackground then hides the viewer and reloads.
									ParseFile desktopImageFile = DataManager.currentuser.getParseFile("desktop_photo");
									if (desktopImageFile != null) {
										ImageLoader.getInstance().displayImage(desktopImageFile.getUrl(),
												thumbnailImageView, thumbnailOptions);
									} else {
										thumbnailImageView.setImageResource(R.drawable.defalult_desktop);
									}
									playButton.setVisibility(View.GONE);
									btnExit.setVisibility(View.GONE);
									RestoreBackground();
								}
							}
						});
						return;
					}
				}
				RestoreBackground();
			}
		});
		btnSetting = (Button) findViewById(R.id.SettingButton);

		imgCamera = (ImageView) findViewById(R.id.imgCamera);
		imgCamera.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Switches the tab host held by DataManager.tabBarActivity to tab 2; chat and
				// search below select tabs 1 and 4 the same way.
				DataManager.tabBarActivity.getTabHost().setCurrentTab(2);
			}
		});

		imgChat = (ImageView) findViewById(R.id.imgChat);
		imgChat.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DataManager.tabBarActivity.getTabHost().setCurrentTab(1);

			}
		});

		imgSearch = (ImageView) findViewById(R.id.imgSearch);
		imgSearch.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DataManager.tabBarActivity.getTabHost().setCurrentTab(4);
			}
		});

		postoptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.mask)
				.showImageForEmptyUri(R.drawable.mask).showImageOnFail(R.drawable.mask).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true).build();

		toolBarButton = (ImageButton) findViewById(R.id.ToolBarButton);
		toolBarLayout = (LinearLayout) findViewById(R.id.ToolBarLayout);
		postHorizontalScrollView = (HorizontalScrollView) findViewById(R.id.PostScrollView);

		thumbnailOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.defalult_desktop)
				.showImageForEmptyUri(R.drawable.defalult_desktop).showImageOnFail(R.drawable.defalult_desktop)
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true).build();

		// The stored filter choice survives restarts because onClickFilter commits it to the same
		// preferences file.
		SharedPreferences setting = getSharedPreferences("user", MODE_PRIVATE);
		filterIndex = setting.getInt("filter", 0);

		// Nothing is open in the viewer at start, so the like, comment, story and play handlers do
		// nothing until selectedIndex is set.
		selectedIndex = -1;

		posternameTextView = (TextView) findViewById(R.id.PosterNameTextView);
		posternameTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (selectedIndex != -1) {
					// The poster comes from the post's "user" pointer and is handed over through
					// DataManager.selectedUser before UserProfileActivity starts.
					DataManager.selectedUser = (ParseUser) postList.get(selectedIndex).getParseObject("user");
					Intent newIntent = new Intent(HomeActivity.this, UserProfileActivity.class);
					startActivity(newIntent);
				}
			}
		});
		thumbnailImageView = (ImageView) findViewById(R.id.ThumbImageView);
		gDetector = new GestureDetector(this, gestureListener);
		// Touches on the large image go to gDetector so that horizontal flings step through
		// postList; onDown returns true so the detector keeps receiving the rest of each gesture.
		thumbnailImageView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gDetector.onTouchEvent(event);
			}
		});

		// The large image shows the user's desktop photo until a post is opened in the viewer.
		ParseFile desktopImageFile = DataManager.currentuser.getParseFile("desktop_photo");
		if (desktopImageFile != null) {
			ImageLoader.getInstance().displayImage(desktopImageFile.getUrl(), thumbnailImageView, thumbnailOptions);
		} else {
			thumbnailImageView.setImageResource(R.drawable.defalult_desktop);
		}
		likeNumberTextView = (TextView) findViewById(R.id.LikeNumbersTextView);
		commentNumberTextView = (TextView) findViewById(R.id.CommentNumbersTextView);
		playButton = (Button) findViewById(R.id.PlayButton);
		likeButton = (Button) findViewById(R.id.LikeButton);
		commentButton = (Button) findViewById(R.id.CommentButton);
		blockOrDeleteButton = (Button) findViewById(R.id.BlockOrDeleteButton);

		// The lists must exist before getServerTime, because its callbacks append to them and
		// redraw from them.
		postList = new ArrayList<ParseObject>();
		postListForFriend = new ArrayList<ParseObject>();
		postListForPopular = new ArrayList<ParseObject>();
		postLayout = (LinearLayout) findViewById(R.id.PostLayout);
		postLayoutForFriend = (LinearLayout) findViewById(R.id.PostLayoutForFriend);
		postLayoutForPopular = (LinearLayout) findViewById(R.id.PostLayoutForPopular);
		loadMoreButton = (Button) findViewById(R.id.LoadMoreButton);
		loadMoreButtonForFriend = (Button) findViewById(R.id.friendsLoadMorebtnId);
		loadMoreButtonForPopular = (Button) findViewById(R.id.popularLoadMorebtnId);

		// Passing false starts from the first page: both loaders clear their lists before
		// querying.
		getServerTime(false);

		// Publishes this instance through DataManager.homeActivity.
		DataManager.homeActivity = HomeActivity.this;

		ShowHideTool(true);
	}

	/**
	 * Closes the single-post viewer: it resets the large image, hides the toolbar button, poster
	 * name, play and exit controls, then reloads everything through onClickRefresh, which ignores
	 * its view argument.
	 */
	public void RestoreBackground() {
		ParseFile desktopImageFile = DataManager.currentuser.getParseFile("desktop_photo");
		if (desktopImageFile != null) {
			ImageLoader.getInstance().displayImage(desktopImageFile.getUrl(), thumbnailImageView, thumbnailOptions);
		} else {
			thumbnailImageView.setImageResource(R.drawable.defalult_desktop);
		}
		toolBarButton.setVisibility(View.GONE);
		posternameTextView.setVisibility(View.GONE);
		playButton.setVisibility(View.GONE);
		btnExit.setVisibility(View.GONE);
		onClickRefresh(null);
	}

	/**
	 * Appends the next page to each grid. The popular page is requested only after the friend page
	 * returns, because getUserPostResult dismisses the shared mProgressHUD before calling
	 * onResponse and getPostUser then shows a new one.
	 */
	public void onClickLoadMore(View v) {
		getUserPostResult(true, new CallbackForLoading() {

			@Override
			public void onResponse() {
				getPostUser(true, new CallbackForLoading() {

					@Override
					public void onResponse() {

					}

					@Override
					public void onError() {

					}
				});

			}

			@Override
			public void onError() {

			}
		});
	}

	public void onClickInvite(View v) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Please use this good social app :) App link:... ");
		// The second putExtra reads back the first text and appends the store listing address,
		// replacing the extra with the joined string.
		sendIntent.putExtra(Intent.EXTRA_TEXT, sendIntent.getStringExtra(Intent.EXTRA_TEXT) + "https://play.google.com/store/apps/details?id=com.cylero.proxsocial");
		startActivity(Intent.createChooser(sendIntent, "send to"));
	}

	public void onAlertSay(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("My Drive");
		builder.setMessage("Under Construction");
		builder.setPositiveButton("Ok", null);
		// Tapping outside the dialog also dismisses it.
		AlertDialog dlg = builder.show();
		dlg.setCanceledOnTouchOutside(true);
	}

	public void onGroupChat(View v) {
		Intent intent = new Intent(HomeActivity.this, GroupChatCountryActivity.class);
		startActivity(intent);

	}

	public void onClickSettings(View v) {

		Intent i = new Intent(HomeActivity.this, SettingsActivity.class);
		// Request code 7 matches none of the branches in onActivityResult.
		startActivityForResult(i, 7);

	}

	public void onAppFolder(View v) {
		// The flag is set before AppActivity starts.
		DataManager.bCurrentUserProfile = true;
		Intent i = new Intent(HomeActivity.this, AppActivity.class);
		startActivity(i);

	}

	public void ShowHideTool(boolean bShow) {
		if (bShow) {
			linearLayoutToolbarLeft.setVisibility(View.VISIBLE);
			linearLayoutToolbarRight.setVisibility(View.VISIBLE);
		} else {
			linearLayoutToolbarLeft.setVisibility(View.GONE);
			linearLayoutToolbarRight.setVisibility(View.GONE);
		}
	}

	// Saves a temporary object to read the server's current time, then loads the posts
	void getServerTime(final boolean bRes) {
		// The HUD stays up until the save returns, either way.
		mProgressHUD = ProgressHUD.show(HomeActivity.this, "", true, false, null);
		final ParseObject obj = new ParseObject("temp");
		obj.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException e) {
				if (e == null) {
					// The saved row's updatedAt is the server's clock at save time; the fling
					// handler measures post age against DataManager.serverTime.
					DataManager.serverTime = obj.getUpdatedAt();
					mProgressHUD.dismiss();
					// Deleted without waiting, because only the timestamp is needed and it is
					// already copied.
					obj.deleteInBackground();
					// bUserPost makes getPostResult load the friend grid first; its onResponse
					// flips the flag and loads the popular grid, so the two loads never run at
					// once. Every caller in this class passes false.
					bUserPost = true;

					getPostResult(bRes, new CallbackForLoading() {

						@Override
						public void onResponse() {
							bUserPost = false;
							getPostResult(bRes, new CallbackForLoading() {

								@Override
								public void onResponse() {

								}

								@Override
								public void onError() {

								}
							});

						}

						@Override
						public void onError() {

						}
					});
				} else {
					mProgressHUD.dismiss();
					// On failure no feed loads and the error text is shown; needShowAlert skips a
					// null message.
					needShowAlert(e.getLocalizedMessage());
				}

			}
		});
	}

	public void onClickRefresh(View v) {
		// Only the viewer list is cleared here; the grid loaders clear their own lists when called
		// with false.
		postList.clear();
		getServerTime(false);
		ShowHideTool(true);
	}

	public void onClickUserPost(View v) {
		// Loads only the friend grid by fixing bUserPost before routing; onClickFollowerPost does
		// the same for the popular grid.
		bUserPost = true;
		postList.clear();
		getPostResult(false, new CallbackForLoading() {

			@Override
			public void onResponse() {

			}

			@Override
			public void onError() {
			}
		});
		ShowHideTool(true);
	}

	public void onClickFollowerPost(View v) {
		bUserPost = false;
		postList.clear();
		getPostResult(false, new CallbackForLoading() {

			@Override
			public void onResponse() {

			}

			@Override
			public void onError() {
			}
		});
		ShowHideTool(true);
	}

	public void showAlertVideo() throws ParseException {
		// The alert's video becomes the selected post before HistoryItemActivity opens.
		DataManager.selectedPostObject = DataManager.alertVideoObject;
		Intent intent = new Intent(HomeActivity.this, HistoryItemActivity.class);
		startActivity(intent);

	}

	/**
	 * Shared switch read by getPostResult. getServerTime and the two feed buttons set it, so each
	 * call follows whichever value was written last.
	 */
	boolean bUserPost = true;

	/**
	 * Routes to one of the two loaders and forwards only onResponse. The shown loaders always call
	 * onResponse, even when their query failed, so onError is never reached.
	 */
	public void getPostResult(final boolean flag, final CallbackForLoading completionHandler) {
		if (bUserPost) {
			getUserPostResult(flag, new CallbackForLoading() {

				@Override
				public void onResponse() {
					completionHandler.onResponse();
				}

				@Override
				public void onError() {

				}
			});
		} else {
			getPostUser(flag, new CallbackForLoading() {

				@Override
				public void onResponse() {
					completionHandler.onResponse();
				}

				@Override
				public void onError() {

				}
			});
		}
	}

	/**
	 * First half of the popular feed: Post_User rows whose targetuser matches the current user
	 * (the inner user query holds that one objectId), newest first, 20 per page. It always
	 * continues into getFollowerPost, which appends the second half, redraws and dismisses the
	 * HUD.
	 */
	public void getPostUser(final boolean flag, final CallbackForLoading completionHandler) {

		mProgressHUD = ProgressHUD.show(HomeActivity.this, "Loading Posts", true, false, null);

		ArrayList<String> contactsArray = new ArrayList<String>();

		contactsArray.add(DataManager.currentuser.getObjectId());

		ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();

		innerQuery.whereContainedIn("objectId", contactsArray);
		ParseQuery<ParseObject> postQuery = ParseQuery.getQuery("Post_User");
		postQuery.whereMatchesQuery("targetuser", innerQuery);
		postQuery.include("user");

		if (flag) {
			// The popular list mixes two classes, so each query skips only its own class. Example:
			// holding 20 Post_User and 13 Post rows, this skips 20 and getFollowerPost skips 13.
			postQuery.setSkip(loadedCount(postListForPopular, "Post_User"));
			postQuery.setLimit(20);
		} else {
			// Cleared only here and not in getFollowerPost, because the Post rows are appended
			// after these.
			postListForPopular.clear();
			postQuery.setLimit(20);
		}
		postQuery.orderByDescending("createdAt");

		postQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
					postListForPopular.addAll(objects);
				}

				// Called even when the query failed, so the chain still redraws, dismisses the HUD
				// and reports back.
				getFollowerPost(flag, completionHandler);
			}
		});
	}

	// The popular list holds Post_User and Post pages: each class's next page starts after its own posts.
	int loadedCount(ArrayList<ParseObject> list, String className) {
		// An empty list gives 0, so the next page starts at the newest row.
		int count = 0;
		for (ParseObject post : list) {
			if (post.getClassName().equals(className))
				count++;
		}
		return count;
	}

	/**
	 * Second half of the popular feed: Post rows whose author is in the current user's "following"
	 * list or is the user. A missing following list leaves only the user's own posts.
	 */
	public void getFollowerPost(final boolean flag, final CallbackForLoading completionHandler) {
		ArrayList<String> contactsArray = new ArrayList<String>();
		List<String> followerList = DataManager.currentuser.getList("following");
		if (followerList != null) {
			contactsArray.addAll(followerList);
		}
		// The user's own id is always included, so the inner query is never empty.
		contactsArray.add(DataManager.currentuser.getObjectId());
		ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
		innerQuery.whereContainedIn("objectId", contactsArray);

		ParseQuery<ParseObject> postQuery = ParseQuery.getQuery("Post");
		postQuery.whereMatchesQuery("user", innerQuery);
		postQuery.include("user");
		if (flag) {
			postQuery.setSkip(loadedCount(postListForPopular, "Post"));
			postQuery.setLimit(20);

		} else {
			postQuery.setLimit(20);
		}
		postQuery.orderByDescending("createdAt");
		postQuery.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				if (e == null) {
				postListForPopular.addAll(objects);
				}
				// The whole grid is rebuilt from the list even after a failed query, so previously
				// loaded posts stay on screen.
				updateUIPost(postLayoutForPopular, postListForPopular, loadMoreButtonForPopular);

				// Dismisses the HUD that getPostUser showed; mProgressHUD always holds the most
				// recently shown one.
				mProgressHUD.dismiss();
				completionHandler.onResponse();
			}
		});
	}

	/**
	 * Friend grid: every Post row with no author filter, newest first, 20 per page. The list holds
	 * only this class, so its size is the skip; with 40 held, the next page returns rows 41 to 60.
	 */
	public void getUserPostResult(final boolean flag, final CallbackForLoading completionHandler) {
		mProgressHUD = ProgressHUD.show(HomeActivity.this, "Loading Posts", true, false, null);
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
		query.include("user");
		if (flag) {
			query.setSkip(postListForFriend.size());
			query.setLimit(20);
		} else {
			postListForFriend.clear();
			query.setLimit(20);
		}

		query.orderByDescending("createdAt");
		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> arg0, ParseException e) {
				if (e == null) {
				postListForFriend.addAll(arg0);
				}
				// Redrawn even on failure; the callback then continues the caller's chain.
				updateUIPost(postLayoutForFriend, postListForFriend, loadMoreButtonForFriend);
				mProgressHUD.dismiss();
				completionHandler.onResponse();
			}
		});
	}

	public void DeleteAllUserPosts(boolean bRes) {
	}

	/**
	 * Paging callback for the Post pass. Each page is appended to allPosts, and a full page of
	 * 1000 means more may remain, so the same query is re-issued with skip advanced and a fresh
	 * callback. Pages of 1000, 1000 and 350 take three queries. A short page or an error ends the
	 * pass in AddUserList.
	 */
	FindCallback<ParseObject> getAllObjects() {
		return new FindCallback<ParseObject>() {

			@Override
			public void done(List list, ParseException e) {
				if (e == null) {
					allPosts.addAll(list);
					final int limit1 = 1000;
					if (list.size() == limit1) {
						// skip is a shared field; getAllUserPostsForResave resets it to 0 before
						// the Post_User pass starts.
						skip += limit1;
						ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
						query.setSkip(skip);
						query.setLimit(limit1);
						// Follow-up pages also require a "name" field and set no order, unlike the
						// first query in getAllPostsForResave.
						query.whereExists("name");
						query.findInBackground(getAllObjects());
					} else {
						AddUserList();
					}
				} else {
					AddUserList();
				}
			}
		};
	}

	/**
	 * The same paging loop over Post_User. It ends in AddUserList1, which only dismisses the HUD.
	 */
	FindCallback<ParseObject> getAllObjects1() {
		return new FindCallback<ParseObject>() {

			@Override
			public void done(List list, ParseException e) {
				if (e == null) {
					allPosts.addAll(list);
					final int limit1 = 1000;
					if (list.size() == limit1) {
						skip += limit1;
						ParseQuery<ParseObject> query = ParseQuery.getQuery("Post_User");
						query.setSkip(skip);
						query.setLimit(limit1);
						query.whereExists("name");
						query.findInBackground(getAllObjects1());
					} else {
						AddUserList1();
					}
				} else {
					AddUserList1();
				}
			}
		};
	}

	/**
	 * Links the two passes: once Post paging ends, the Post_User pass starts. allPosts is not
	 * cleared in between, so it ends up holding both classes.
	 */
	void AddUserList() {
		getAllUserPostsForResave();
	}

	void AddUserList1() {
		// Dismisses whichever HUD was shown last, but only if it is still on screen.
		if (mProgressHUD.isShowing()) {
			mProgressHUD.dismiss();
		}
	}

	// for 1000 Posts Resave
	final int limit = 1000;
	/**
	 * Shared page offset used by both passes.
	 */
	int skip = 0;
	/**
	 * Accumulates rows across both passes; only getAllPostsForResave clears it.
	 */
	List<ParseObject> allPosts = new ArrayList<ParseObject>();

	/**
	 * Entry point of the resave chain: Post pages, then AddUserList, then Post_User pages, then
	 * AddUserList1.
	 */
	public void getAllPostsForResave() {
		allPosts.clear();
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
		query.orderByDescending("updatedAt");
		query.setLimit(limit);
		skip = 0;
		query.findInBackground(getAllObjects());
	}

	public void getAllUserPostsForResave() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Post_User");
		query.orderByDescending("updatedAt");
		query.setLimit(limit);
		skip = 0;
		query.findInBackground(getAllObjects1());
	}

	public void onClickFilter(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Filter!");
		// The endsWith check stops the mark being appended twice when the dialog is reopened
		// without a pick.
		if (filterIndex != -1 && !items[filterIndex].toString().endsWith("√")) {
			items[filterIndex] = items[filterIndex] + "          √";
		}
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The mark is stripped from the old choice before filterIndex moves, so only one
				// label carries it.
				items[filterIndex] = items[filterIndex].toString().replace("          √", "");
				filterIndex = item;
				SharedPreferences setting = getSharedPreferences("user", MODE_PRIVATE);
				SharedPreferences.Editor editor = setting.edit();
				editor.putInt("filter", item);
				// commit writes synchronously, so the new choice is stored before the reload
				// starts.
				editor.commit();
				getServerTime(false);
			}
		});
		builder.show();
	}

	/**
	 * Rebuilds a grid from scratch. Each kept post becomes an ImageView tagged with its index in
	 * the list, not its position among views. If post 3 is hidden, the tags run 0, 1, 2, 4, so
	 * clicks still index the right list entry.
	 */
	public void updateUIPost(LinearLayout postLayout, ArrayList<ParseObject> postList, Button loadMoreButton) {
		postLayout.removeAllViews();
		for (int i = 0; i < postList.size(); i++) {
			ParseObject post = postList.get(i);
			// A post is skipped if its own block_string or its author's contains the current
			// user's id, or if the current user's block_string contains the author's id; all three
			// are substring checks.
			String blockStr = post.getString("block_string");
			if (blockStr != null && blockStr.contains(DataManager.currentuser.getObjectId())) {
				continue;
			}

			ParseUser user = (ParseUser) post.getParseObject("user");
			String friendBlockStr = user.getString("block_string");
			if (friendBlockStr != null && friendBlockStr.contains(DataManager.currentuser.getObjectId())) {
				continue;
			}
			String blockStr1 = DataManager.currentuser.getString("block_string");
			if (blockStr1 != null && blockStr1.contains(user.getObjectId())) {
				continue;
			}

			ImageView newImageView = new ImageView(this);
			newImageView.setTag("" + i);
			newImageView.setScaleType(ScaleType.FIT_XY);
			// The click handler is chosen by which layout object was passed in.
			if(postLayout == postLayoutForFriend){
			newImageView.setOnClickListener(postClickListnerForFriend);
		}else{
			newImageView.setOnClickListener(postClickListnerForPopular);
		}
			ParseFile parsefile = post.getParseFile("thumb");
			ImageLoader.getInstance().displayImage(parsefile.getUrl(), newImageView, postoptions);
			containerForFPView = (LinearLayout) findViewById(R.id.containerForFPView);
			// Container size is read on every pass, so the cells follow the container's current
			// size.
			int heightForIV = containerForFPView.getHeight();
			int widthForIV = containerForFPView.getWidth();
			// two-column grid filling the container
			LayoutParams lp = new LayoutParams((widthForIV - dpToPx(4)) / 2, (heightForIV - dpToPx(2)) / 2);

			lp.leftMargin = dpToPx(1);
			lp.rightMargin = dpToPx(1);
			lp.topMargin = dpToPx(1);
			lp.bottomMargin = dpToPx(1);
			postLayout.addView(newImageView, lp);
		}

		// Counts fetched rows, hidden ones included. A popular list can reach 40 on its first
		// load, since it holds two pages of 20.
		if (postList.size() >= 20)
			loadMoreButton.setVisibility(View.VISIBLE);
		else
			loadMoreButton.setVisibility(View.INVISIBLE);
		// Both selections are reset after a rebuild, since the old indexes may no longer match the
		// tags.
		selectedIndexForFriend = -1;
		selectedIndexForPopular = -1;
	}

	/**
	 * Toggles the toolbar between full height (90dp on tablets, 45dp otherwise) at full opacity,
	 * and 1dp fully transparent. The arrow icon flips to match.
	 */
	public void onClickShowToolBar(View v) {
		showToolBarFlag = !showToolBarFlag;
		if (showToolBarFlag) {

			LayoutParams params = (LayoutParams) toolBarLayout.getLayoutParams();
			if (DataManager.isTablet) {
				params.height = dpToPx(90);
			} else
				params.height = dpToPx(45);
			toolBarLayout.setLayoutParams(params);
			toolBarLayout.setAlpha(1);
			toolBarButton.setBackgroundResource(R.drawable.down);
		} else {
			LayoutParams params = (LayoutParams) toolBarLayout.getLayoutParams();
			params.height = dpToPx(1);
			toolBarLayout.setLayoutParams(params);
			toolBarLayout.setAlpha(0);
			toolBarButton.setBackgroundResource(R.drawable.up);
		}
	}

	public void onClickLike(View v) {
		if (selectedIndex != -1) {
			ParseObject obj = postList.get(selectedIndex);
			ParseUser user = (ParseUser) obj.getParseObject("user");
			int likePrivacy = user.getInt("like_privacy");
			// like_privacy 3 lets only the poster like the post, 1 or 0 requires following the
			// poster or being the poster, and any other value lets anyone like it.
			if (likePrivacy == 3) {
				if (!user.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId())) {
					return;
				}
			} else if (likePrivacy == 1 || likePrivacy == 0) {
				List<String> followingList = DataManager.currentuser.getList("following");
				if ((followingList == null || !followingList.contains(user.getObjectId()))
						&& !user.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId()))
					return;
			}
			List<String> likeList = obj.getList("likes");
			// Already liked means this tap unlikes. The list returned by getList is edited
			// directly and put back.
			if (likeList != null && likeList.contains(DataManager.currentuser.getObjectId())) {
				v.setBackgroundResource(R.drawable.like);
				likeList.remove(DataManager.currentuser.getObjectId());
				if (likeList.size() > 0) {
					likeNumberTextView.setText(" " + likeList.size());
				} else
					likeNumberTextView.setText("");
				obj.put("likes", likeList);
				obj.saveInBackground();
				// Removing and re-adding at the same index keeps postList's order while storing
				// the updated object.
				postList.remove(selectedIndex);
				postList.add(selectedIndex, obj);

				// Each like or unlike also saves an Alert row for the poster and sends them a
				// push.
				ParseObject alertObj = new ParseObject("Alert");
				alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
				alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
				alertObj.put("type", "unlike");
				alertObj.put("description", obj.getString("description"));
				alertObj.put("video", obj);
				alertObj.saveInBackground();
				sendPushNotification(DataManager.currentuser.getString("name") + " unliked your video("
						+ obj.getString("description") + ")", obj.getParseUser("user"));
			} else {
				// A fresh list is built so that a post with no likes yet (null list) can still be
				// liked.
				ArrayList<String> newLikeList = new ArrayList<String>();
				if (likeList != null)
					newLikeList.addAll(likeList);
				v.setBackgroundResource(R.drawable.like_on);
				newLikeList.add(DataManager.currentuser.getObjectId());
				obj.put("likes", newLikeList);
				obj.saveInBackground();
				postList.remove(selectedIndex);
				postList.add(selectedIndex, obj);
				if (newLikeList.size() > 0) {
					likeNumberTextView.setText(" " + newLikeList.size());
				} else
					likeNumberTextView.setText("");

				// play likevoice
				boolean likevoicePrivacyFlag = DataManager.currentuser.getBoolean("likevoice_privacy");

				ParseFile audioFile = obj.getParseFile("audio");
				// The post's audio plays only if it has an audio file and the current user's
				// likevoice_privacy is true.
				if (audioFile != null && likevoicePrivacyFlag) {
					mProgressHUD = ProgressHUD.show(HomeActivity.this, "Loading...", true, false, null);
					try {

						// Asynchronous playback: prepareAsync leads to onPrepared, which starts
						// playback; onCompletion dismisses the HUD and releases the player.
						// Because onError returns false, Android also calls onCompletion after an
						// error.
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

					} catch (Exception e) {
						// Reached if setDataSource or prepareAsync throws. The player is released
						// and the user is told the audio could not load.
						mediaPlayer.release();
						mProgressHUD.dismiss();
						needShowAlert("Audio File Connection Error!!!");
					}
				}

				ParseObject alertObj = new ParseObject("Alert");
				alertObj.put("receiverId", obj.getParseUser("user").getObjectId());
				alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
				alertObj.put("type", "like");
				alertObj.put("description", obj.getString("description"));
				alertObj.put("video", obj);
				alertObj.saveInBackground();

				sendPushNotification(DataManager.currentuser.getString("name") + " liked your video("
						+ obj.getString("description") + ")", obj.getParseUser("user"));
			}
		}
	}

	public void onClickBlockOrDelete(View v) {

	}

	public void onClickStory(View v) {
		if (selectedIndex != -1) {
			// needShowAlert does nothing for a post without a description.
			needShowAlert(postList.get(selectedIndex).getString("description"));
		}
	}

	public void onClickPlayVideo(View v) {
		if (selectedIndex != -1) {
			ParseFile videoFile = postList.get(selectedIndex).getParseFile("video");
			// The video URL is handed over through DataManager.videoUrl. Request code 3 brings the
			// result back to onActivityResult, where RESULT_OK deletes an open Post_User.
			DataManager.videoUrl = videoFile.getUrl();
			Intent intent = new Intent(HomeActivity.this, VideoPlayerActivity.class);
			startActivityForResult(intent, 3);
		}
	}

	public void onClickComment(View v) {
		if (selectedIndex != -1) {
			ParseUser user = (ParseUser) postList.get(selectedIndex).getParseObject("user");
			int commentPrivacy = user.getInt("comment_privacy");
			// Same rules as onClickLike, read from comment_privacy instead.
			if (commentPrivacy == 3) {
				if (!user.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId())) {
					return;
				}
			} else if (commentPrivacy == 1 || commentPrivacy == 0) {
				List<String> followingList = DataManager.currentuser.getList("following");
				if ((followingList == null || !followingList.contains(user.getObjectId()))
						&& !user.getObjectId().equalsIgnoreCase(DataManager.currentuser.getObjectId()))
					return;
			}
			// Index and object are stored so that onActivityResult can put the returned object
			// back at the same position.
			DataManager.selectedCommentIndex = selectedIndex;
			DataManager.selectedCommentObject = postList.get(selectedIndex);
			Intent newIntent = new Intent(HomeActivity.this, CommentActivity.class);
			startActivityForResult(newIntent, 1);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Comment results are applied whatever the result code; the count updates from the
		// returned object's "comments" list.
		if (requestCode == 1) {
			postList.remove(DataManager.selectedCommentIndex);
			postList.add(DataManager.selectedCommentIndex, DataManager.selectedCommentObject);
			List<HashMap<String, String>> commentList = DataManager.selectedCommentObject.getList("comments");
			if (commentList != null && commentList.size() > 0) {
				commentNumberTextView.setText("" + commentList.size());
			} else
				commentNumberTextView.setText("");
		} else if (requestCode == 2) {
			// Request code 2 replaces the post only on RESULT_OK, using
			// DataManager.selectedpostIndex.
			if (resultCode == RESULT_OK) {
				postList.remove(DataManager.selectedpostIndex);
				postList.add(DataManager.selectedpostIndex, DataManager.selectedPostObject);

			}
		} else if (requestCode == 3) {
			if (resultCode == RESULT_OK) {
				// RESULT_OK from the video player deletes the open post, but only if it is a
				// Post_User; the grid view is removed first, as in the exit handler.
				ParseObject obj = postList.get(selectedIndex);
				if (obj.getClassName().equals("Post_User")) {
					postLayout.removeViewAt(selectedIndex);
					mProgressHUD = ProgressHUD.show(HomeActivity.this, "Deleting ...", true, false, null);
					obj.deleteInBackground(new DeleteCallback() {

						@Override
						public void done(ParseException e) {
							mProgressHUD.dismiss();
							if (e == null) {
								ParseFile desktopImageFile = DataManager.currentuser.getParseFile("desktop_photo");
								if (desktopImageFile != null) {
									ImageLoader.getInstance().displayImage(desktopImageFile.getUrl(),
											thumbnailImageView, thumbnailOptions);
								} else {
									thumbnailImageView.setImageResource(R.drawable.defalult_desktop);
								}
								playButton.setVisibility(View.GONE);
								btnExit.setVisibility(View.GONE);
								RestoreBackground();
							}
						}
					});
				}

			}
		}
	}

	/**
	 * Completion hook for the loaders. The loaders call onResponse after redrawing and dismissing
	 * the HUD.
	 */
	public interface CallbackForLoading {
		public void onResponse();

		public void onError();
	}

	public void needShowAlert(String str) {
		// A null message shows no dialog, so callers can pass fields that may be missing.
		if (str != null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Pro X");
			builder.setMessage(str);
			builder.setPositiveButton("Ok", null);
			AlertDialog dlg = builder.show();
			dlg.setCanceledOnTouchOutside(true);
		}
	}

	public void sendPushNotification(String title, ParseUser toUser) {
		ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
		// Targets only the installations whose "user" field equals the recipient.
		pushQuery.whereEqualTo("user", toUser);

		JSONObject data = new JSONObject();

		try {
			data.put("alert", title);
			// Besides the alert text, the payload carries a badge increment, a background-update
			// flag, an action string, the recipient's id and a type value.
			data.put("badge", "Increment");
			data.put("content-available", "1");
			data.put("action", "com.melsanor.UPDATE_STATUS");
			data.put("userid", toUser.getObjectId());
			data.put("type", "2");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		ParsePush push = new ParsePush();
		push.setQuery(pushQuery);
		push.setData(data);

		// Finally, send the push notification
		push.sendInBackground();
	}

	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		// Scales by horizontal physical density over the 160 dpi baseline. Example: xdpi 320 turns
		// 4dp into 8 px.
		int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
		return px;
	}

	SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

			// Swipes act only while a post is open in the viewer. A swipe of more than 100 raw
			// pixels to the right goes back one post, and to the left goes forward one.
			if (selectedIndex != -1) {
				int fling = 100;
				if (e1.getRawX() < e2.getRawX() && e2.getRawX() - e1.getRawX() > fling) {
					--selectedIndex;
				} else if (e2.getRawX() < e1.getRawX() && e1.getRawX() - e2.getRawX() > fling) {
					++selectedIndex;
				}

				// The index is clamped to the list bounds. With 5 posts, a left swipe on index 4
				// gives 5, which is clamped back to 4.
				if (selectedIndex < 0)
					selectedIndex = 0;
				if (selectedIndex >= postList.size())
					selectedIndex = postList.size() - 1;

				ParseObject obj = postList.get(selectedIndex);
				ParseFile desktopImageFile = obj.getParseFile("thumb");

				// A post without a thumb keeps the previous image, while the text fields below
				// still update.
				if (desktopImageFile != null) {
					ImageLoader.getInstance().displayImage(desktopImageFile.getUrl(), thumbnailImageView,
							thumbnailOptions);
				}
				ParseObject user = obj.getParseObject("user");
				String posterName = user.getString("name");
				posternameTextView.setText(posterName);
				posternameTextView.setVisibility(View.VISIBLE);
				Date startDate = obj.getCreatedAt();
				Date serverTime = DataManager.serverTime;
				// Age of the post in seconds, measured against the server clock read in
				// getServerTime.
				long distance = (serverTime.getTime() - startDate.getTime()) / 1000;
				long days = distance / 3600;

				List<String> likeList = obj.getList("likes");

				if (likeList != null && likeList.contains(DataManager.currentuser.getObjectId())) {
					likeButton.setBackgroundResource(R.drawable.like_on);
				} else
					likeButton.setBackgroundResource(R.drawable.like);

				if (likeList != null && likeList.size() > 0) {
					likeNumberTextView.setText(" " + likeList.size());
				} else
					likeNumberTextView.setText("");

				List<HashMap<String, String>> commentList = obj.getList("comments");
				if (commentList != null && commentList.size() > 0) {
					commentNumberTextView.setText("" + commentList.size());
				} else
					commentNumberTextView.setText("");

				int posttype = obj.getInt("posttype");
				// posttype 1 hides the play button; the exit handler reads that state to decide on
				// deleting.
				if (posttype == 1) {
					playButton.setVisibility(View.GONE);
				} else
					playButton.setVisibility(View.VISIBLE);
				btnExit.setVisibility(View.VISIBLE);

			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return true;
		}
	};

	// For Friend's
	OnClickListener postClickListnerForFriend = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag is the list index set in updateUIPost. Clearing the popular selection keeps
			// at most one grid selected. The whole list and the chosen post are handed over
			// through DataManager.
			String tag = v.getTag().toString();
			selectedIndexForFriend = Integer.parseInt(tag);
			selectedIndexForPopular = -1;

			ParseObject obj = postListForFriend.get(selectedIndexForFriend);

			DataManager.selectedPostObject = obj;
			DataManager.objectList = postListForFriend;
			Intent intent = new Intent(HomeActivity.this, HistoryItemActivity.class);
			startActivity(intent);
		}
	};

	// Popular
	OnClickListener postClickListnerForPopular = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Mirrors the friend handler for the popular list, clearing the friend selection
			// instead.
			String tag = v.getTag().toString();
			selectedIndexForPopular = Integer.parseInt(tag);
			selectedIndexForFriend = -1;

			ParseObject obj = postListForPopular.get(selectedIndexForPopular);

			DataManager.objectList = postListForPopular;
			DataManager.selectedPostObject = obj;
			Intent intent = new Intent(HomeActivity.this, HistoryItemActivity.class);
			startActivity(intent);
		}
	};
}
