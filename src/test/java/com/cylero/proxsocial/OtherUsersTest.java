/*
 * Tests another user's profile and the screens it opens, plus the Discover and Search screens,
 * against the server. The @Config shadows let TabBarActivity host its real tab activities. Each
 * test creates accounts, seeds Post, Post_User and appshare rows, sets DataManager.selectedUser
 * before building a profile, and waits on server state through alerts, pushed and fetch. The
 * screens hand data to each other through DataManager statics such as selectedUser,
 * selectedPostObject and objectList, which the tests check after each tap. tag gives random
 * letters so search results match only this test's users.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Other users' profiles, their history and apps, and the Discover and Search screens, on the real backend. */
@Config(shadows = { TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class, TestSupport.RealTabActivity.class,
		TestSupport.RealActivityGroup.class, TestSupport.TabActivities.class })
public class OtherUsersTest extends TestSupport {

	/** A real PNG of the given size (a 4-byte stand-in does not decode). */
	static ParseFile png(int w, int h) throws Exception {
		// An encoded bitmap of the given size, so the tests can read a width back, such as 7 from
		// png(7, 5).
		return new ParseFile("p.png", image(w, h, 0, "png"));
	}

	// Every post gets posttype 1; only the "Post" class gets a thumbnail file.
	static ParseObject post(String cls, ParseUser owner, String description, String filter) throws Exception {
		ParseObject p = new ParseObject(cls);
		p.put("user", owner);
		p.put("description", description);
		p.put("filter", filter);
		p.put("posttype", 1);
		if (cls.equals("Post"))
			p.put("thumb", png(4, 4));
		p.save();
		return p;
	}

	// The receiver is matched as a plain objectId string, and the sender as a _User pointer built
	// from its objectId.
	static int alerts(ParseUser receiver, ParseUser sender, String type) throws Exception {
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Alert");
		q.whereEqualTo("receiverId", receiver.getObjectId());
		q.whereEqualTo("sender", ParseObject.createWithoutData("_User", sender.getObjectId()));
		q.whereEqualTo("type", type);
		return q.count();
	}

	/** Whether a push went to the user with this text. */
	static boolean pushed(ParseUser to, String alert) throws Exception {
		// pushes() is read as a JSON array of requests; an entry matches when its body.data has
		// this userid and exactly this alert text, and entries without data are skipped.
		JSONArray log = new JSONArray(pushes());
		for (int i = 0; i < log.length(); i++) {
			JSONObject data = log.getJSONObject(i).getJSONObject("body").optJSONObject("data");
			if (data != null && to.getObjectId().equals(data.optString("userid")) && alert.equals(data.optString("alert")))
				return true;
		}
		return false;
	}

	/** Six random letters, so that a search key is the test's own. */
	static String tag() {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 6; i++)
			s.append((char) ('a' + new java.util.Random().nextInt(26)));
		return s.toString();
	}

	static UserProfileActivity profileOf(ParseUser user) throws Exception {
		// The profile reads selectedUser during setup, so it is set first, to a fresh server copy
		// of the user.
		DataManager.selectedUser = fetch(user);
		return Robolectric.buildActivity(UserProfileActivity.class).setup().get();
	}

	/** Presses a button of the latest alert dialog; its listener runs from the main looper. */
	static void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		// Lets the looper run so the listener's queued work happens before the test goes on.
		waitFor(() -> true);
	}

	@Test
	public void profileShowsTheirCountsAndPostsAndFollowToggles() throws Exception {
		ParseUser b = account("Bea", "Stone");
		ParseUser c = account("Cal", "Ode");
		// c follows b, which gives b one follower.
		c.put("following", Arrays.asList(b.getObjectId()));
		c.put("following_string", ":" + b.getObjectId());
		c.save();
		// b is signed in to save her own photo.
		ParseUser bee = signIn(b);
		bee.put("user_photo", png(7, 5));
		bee.save();
		post("Post", b, "open " + tag(), "Public");
		post("Post", b, "friends only", "Friends");
		// a is made last and is the current user; a follows only c.
		ParseUser a = account("Abe", "Rowe");
		a.put("following", new ArrayList<String>(Arrays.asList(c.getObjectId())));
		a.put("following_string", ":" + c.getObjectId());
		a.save();

		UserProfileActivity p = profileOf(b);
		assertEquals("Bea Stone", text(p, R.id.UsernameTextView));
		assertEquals("0", text(p, R.id.FollowingNumberTextView));
		LinearLayout posts = (LinearLayout) p.findViewById(R.id.PostLayout);
		// b follows no one, and c follows b; a does not follow b, so only the public post shows
		waitFor(() -> text(p, R.id.PostNumberTextView).equals("2") && posts.getChildCount() == 1
				&& text(p, R.id.FollowerNumberTextView).equals("1"));
		// The single row holds one cell, the public post.
		assertEquals(1, ((TableRow) posts.getChildAt(0)).getChildCount());
		p.onClickShowProfilePhoto(null);
		ImageView photo = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.UserImageView);
		// The dialog shows b's photo at its saved width of 7.
		assertEquals(7, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		TextView follow = (TextView) p.findViewById(R.id.FollowingButton);
		assertEquals("Follow", follow.getText().toString());
		follow.performClick();
		// The label changes at once; the server writes are awaited after.
		assertEquals("Followed", follow.getText().toString());
		// b's id is added after c's, so following_string becomes ":c:b".
		String both = ":" + c.getObjectId() + ":" + b.getObjectId();
		waitForServer(() -> {
			ParseUser me = fetch(a);
			return both.equals(me.getString("following_string")) && me.getList("following").size() == 2
					&& alerts(b, a, "following") == 1 && pushed(b, "Abe Rowe followed you!");
		});

		// Unfollowing removes only b, leaving ":" + c's id and a one-item list, and sends an
		// "unfollowing" alert and push.
		follow.performClick();
		assertEquals("Follow", follow.getText().toString());
		waitForServer(() -> {
			ParseUser me = fetch(a);
			return (":" + c.getObjectId()).equals(me.getString("following_string"))
					&& me.getList("following").equals(Arrays.asList(c.getObjectId()))
					&& alerts(b, a, "unfollowing") == 1 && pushed(b, "Abe Rowe unfollowed you!");
		});
	}

	@Test
	public void blockClosesTheProfileAndBothSidesAreToldAndReportOpensMail() throws Exception {
		ParseUser b = account("Bo", "Vance");
		ParseUser a = account("Al", "Marsh");
		UserProfileActivity p = profileOf(b);

		// The neutral button is Report, which opens a mail chooser with the user's name in the
		// text and keeps the profile open.
		p.onClickBlockOrReport(null);
		press(AlertDialog.BUTTON_NEUTRAL);
		Intent chooser = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("username is Bo Vance", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertFalse(p.isFinishing());

		p.onClickBlockOrReport(null);
		// The positive button blocks: a's block_string becomes ":" + b's id and the profile
		// closes.
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> p.isFinishing());
		assertEquals(":" + b.getObjectId(), fetch(a).getString("block_string"));

		UserProfileActivity again = profileOf(b);
		assertEquals("You blocked this user!", alertMessage());
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> again.isFinishing());

		// b becomes the current user; a's block_string holds b, so a's profile says b is blocked.
		signIn(b);
		profileOf(a);
		assertEquals("This user blocked you!", alertMessage());
	}

	@Test
	public void chatRequestSendsAnAlertMessageAndAnEmptyOneNothing() throws Exception {
		ParseUser b = account("Di", "Hale");
		ParseUser a = account("Ez", "Lane");
		UserProfileActivity p = profileOf(b);
		String words = "coffee at " + tag();

		p.onClickChat(null);
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editTextComment)).setText(words);
		d.findViewById(R.id.buttonSaveComment).performClick();
		// Saving closes the dialog, then an "alertmessage" Alert and a push carry "Ez Lane:"
		// followed by the text.
		assertFalse(d.isShowing());
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Alert");
		q.whereEqualTo("receiverId", b.getObjectId());
		q.whereEqualTo("type", "alertmessage");
		waitForServer(() -> q.count() == 1 && pushed(b, "Ez Lane:" + words));
		assertEquals("Ez Lane:" + words, q.getFirst().getString("description"));
		assertEquals(a.getObjectId(), q.getFirst().getParseObject("sender").getObjectId());

		p.onClickChat(null);
		Dialog empty = ShadowDialog.getLatestDialog();
		empty.findViewById(R.id.buttonSaveComment).performClick();
		assertFalse(empty.isShowing());
		// An empty request closes the dialog too; after a wait the count is still 1, so nothing
		// was sent.
		settle(1500);
		assertEquals(1, q.count());
	}

	@Test
	public void likeNeedsFollowingAndCommentAndAPostOpensFromTheProfile() throws Exception {
		ParseUser b = account("Fay", "Burns");
		String words = "sunset " + tag();
		ParseObject post = post("Post", b, words, "Public");
		ParseUser a = account("Gus", "Reed");
		UserProfileActivity p = profileOf(b);
		LinearLayout posts = (LinearLayout) p.findViewById(R.id.PostLayout);
		waitFor(() -> posts.getChildCount() == 1);

		((TableRow) posts.getChildAt(0)).getChildAt(0).performClick();
		assertEquals(UserHistoryItemActivity.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
		assertEquals(post.getObjectId(), DataManager.selectedPostObject.getObjectId());

		// b's like_privacy is the default: only followers like
		View like = p.findViewById(R.id.LikeButton);
		like.performClick();
		settle(1000);
		// After a wait the post still has no likes list, so a like from a non-follower is refused.
		assertNull(fetch(post).getList("likes"));

		p.findViewById(R.id.FollowingButton).performClick();
		like.performClick();
		// Once a follows b the like counts at once; the label shows " 1", with a leading space.
		assertEquals(" 1", text(p, R.id.LikeNumbersTextView));
		waitForServer(() -> {
			List<Object> likes = fetch(post).getList("likes");
			return likes != null && likes.equals(Arrays.asList(a.getObjectId())) && alerts(b, a, "like") == 1
					&& pushed(b, "Gus Reed liked your video(" + words + ")");
		});

		p.findViewById(R.id.CommentButton).performClick();
		org.robolectric.shadows.ShadowActivity.IntentForResult comment = shadowOf(p).getNextStartedActivityForResult();
		assertEquals(CommentActivity.class.getName(), comment.intent.getComponent().getClassName());
		// Comments open for result with request code 10; the test sets a one-comment list on the
		// shared comment object and feeds back RESULT_OK, and the count reads "1".
		assertEquals(10, comment.requestCode);
		HashMap<String, String> one = new HashMap<String, String>();
		one.put("comment", "nice");
		DataManager.selectedCommentObject.put("comments", Arrays.asList(one));
		shadowOf(p).receiveResult(comment.intent, android.app.Activity.RESULT_OK, null);
		assertEquals("1", text(p, R.id.CommentNumbersTextView));

		// blocking the post marks it and takes it off the profile
		p.findViewById(R.id.BlockOrDeleteButton).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> posts.getChildCount() == 0);
		// The post's block_string records the user who blocked it.
		assertEquals(":" + a.getObjectId(), fetch(post).getString("block_string"));
	}

	@Test
	public void theirHistoryNewestFirstAndAnItemOnTheirDesktopPhoto() throws Exception {
		ParseUser b = account("Hal", "Pike");
		ParseFile desktop = png(9, 9);
		b.put("desktop_photo", desktop);
		b.save();
		// The history merges both post classes, so older and newer come from different classes.
		ParseObject older = post("Post", b, "older", "Public");
		ParseObject newer = post("Post_User", b, "newer", "Public");
		ParseUser ivy = account("Ivy", "Dunn");
		UserProfileActivity p = profileOf(b);
		p.onClickHistory(null);
		Intent history = shadowOf(p).getNextStartedActivity();
		assertEquals(UserHistoryActivity.class.getName(), history.getComponent().getClassName());

		ActivityController<UserHistoryActivity> c = Robolectric.buildActivity(UserHistoryActivity.class, history).setup();
		UserHistoryActivity h = c.get();
		// resumed again while it loads, it loads once
		Dialog loading = h.mProgressHUD;
		// A pause and resume during loading leave two items, not four, and the first progress
		// dialog is dismissed.
		c.pause().resume();
		waitFor(() -> h.postGrid.getAdapter() != null && !h.mProgressHUD.isShowing());
		assertFalse(loading.isShowing());
		assertEquals(2, h.postGrid.getAdapter().getCount());
		assertEquals(newer.getObjectId(), h.postList.get(0).getObjectId());
		assertEquals(older.getObjectId(), h.postList.get(1).getObjectId());
		h.postGrid.performItemClick(null, 0, 0);
		Intent item = shadowOf(h).getNextStartedActivity();
		assertEquals(UserHistoryItemActivity.class.getName(), item.getComponent().getClassName());
		// The item screen pages through this same list object, so it is shared, not copied.
		assertSame(h.postList, DataManager.objectList);

		UserHistoryItemActivity i = Robolectric.buildActivity(UserHistoryItemActivity.class, item).setup().get();
		assertEquals(newer.getObjectId(), i.selectedPost.getObjectId());
		assertEquals("Hal Pike", text(i, R.id.PostedTimeTextView));
		String url = DataManager.selectedUser.getParseFile("desktop_photo").getUrl();
		// The desktop photo counts as loaded once the ImageLoader memory cache holds a key that
		// starts with its URL and an underscore.
		waitFor(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(url + "_")));

		// a like of their post is mine and alerts the owner from me; a second tap takes it back
		h.postGrid.performItemClick(null, 1, 0);
		UserHistoryItemActivity o = Robolectric.buildActivity(UserHistoryItemActivity.class, shadowOf(h).getNextStartedActivity()).setup().get();
		o.findViewById(R.id.LikeButton).performClick();
		// The like is stored under ivy's id, and the alert names ivy as sender and b as receiver.
		waitForServer(() -> Arrays.asList(ivy.getObjectId()).equals(fetch(older).getList("likes")) && alerts(b, ivy, "like") == 1);
		o.findViewById(R.id.LikeButton).performClick();
		waitForServer(() -> fetch(older).getList("likes").isEmpty() && alerts(b, ivy, "unlike") == 1);
		// a short swipe keeps the post opened, the list's second
		o.gestureListener.onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0),
				MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 150, 10, 0), 0, 0);
		// The swipe moves 50 px, so the post stays on the list's second item.
		assertEquals(older.getObjectId(), o.selectedPost.getObjectId());
	}

	@Test
	public void theirSharedAppsWithoutDelete() throws Exception {
		ParseUser a = account("Jo", "West");
		// a's own app, which b's folder must not list.
		ParseObject mine = new ParseObject("appshare");
		mine.put("user", a);
		mine.put("appname", "Not hers");
		mine.save();
		ParseUser b = account("Kay", "Lowe");
		String t = tag();
		for (String name : new String[] { "Maps " + t, "Notes " + t }) {
			ParseObject app = new ParseObject("appshare");
			app.put("user", b);
			app.put("appname", name);
			app.save();
		}
		// a views b's apps, so the grid should offer no long-press delete.
		signIn(a);
		UserProfileActivity p = profileOf(b);
		p.onAppFolder(null);
		Intent apps = shadowOf(p).getNextStartedActivity();
		assertEquals(ProfileAppActivity.class.getName(), apps.getComponent().getClassName());

		ProfileAppActivity s = Robolectric.buildActivity(ProfileAppActivity.class, apps).setup().get();
		waitFor(() -> s.appList.size() == 2 && texts(s.appGrid).contains("Notes " + t));
		assertTrue(texts(s.appGrid).contains("Maps " + t));
		assertFalse(texts(s.appGrid).contains("Not hers"));
		assertNull(s.appGrid.getOnItemLongClickListener());
	}

	// Matches by objectId, since the screens hold their own fetched copies of each object.
	static int indexOf(List<? extends ParseObject> list, ParseObject o) {
		for (int i = 0; i < list.size(); i++)
			if (list.get(i).getObjectId().equals(o.getObjectId()))
				return i;
		return -1;
	}

	static DiscoveryActivity discover() {
		// Building the tab bar also fills the static homeActivity and discoveryActivity used
		// below.
		TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
		// Home's search shortcut opens the Discover tab
		DataManager.homeActivity.findViewById(R.id.imgSearch).performClick();
		// Tab index 4 is the Discover tab.
		assertEquals(4, tabs.getTabHost().getCurrentTab());
		return DataManager.discoveryActivity;
	}

	@Test
	public void discoverPeopleGridAndSearchByName() throws Exception {
		String t = tag();
		// An account with no name field, which the people grid must leave out.
		ParseUser nameless = new ParseUser();
		nameless.setUsername("nameless:" + t + System.nanoTime());
		nameless.setPassword(PASSWORD);
		nameless.signUp();
		// b and c both contain "qx" and the tag, in different case; d has "Qx" without the tag.
		ParseUser b = account("Lea", "Qx" + t.toUpperCase() + "Moor");
		ParseUser c = account("Max", "qx" + t + "ton");
		ParseUser d = account("Ned", "Qx Other");
		DiscoveryActivity s = discover();

		s.btnPeople.performClick();
		waitFor(() -> s.userGrid.getAdapter() != null);
		assertEquals(s.userList.size(), s.userGrid.getAdapter().getCount());
		assertTrue(indexOf(s.userList, d) >= 0);
		assertEquals(-1, indexOf(s.userList, nameless));
		for (ParseUser u : s.userList)
			assertNotNull(u.getString("name"));
		s.userGrid.performItemClick(null, indexOf(s.userList, b), 0);
		assertEquals(UserProfileActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertEquals(b.getObjectId(), DataManager.selectedUser.getObjectId());

		s.btnNewPeople.performClick();
		assertEquals(View.VISIBLE, s.newPeopleListContainer.getVisibility());
		// The upper-case key finds both b and c, so the search ignores case.
		s.searchEditText_n.setText("QX" + t.toUpperCase());
		s.searchButton_n.performClick();
		waitFor(() -> s.userListView_n.getAdapter().getCount() == 2 && !s.mProgressHUD.isShowing());
		assertTrue(indexOf(s.userList_n, b) >= 0 && indexOf(s.userList_n, c) >= 0);
		s.userListView_n.performItemClick(null, indexOf(s.userList_n, c), 0);
		assertEquals(c.getObjectId(), DataManager.selectedUser.getObjectId());
		assertEquals(UserProfileActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());

		// a second search empties the shown rows: the list is told, so a new layout meanwhile holds
		s.searchEditText_n.setText("qx" + t + "m");
		s.searchButton_n.performClick();
		s.userListView_n.layout(0, 0, s.userListView_n.getWidth() + 1, s.userListView_n.getHeight() + 1);
		waitFor(() -> s.userListView_n.getAdapter().getCount() == 1 && !s.mProgressHUD.isShowing());
		assertEquals(b.getObjectId(), s.userList_n.get(0).getObjectId());

		s.searchEditText_n.setText("");
		s.searchButton_n.performClick();
		// An empty search clears the rows at once and shows no progress dialog.
		assertEquals(0, s.userListView_n.getAdapter().getCount());
		assertFalse(s.mProgressHUD.isShowing());
	}

	@Test
	public void discoverPostGridOldestFirstAndACellOpensThePost() throws Exception {
		ParseUser b = account("Ola", "Frey");
		// Posts of both classes appear in one grid, ordered by when they were saved.
		ParseObject first = post("Post", b, "first", "Public");
		ParseObject second = post("Post_User", b, "second", "Public");
		ParseObject third = post("Post", b, "third", "Public");
		DiscoveryActivity s = discover();

		s.findViewById(R.id.btnWorld).performClick();
		assertEquals(View.VISIBLE, s.postGrid.getVisibility());
		assertEquals(View.GONE, s.userGrid.getVisibility());
		waitFor(() -> s.postGrid.getAdapter() != null);
		int i1 = indexOf(s.postList, first), i2 = indexOf(s.postList, second), i3 = indexOf(s.postList, third);
		assertTrue(i1 >= 0 && i1 < i2 && i2 < i3);
		assertEquals(s.postList.size(), s.postGrid.getAdapter().getCount());

		// A Discover cell opens HistoryItemActivity, not the profile's item screen.
		s.postGrid.performItemClick(null, i2, 0);
		assertEquals(HistoryItemActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertEquals(second.getObjectId(), DataManager.selectedPostObject.getObjectId());
	}

	@Test
	public void searchScreenFindsNamesWhateverTheCase() throws Exception {
		String t = tag();
		ParseUser b = account("Pia", "Zu" + t + "Berg");
		account("Quin", "Zu Else");
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, new Intent()).setup().get();
		// "zU" + the upper-case tag + "b" matches "Zu" + tag + "Berg" ignoring case.
		s.searchEditText.setText("zU" + t.toUpperCase() + "b");
		s.searchButton.performClick();
		waitFor(() -> s.userListView.getAdapter().getCount() == 1 && !s.mProgressHUD.isShowing());
		assertEquals(b.getObjectId(), s.userList.get(0).getObjectId());
		s.userListView.performItemClick(null, 0, 0);
		assertEquals(UserProfileActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		assertEquals(b.getObjectId(), DataManager.selectedUser.getObjectId());

		// Quin's "Zu Else" has no tag after "Zu", so only b matches.
		s.searchEditText.setText("zu" + t);
		s.searchButton.performClick();
		s.userListView.layout(0, 0, s.userListView.getWidth() + 1, s.userListView.getHeight() + 1);
		waitFor(() -> s.userListView.getAdapter().getCount() == 1 && !s.mProgressHUD.isShowing());

		s.searchEditText.setText("");
		s.searchButton.performClick();
		// An empty key clears the rows without waiting for the server.
		assertEquals(0, s.userListView.getAdapter().getCount());
	}
}
