/*
 * Robolectric tests that drive the post screen, the comment, edit, video and detail screens, the
 * Alerts tab and the push receiver through their click handlers, then poll the backend with Parse
 * queries to see what was saved. The helpers save posts and alerts as the current Parse user and
 * open HistoryItemActivity by setting DataManager's statics first. Tests share state through those
 * statics and the signed-in user. `account` leaves the new user signed in, because `alert` takes
 * its sender from `ParseUser.getCurrentUser()`, so the order of `account` and `signIn` calls
 * decides who made each post or alert.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.VideoView;

import com.costum.android.widget.PullAndLoadListView;
import com.melsanor.model.DataManager;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Posts (view, like, comment, play, edit, detail), the Alerts tab and the push receiver, on the real backend. */
@Config(shadows = { TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class, TestSupport.RealTabActivity.class,
		TestSupport.RealActivityGroup.class, TestSupport.TabActivities.class })
public class PostsTest extends TestSupport {

	/** A 7x5 PNG: a thumbnail that shows is told from the 32x32 placeholder by its width. */
	static ParseFile thumb() throws Exception {
		return new ParseFile("t.png", image(7, 5, 0, "png"));
	}

	// A few raw bytes are enough for the post to carry a video file;
	// playVideoPostReturnsOkWhenFinished only compares that file's URL, never the bytes.
	static ParseFile video() {
		return new ParseFile("v.mp4", new byte[] { 0, 0, 0, 24 });
	}

	/** A post of the current user (class Post or Post_User), saved. */
	static ParseObject post(String cls, String desc, int type, Object... more) throws Exception {
		ParseObject p = new ParseObject(cls);
		p.put("user", ParseUser.getCurrentUser());
		p.put("description", desc);
		// Every post gets its own 7-pixel-wide thumb, so `waitThumb` can tell it apart from the
		// placeholder on any screen.
		p.put("thumb", thumb());
		p.put("posttype", type);
		// `more` is read as key/value pairs: ("targetuser", me) puts the field targetuser = me. An
		// odd count throws ArrayIndexOutOfBoundsException on the last key, and a non-String key
		// throws ClassCastException.
		for (int i = 0; i < more.length; i += 2)
			p.put((String) more[i], more[i + 1]);
		// The save is synchronous, so the objectId exists before callers put it into descriptions,
		// alerts or queries.
		p.save();
		return p;
	}

	// Blocks until the view holds a bitmap 7 pixels wide, which means the post's own thumb has
	// loaded. A view still showing the 32-pixel placeholder, or a non-bitmap drawable, keeps it
	// waiting.
	static void waitThumb(ImageView v) {
		waitFor(() -> v.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() == 7);
	}

	/** Opens a post as the home feed does: the post and its list through DataManager. */
	static HistoryItemActivity open(ParseObject post) {
		// Both statics must be set before `setup()`, because the activity reads them while it is
		// created. A single-entry list gives a fling nowhere to move.
		DataManager.selectedPostObject = post;
		DataManager.objectList = new java.util.ArrayList<ParseObject>(Arrays.asList(post));
		return Robolectric.buildActivity(HistoryItemActivity.class).setup().get();
	}

	// `receiverId` holds a plain id string while `sender` holds a `_User` pointer, so the sender
	// is matched through a pointer built with `createWithoutData`, as `alert()` stores it.
	static List<ParseObject> alerts(ParseUser to, ParseUser from, String type) throws Exception {
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Alert");
		q.whereEqualTo("receiverId", to.getObjectId());
		q.whereEqualTo("sender", ParseObject.createWithoutData("_User", from.getObjectId()));
		q.whereEqualTo("type", type);
		return q.find();
	}

	static boolean pushedTo(ParseUser user) {
		try {
			// Matches the literal JSON fragment "userid":"<objectId>" anywhere in the recorded
			// pushes, so it says a push went to the user, not how many or what it said.
			return pushes().contains("\"userid\":\"" + user.getObjectId() + "\"");
		} catch (Exception e) {
			// Any checked failure is rethrown unchecked, so the helper stays a plain boolean for
			// the polling lambdas.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void openPostFromHomeFeedFlingAndPosterName() throws Exception {
		ParseUser me = account("Al", "Viewer");
		ParseUser poster = account("Bea", "Poster");
		// Both posts are saved while the second account is still signed in, so it is their poster.
		// The viewer is signed in only afterwards.
		post("Post_User", "older photo", 1, "targetuser", me);
		HashMap<String, String> c = new HashMap<String, String>();
		c.put("comment", "nice");
		c.put("userID", me.getObjectId());
		post("Post_User", "newer video", 0, "targetuser", me, "likes", Arrays.asList("x1", "x2"),
				"comments", Arrays.asList(c));
		signIn(me);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		LinearLayout mine = (LinearLayout) home.findViewById(R.id.PostLayoutForPopular);
		waitFor(() -> mine.getChildCount() == 2);
		mine.getChildAt(0).performClick();
		Intent intent = shadowOf(home).getNextStartedActivity();
		assertEquals(HistoryItemActivity.class.getName(), intent.getComponent().getClassName());
		HistoryItemActivity a = Robolectric.buildActivity(HistoryItemActivity.class, intent).setup().get();
		// PostedTimeTextView carries the poster's full name, not a time.
		assertEquals("Bea Poster", text(a, R.id.PostedTimeTextView));
		// The like count is shown with a leading space (" 2"), and the field is left empty when
		// there are no likes, as the assertions after the fling show.
		assertEquals(" 2", text(a, R.id.LikeNumbersTextView));
		assertEquals("1", text(a, R.id.CommentNumbersTextView));
		assertEquals(View.VISIBLE, a.findViewById(R.id.PlayButton).getVisibility());
		waitThumb((ImageView) a.findViewById(R.id.DesktopImageView));

		// a fling to the left shows the next post of the list: the older photo
		long t = SystemClock.uptimeMillis();
		// A fling from x=400 to x=100 with velocityX -2000 is a leftward swipe. It moves
		// `selectedPost` to the next entry of the list the feed handed over, and redraws the
		// counts and the Play button for that entry.
		a.gestureListener.onFling(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 100, 0),
				MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0), -2000, 0);
		assertEquals("older photo", a.selectedPost.getString("description"));
		assertEquals("", text(a, R.id.LikeNumbersTextView));
		assertEquals("", text(a, R.id.CommentNumbersTextView));
		assertEquals(View.GONE, a.findViewById(R.id.PlayButton).getVisibility());

		a.findViewById(R.id.PostedTimeTextView).performClick();
		assertEquals(UserProfileActivity.class.getName(),
				shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// Tapping the name opens the poster's profile and leaves the poster in
		// `DataManager.selectedUser`, which UserProfileActivity reads.
		assertEquals(poster.getObjectId(), DataManager.selectedUser.getObjectId());
	}

	@Test
	public void likeThenUnlikeSavesLikesAndAlertsTheOwner() throws Exception {
		ParseUser me = account("Cal", "Liker");
		ParseUser owner = account("Dee", "Owner");
		ParseObject p = post("Post", "like me " + owner.getObjectId(), 0, "audio", new ParseFile("a.m4a", new byte[] { 1 }));
		signIn(me);
		// Registering a 100 ms duration for the audio URL lets the shadow MediaPlayer prepare and
		// finish the owner's voice note.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p.getParseFile("audio").getUrl()), new ShadowMediaPlayer.MediaInfo(100, 0));

		HistoryItemActivity a = open(p);
		View like = a.findViewById(R.id.LikeButton);
		like.performClick();
		assertEquals(" 1", text(a, R.id.LikeNumbersTextView));
		// the owner's voice plays once, and its player is released
		MediaPlayer voice = a.mediaPlayer;
		// Idling one second covers the 100 ms clip, so the completion path has run and released
		// the player, which the shadow reports as END.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState());
		// The likes list must be exactly [liker], so a duplicate id or a leftover entry fails the
		// check. Exactly one "like" alert must reach the owner.
		waitForServer(() -> Arrays.asList(me.getObjectId()).equals(fetch(p).getList("likes"))
				&& alerts(owner, me, "like").size() == 1);
		assertEquals(p.getObjectId(), alerts(owner, me, "like").get(0).getParseObject("video").getObjectId());

		// A second tap is an unlike: the field goes blank, the saved list empties, and an "unlike"
		// alert is added rather than the like alert being removed.
		like.performClick();
		assertEquals("", text(a, R.id.LikeNumbersTextView));
		waitForServer(() -> fetch(p).getList("likes").isEmpty() && alerts(owner, me, "unlike").size() == 1);
	}

	@Test
	public void commentListsEarlierCommentsAndSendsOne() throws Exception {
		ParseUser earlier = account("Eve", "Early");
		ParseUser owner = account("Fay", "Owner");
		HashMap<String, String> c = new HashMap<String, String>();
		c.put("comment", "first!");
		c.put("userID", earlier.getObjectId());
		ParseObject p = post("Post", "talk " + owner.getObjectId(), 0, "comments", Arrays.asList(c));
		// The commenter is the last account made, so it is already the current user and sends the
		// new comment without a signIn.
		ParseUser me = account("Gus", "Talker");

		HistoryItemActivity item = open(p);
		item.findViewById(R.id.CommentButton).performClick();
		// CommentButton starts CommentActivity for a result. The same intent is used below to
		// build the screen and to deliver its result back to the post.
		Intent intent = shadowOf(item).getNextStartedActivityForResult().intent;
		CommentActivity a = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		ListView list = (ListView) a.findViewById(R.id.CommentListView);
		waitFor(() -> list.getAdapter() != null);
		View row = list.getAdapter().getView(0, null, list);
		// `texts` gives each text of the row followed by a newline: name first, then the comment.
		assertEquals("Eve Early\nfirst!\n", texts(row));

		// an empty field adds nothing
		a.findViewById(R.id.SendButton).performClick();
		assertEquals(1, list.getAdapter().getCount());

		((EditText) a.findViewById(R.id.CommentEditText)).setText("well said");
		a.findViewById(R.id.SendButton).performClick();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Gus Talker\nwell said\n", texts(list.getAdapter().getView(1, null, list)));
		// The send must append to the saved list (two entries), add one "comment" alert for the
		// owner and push to the owner before the wait ends.
		waitForServer(() -> {
			List<HashMap<String, String>> saved = fetch(p).getList("comments");
			return saved.size() == 2 && alerts(owner, me, "comment").size() == 1 && pushedTo(owner);
		});
		assertEquals("well said", fetch(p).<HashMap<String, String>>getList("comments").get(1).get("comment"));

		// back on the post, its comment count follows
		a.onClickBack(null);
		// Passing CommentActivity's result code and intent back to the post screen is what updates
		// its comment count to "2".
		shadowOf(item).receiveResult(intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertEquals("2", text(item, R.id.CommentNumbersTextView));

		// a comment sent before the commenters' lookup is back is saved as well
		CommentActivity early = Robolectric.buildActivity(CommentActivity.class, intent).create().get();
		((EditText) early.findViewById(R.id.CommentEditText)).setText("quick");
		early.findViewById(R.id.SendButton).performClick();
		waitForServer(() -> fetch(p).getList("comments").size() == 3);
	}

	@Test
	public void playVideoPostReturnsOkWhenFinished() throws Exception {
		ParseUser me = account("Hal", "Player");
		ParseObject p = post("Post", "clip", 0, "video", video());
		HistoryItemActivity item = open(p);
		item.findViewById(R.id.PlayButton).performClick();
		Intent intent = shadowOf(item).getNextStartedActivity();
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(p.getParseFile("video").getUrl(), DataManager.videoUrl);

		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
		VideoView video = (VideoView) player.findViewById(R.id.videoView);
		assertEquals(p.getParseFile("video").getUrl(), shadowOf(video).getVideoURIString());
		shadowOf(video).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
	}

	@Test
	public void ownPhotoPostEditSavesDescriptionAndFilterThenDelete() throws Exception {
		ParseUser me = account("Ida", "Editor");
		ParseObject p = post("Post", "before", 1, "filter", "Public");
		// another user of the same name gets no delete or edit
		account("Ida", "Editor");
		open(p).findViewById(R.id.BlockOrDeleteButton).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		signIn(me);
		HistoryItemActivity item = open(p);
		item.findViewById(R.id.BlockOrDeleteButton).performClick();
		// The neutral button of the owner's dialog is Edit. It starts EditPostActivity for a
		// result and leaves the post screen open.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		waitFor(() -> shadowOf(item).peekNextStartedActivityForResult() != null);
		assertFalse(item.isFinishing());
		Intent intent = shadowOf(item).getNextStartedActivityForResult().intent;
		assertEquals(EditPostActivity.class.getName(), intent.getComponent().getClassName());

		EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class, intent).setup().get();
		assertEquals("before", text(edit, R.id.DescriptionEditText));
		((EditText) edit.findViewById(R.id.DescriptionEditText)).setText("after");
		// One tap on FilterButton moves Public to Follower, as the saved post shows below.
		edit.findViewById(R.id.FilterButton).performClick();
		// a voice note that fails to upload (empty) fails the repost, and the old post stays
		file("SocialShare/audio.3gp", new byte[0]);
		edit.onClickMic(null);
		voiceDialog(DialogInterface.BUTTON_POSITIVE);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		edit.onClickEdit(null);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != menu);
		settle(1000);
		assertEquals("before", fetch(p).getString("description"));
		// a new take that is cancelled is not uploaded
		file("SocialShare/audio.3gp", "cancelled".getBytes());
		edit.onClickMic(null);
		voiceDialog(DialogInterface.BUTTON_NEGATIVE);
		edit.onClickEdit(null);
		waitFor(() -> edit.isFinishing());
		// Handing RESULT_OK to the post screen ends the repost, and `DataManager.bRepost` must be
		// false afterwards.
		shadowOf(item).receiveResult(intent, Activity.RESULT_OK, null);
		assertFalse(DataManager.bRepost);
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Post");
		q.whereEqualTo("user", me);
		// The repost replaces the old post, so exactly one Post by this user remains. It carries
		// the new description and filter, and keeps posttype 1.
		waitForServer(() -> q.count() == 1);
		ParseObject saved = q.getFirst();
		assertEquals("after", saved.getString("description"));
		assertEquals("Follower", saved.getString("filter"));
		assertEquals(1, saved.getInt("posttype"));
		assertNull(saved.getParseFile("audio"));

		// Delete on the same screen removes the repost
		item.findViewById(R.id.BlockOrDeleteButton).performClick();
		// The positive button is Delete. It removes the repost itself, not the original that was
		// already replaced, and closes the screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> item.isFinishing());
		assertEquals(0, q.count());
	}

	@Test
	@Config(shadows = NoStorageRecorder.class)
	public void editVoiceNoteWithoutStorageSaysWhy() {
		// EditPostActivity reads `selectedPostObject` when it is created, so an unsaved, empty
		// Post is enough here. With the NoStorageRecorder shadow, the mic reports the storage
		// message instead of recording.
		DataManager.selectedPostObject = new ParseObject("Post");
		EditPostActivity edit = Robolectric.buildActivity(EditPostActivity.class).setup().get();
		edit.onClickMic(null);
		assertEquals("storage unavailable", alertMessage());
	}

	/** The tab bar with Home loaded (it sets the server time that Alerts counts a week back from). */
	static TabHost tabBar() {
		// Clearing `serverTime` first lets the wait tell Home's fresh value apart from one left
		// over by an earlier test.
		DataManager.serverTime = null;
		TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
		waitFor(() -> DataManager.serverTime != null);
		return tabs.getTabHost();
	}

	// The sender is whoever is signed in, so callers make or switch to the sending account before
	// calling. A null `video` leaves the field unset.
	static ParseObject alert(ParseUser to, String type, String desc, ParseObject video) throws Exception {
		ParseObject o = new ParseObject("Alert");
		o.put("receiverId", to.getObjectId());
		o.put("sender", ParseUser.getCurrentUser());
		o.put("type", type);
		o.put("description", desc);
		if (video != null)
			o.put("video", video);
		o.save();
		return o;
	}

	static ListView alertList() {
		// `DataManager.alertActivity` is set only once the Alerts tab (index 3) has been shown, so
		// this is usable only after that.
		return (ListView) DataManager.alertActivity.findViewById(R.id.AlertListView);
	}

	@Test
	public void alertsTabListsTheWeekNewestFirstPullsAndLoadsMore() throws Exception {
		ParseUser me = account("Jo", "Alerted");
		ParseObject video = post("Post", "my clip", 0);
		account("Kit", "Follower");
		alert(me, "following", "", null);
		account("Lu", "Fan");
		alert(me, "like", "my clip", video);
		signIn(me);

		TabHost host = tabBar();
		host.setCurrentTab(3);
		PullAndLoadListView list = (PullAndLoadListView) alertList();
		waitFor(() -> list.getAdapter().getCount() == 4); // header, 2 alerts, footer
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("Lu Fan\nliked your video (my clip)\n"));
		assertTrue(texts(list.getAdapter().getView(2, null, list)).startsWith("Kit Follower\nfollowed you\n"));

		// pulling down at the top reloads
		account("Mo", "Late");
		alert(me, "comment", "my clip", video);
		signIn(me);
		long t = SystemClock.uptimeMillis();
		// Down at y=0, a move to y=600 and up is a pull from the top. It reloads the list, so the
		// later comment alert appears first and the count becomes 5.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 600, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 600, 0));
		waitFor(() -> list.getAdapter().getCount() == 5);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("Mo Late\nleft a comment on your video (my clip)\n"));

		// the header is no item: a tap on it reloads, as it says; the footer is none either
		assertEquals("Tap to refresh...", texts(list.getAdapter().getView(0, null, list)).trim());
		// The footer is tapped before the next alert exists. Only the header tap after it is
		// expected to bring the new alert in, making six rows.
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		account("Nia", "Tapped");
		alert(me, "following", "", null);
		signIn(me);
		list.performItemClick(null, 0, 0);
		waitFor(() -> list.getAdapter().getCount() == 6);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("Nia Tapped\nfollowed you\n"));

		// reaching the end of the list loads more
		account("Ned", "Later");
		ParseObject last = alert(me, "unfollowing", "", null);
		signIn(me);
		// A touch-scroll state, then onScroll with first=0, visible=6 and total=6, reports that
		// the last row is on screen. That triggers the load of more alerts, so the count becomes
		// 7.
		list.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		list.onScroll(list, 0, 6, 6);
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertTrue(texts(list.getAdapter().getView(1, null, list)).startsWith("Ned Later\nunfollowed you\n"));
		// The "date" entry of the "alert" preferences holds the updatedAt time of the newest alert
		// loaded, here the unfollowing alert created last.
		assertEquals(last.getUpdatedAt().getTime(),
				DataManager.alertActivity.getSharedPreferences("alert", 0).getLong("date", 0));
	}

	@Test
	public void alertsOpenProfileVideoAndAnswerFollowRequests() throws Exception {
		ParseUser me = account("Oz", "Asked");
		me.put("following", Arrays.asList("x0"));
		me.put("following_string", ":x0");
		me.save();
		ParseObject video = post("Post", "asked clip", 0);
		ParseUser fan = account("Pia", "Fan");
		alert(me, "like", "asked clip", video);
		ParseUser follower = account("Quin", "Follower");
		alert(me, "following", "", null);
		ParseUser asker = account("Ray", "Asker");
		alert(me, "alertrequest", "Ray Asker:hi", null);
		signIn(me);

		TabHost host = tabBar();
		host.setCurrentTab(3);
		AlertActivity alerts = DataManager.alertActivity;
		ListView list = alertList();
		// Five rows are header, request, follow, like and footer, newest first. Position 1 is the
		// request, 2 the follow and 3 the like.
		waitFor(() -> list.getAdapter().getCount() == 5);

		// a following alert opens the sender's profile
		list.performItemClick(null, 2, 0);
		assertEquals(UserProfileActivity.class.getName(),
				shadowOf(alerts).getNextStartedActivity().getComponent().getClassName());
		assertEquals(follower.getObjectId(), DataManager.selectedUser.getObjectId());

		// an alertrequest asks to follow back: Yes follows and alerts the sender
		list.performItemClick(null, 1, 0);
		// The positive button follows back. It appends the asker to both following fields, sends a
		// "following" alert and pushes to the asker.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForServer(() -> alerts(asker, me, "following").size() == 1 && pushedTo(asker)
				&& fetch(me).getList("following").equals(Arrays.asList("x0", asker.getObjectId())));
		assertEquals(":x0:" + asker.getObjectId(), fetch(me).getString("following_string"));
		// No sends the rejection
		list.performItemClick(null, 1, 0);
		// The negative button sends an "alertmessage" alert whose text is the user's name followed
		// by " rejected your request". The request row stays, so it can be tapped again above.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitForServer(() -> {
			List<ParseObject> no = alerts(asker, me, "alertmessage");
			return no.size() == 1 && no.get(0).getString("description").equals("Oz Asked rejected your request");
		});

		// a like alert shows its video on Home
		list.performItemClick(null, 3, 0);
		assertEquals(0, host.getCurrentTab());
		Intent shown = shadowOf(DataManager.homeActivity).getNextStartedActivity();
		assertEquals(HistoryItemActivity.class.getName(), shown.getComponent().getClassName());
		assertEquals(video.getObjectId(), DataManager.selectedPostObject.getObjectId());
	}

	@Test
	public void pushOfTypeTwoNotifiesCountsAndShowsTheAlertBadge() throws Exception {
		ParseUser me = account("Sam", "Pushed");
		TabHost host = tabBar();
		// the Alerts tab, once visited (its first load done) and left, is only paused
		host.setCurrentTab(3);
		waitFor(() -> texts(alertList().getAdapter().getView(0, null, alertList())).trim().equals("Tap to refresh..."));
		host.setCurrentTab(0);
		Context app = RuntimeEnvironment.getApplication();
		Intent push = new Intent(PushNotificationReceiver.ACTION);
		// The payload is the JSON string under "com.parse.Data". Type "2" is counted as an alert,
		// and "userid" selects whose counters in the "user" preferences grow.
		push.putExtra("com.parse.Data", "{\"alert\":\"Tia liked your video(x)\",\"type\":\"2\",\"userid\":\""
				+ me.getObjectId() + "\"}");
		app.sendBroadcast(push);
		settle(100);

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's ticker text is the payload's "alert" field verbatim. The per-user
		// alert_count becomes 1, and the badge on tab 3 shows it.
		assertEquals("Tia liked your video(x)", shadowOf(nm).getAllNotifications().get(0).tickerText.toString());
		assertEquals(1, app.getSharedPreferences("user", 0).getInt("alert_count" + me.getObjectId(), 0));
		TextView badge = (TextView) host.getTabWidget().getChildTabViewAt(3).findViewById(R.id.BaseTextView);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());

		// other pushes count as messages and leave the Alerts badge as it is
		push.putExtra("com.parse.Data", "{\"alert\":\"hi\",\"type\":\"1\",\"userid\":\"" + me.getObjectId() + "\"}");
		app.sendBroadcast(push);
		settle(100);
		assertEquals(1, app.getSharedPreferences("user", 0).getInt("message_count" + me.getObjectId(), 0));
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void postDetailShowsDescriptionFilterAndThumbnailAndPlaysTheVoice() throws Exception {
		account("Uma", "Detail");
		DataManager.selectedPostObject = post("Post", "the detail", 0, "filter", "Follower", "audio",
				new ParseFile("a.m4a", new byte[] { 1 }));
		String url = DataManager.selectedPostObject.getParseFile("audio").getUrl();
		// A 60-second duration keeps each clip playing across the steps below. The create listener
		// records every MediaPlayer in creation order, so players 0, 1 and 2 belong to the first,
		// second and third tap.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ActivityController<PostDetailActivity> c = Robolectric.buildActivity(
				PostDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class)).setup();
		PostDetailActivity a = c.get();
		assertEquals("the detail", text(a, R.id.DescriptionTextView));
		assertEquals("Follower", text(a, R.id.FilterButton));
		waitThumb((ImageView) a.findViewById(R.id.ThumbImageView));

		// the stream is prepared off the tap, then plays
		a.onClickPlay(null);
		// The stream is still preparing right after the tap, which shows the preparation is
		// asynchronous. Only idling the main looper completes it and starts playback.
		assertEquals(ShadowMediaPlayer.State.PREPARING, shadowOf(players.get(0)).getState());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(players.get(0).isPlaying());
		// a second tap stops the first; a failed stream says so and is released
		a.onClickPlay(null);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		shadowOf(players.get(1)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertEquals("Audio File Connection Error!!!", alertMessage());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
		// leaving the screen stops what plays
		a.onClickPlay(null);
		shadowOf(Looper.getMainLooper()).idle();
		// Pausing, stopping and destroying the screen releases the third player while it is
		// playing.
		c.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(2)).getState());
	}
}
