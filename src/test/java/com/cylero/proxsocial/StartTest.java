/*
 * Covers sign-up, sign-in (by button and automatically at start), the tab bar and the home feed,
 * using the manifest's Application and the Parse backend. The @Config replaces Robolectric's
 * TabHost, TabSpec, TabActivity and ActivityGroup shadows with TestSupport's empty ones, so the
 * platform code builds the tabs, while TabActivities builds each tab's activity. Accounts come
 * from TestSupport, which also sets DataManager.currentuser, and asynchronous results are awaited
 * with waitFor.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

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

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Sign up, sign in, the tab bar and the home feed, through the manifest's Application and the real backend. */
@Config(shadows = { TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class, TestSupport.RealTabActivity.class,
		TestSupport.RealActivityGroup.class, TestSupport.TabActivities.class })
public class StartTest extends TestSupport {

	// Sets an EditText's text by id; a view of another type throws ClassCastException.
	static void fill(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	@Test
	public void signUpCreatesTheAccountAndOpensTheTabBar() throws Exception {
		String email = "new." + System.nanoTime() + "@example.com";
		SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
		fill(a, R.id.FirstNameEditText, "Ann");
		fill(a, R.id.LastNameEditText, "Lee");
		fill(a, R.id.EmailEditText, email);
		fill(a, R.id.PasswordEditText, PASSWORD);
		// A confirmation that differs must bring an alert and leave nobody signed in.
		fill(a, R.id.ConfirmPasswordEditText, "other");
		a.onClickSignup(null);
		assertEquals("Confirm password is incorrect!", alertMessage());
		assertNull(ParseUser.getCurrentUser());

		fill(a, R.id.ConfirmPasswordEditText, PASSWORD);
		a.onClickSignup(null);
		// The activity finishes once the asynchronous sign-up returns, and the stored name joins
		// first and last name with a space.
		waitFor(() -> a.isFinishing());
		assertEquals(email, DataManager.currentuser.getEmail());
		ParseQuery<ParseUser> q = ParseUser.getQuery();
		q.whereEqualTo("name", "Ann Lee");
		// At least one, since earlier runs may have left users with the same name.
		assertTrue(q.count() >= 1);
		assertTrue(a.isFinishing());
	}

	@Test
	public void signInWithEmailAndPasswordAndAtStart() throws Exception {
		ParseUser user = account("Bo", "Kim");
		// Signed out, so the screen starts with no session and no app user.
		ParseUser.logOut();
		DataManager.currentuser = null;

		SigninActivity a = Robolectric.buildActivity(SigninActivity.class).setup().get();
		fill(a, R.id.EmailEditText, user.getEmail());
		fill(a, R.id.PasswordEditText, "wrong");
		a.findViewById(R.id.SigninButton).performClick();
		waitFor(() -> alertMessage() != null);
		// The error text comes from the server, so only the word "invalid" is checked, ignoring
		// case.
		assertTrue(alertMessage().toLowerCase().contains("invalid"));
		assertFalse(a.isFinishing());

		fill(a, R.id.PasswordEditText, PASSWORD);
		a.findViewById(R.id.SigninButton).performClick();
		waitFor(() -> a.isFinishing());
		// Success starts TabBarActivity and finishes the sign-in screen.
		assertEquals(TabBarActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(user.getObjectId(), DataManager.currentuser.getObjectId());

		// the saved credentials sign in by themselves at the next start
		DataManager.currentuser = null;
		SigninActivity again = Robolectric.buildActivity(SigninActivity.class).setup().get();
		waitFor(() -> again.isFinishing());
		// The same objectId shows that the automatic sign-in used the account from the first
		// sign-in.
		assertEquals(user.getObjectId(), DataManager.currentuser.getObjectId());
	}

	@Test
	public void tabBarShowsSixTabsAndTheAlertBadge() throws Exception {
		ParseUser user = account("Cy", "Park");
		// The badge count is kept per user under "alert_count" followed by the objectId, and is
		// set before the tab bar is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("user", Context.MODE_PRIVATE).edit()
				.putInt("alert_count" + user.getObjectId(), 2).commit();
		TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		// Six tabs with the first one selected; building the bar also sets
		// DataManager.homeActivity, which the shortcuts below use.
		assertEquals(6, host.getTabWidget().getTabCount());
		assertEquals(0, host.getCurrentTab());
		assertTrue(DataManager.homeActivity != null);
		assertEquals(0xFF0000FF, ((ColorDrawable) host.getTabWidget().getChildTabViewAt(0).getBackground()).getColor());
		// The fourth tab, at index 3, carries the alert badge and shows the stored 2.
		TextView badge = (TextView) host.getTabWidget().getChildTabViewAt(3).findViewById(R.id.BaseTextView);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("2", badge.getText().toString());

		// the home screen's shortcuts open the Chat and Camera tabs
		HomeActivity home = DataManager.homeActivity;
		home.findViewById(R.id.imgChat).performClick();
		// The shortcuts switch the shared TabHost: Chat to index 1, Camera to index 2.
		assertEquals(1, host.getCurrentTab());
		home.findViewById(R.id.imgCamera).performClick();
		assertEquals(2, host.getCurrentTab());
	}

	@Test
	public void homeFeedShowsPostsAndStoresTheFilter() throws Exception {
		ParseUser me = account("Di", "Ross");
		ParseUser other = account("Ed", "Moss");
		byte[] png = { (byte) 0x89, 'P', 'N', 'G' };
		// A Post by the other user and a Post_User row aimed at me; the feed is expected to show
		// them in its two layouts.
		ParseObject post = new ParseObject("Post");
		post.put("user", other);
		post.put("description", "public one");
		post.put("thumb", new com.parse.ParseFile("t.png", png));
		post.put("posttype", 1);
		post.save();
		ParseObject direct = new ParseObject("Post_User");
		direct.put("user", other);
		direct.put("targetuser", me);
		direct.put("description", "for Di");
		direct.put("thumb", new com.parse.ParseFile("t.png", png));
		direct.save();
		// account(other) left other signed in, so the session goes back to me before the feed
		// loads.
		signIn(me);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		LinearLayout all = (LinearLayout) home.findViewById(R.id.PostLayoutForFriend);
		LinearLayout mine = (LinearLayout) home.findViewById(R.id.PostLayoutForPopular);
		// The all layout may also hold other runs' posts, so only one or more is required there,
		// while the other layout must hold exactly the one aimed post.
		waitFor(() -> all.getChildCount() >= 1 && mine.getChildCount() == 1);
		home.onClickRefresh(null);
		// Refreshing must replace rather than append, so that layout still has one child.
		waitFor(() -> mine.getChildCount() == 1 && !home.mProgressHUD.isShowing());

		home.onClickFilter(null);
		// Choosing the second filter item stores 1 under "filter" in the "user" preferences.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(1, home.getSharedPreferences("user", 0).getInt("filter", 0));
	}

	@Test
	public void homeFeedLoadsTheNextPageOfEachList() throws Exception {
		ParseUser me = account("Lo", "Adder");
		// One saved file is shared by all 42 rows, so it is uploaded only once.
		ParseFile thumb = new ParseFile("t.png", new byte[] { (byte) 0x89, 'P', 'N', 'G' });
		thumb.save();
		// Even i makes a Post and odd i a Post_User, 21 of each, all by and aimed at me.
		for (int i = 0; i < 42; i++) {
			ParseObject post = new ParseObject(i % 2 == 0 ? "Post" : "Post_User");
			post.put("user", me);
			post.put("targetuser", me);
			post.put("thumb", thumb);
			post.save();
		}
		// The friend list is expected to end at the server's Post count, capped at 40.
		int all = Math.min(ParseQuery.getQuery("Post").count(), 40);
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// The first load puts 40 entries in the popular list and shows the friend list's load-more
		// button.
		waitFor(() -> home.postListForPopular.size() == 40 && !home.mProgressHUD.isShowing());
		assertEquals(View.VISIBLE, home.loadMoreButtonForFriend.getVisibility());

		// One press on the popular load-more button must fetch the next page of both lists.
		home.findViewById(R.id.popularLoadMorebtnId).performClick();
		waitFor(() -> !home.mProgressHUD.isShowing());
		// No post may appear twice in either list, so pages must not overlap.
		for (List<ParseObject> list : Arrays.asList(home.postListForFriend, home.postListForPopular)) {
			Set<String> ids = new HashSet<String>();
			for (ParseObject post : list)
				assertTrue(ids.add(post.getObjectId()));
		}
		assertEquals(all, home.postListForFriend.size());
		// After the press the popular list holds 42 entries.
		assertEquals(42, home.postListForPopular.size());
	}
}
