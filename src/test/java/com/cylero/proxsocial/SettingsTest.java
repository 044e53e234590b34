/*
 * Drives the settings screen, the blocked-users list, the app folder and the date picker through
 * Robolectric, and checks each change both on screen and on the server. Each test signs up a fresh
 * account with account(), which also sets DataManager.currentuser, so activities built afterwards
 * read that user. Server writes are asynchronous, so results are awaited with waitFor, which keeps
 * idling the main looper while it polls. Dialog input goes through answer(), which fills the
 * latest alert's edit fields in tree order and presses its positive button. The app-folder tests
 * first register packages on the shadow package manager with install, then find grid cells by
 * their visible text with position.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.melsanor.model.DateDisplayPicker;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** Settings, blocked users, the app folder and the date picker control, against the real backend. */
public class SettingsTest extends TestSupport {

	/**
	 * Collects every EditText under v depth-first, children in index order, so the list order
	 * follows the layout order that answer() relies on.
	 */
	static void edits(View v, List<EditText> out) {
		if (v instanceof EditText)
			out.add((EditText) v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				edits(((ViewGroup) v).getChildAt(i), out);
	}

	/** Types the texts into the latest alert's fields and presses its Ok. */
	static void answer(String... texts) {
		// Only the most recently shown alert is used, so the caller must open the dialog just
		// before calling this.
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		List<EditText> fields = new ArrayList<EditText>();
		edits(dlg.getWindow().getDecorView(), fields);
		// The i-th text goes to the i-th field that edits found; more texts than fields throws
		// IndexOutOfBoundsException, and fewer leaves the remaining fields as they were.
		for (int i = 0; i < texts.length; i++)
			fields.get(i).setText(texts[i]);
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// settle(0) still idles the main looper once, so any work the Ok handler posts runs before
		// the caller checks alertMessage.
		settle(0);
	}

	/**
	 * Reads a TextView inside a custom dialog by id; a view of another type throws
	 * ClassCastException.
	 */
	static String text(Dialog dlg, int id) {
		return ((TextView) dlg.findViewById(id)).getText().toString();
	}

	/**
	 * Presses the same button the given number of times, so the dialog's own bounds logic runs
	 * once per press.
	 */
	static void click(Dialog dlg, int id, int times) {
		for (int i = 0; i < times; i++)
			dlg.findViewById(id).performClick();
	}

	@Test
	public void privacyAndGenderSaveAndTheScreenShowsThem() throws Exception {
		// account() stores Male and like-voice on, and the screen must start with those checked,
		// along with account-off.
		ParseUser me = account("Al", "Set");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(a.maleButton.isChecked() && a.likeVoiceOnButton.isChecked() && a.accountOffRadioButton.isChecked());
		// Each click is expected to save its setting at once; the poll below expects PublicRadio
		// to store post_privacy 2, CommentNobodyRadio comment_privacy 3, LikeFollowerRadio
		// like_privacy 1 and HistoryPublicRadio history_privacy 2.
		int[] ids = { R.id.PublicRadio, R.id.CommentNobodyRadio, R.id.LikeFollowerRadio, R.id.HistoryPublicRadio,
				R.id.LikeVoiceOffRadio, R.id.AccountOnRadio, R.id.FemaleRadio };
		for (int id : ids)
			a.findViewById(id).performClick();
		// The server copy is read again on every poll until all seven values match. A fetch
		// failure is rethrown unchecked because BooleanSupplier cannot throw checked exceptions,
		// so it ends the test instead of being retried.
		waitFor(() -> {
			try {
				ParseUser u = fetch(me);
				return u.getInt("post_privacy") == 2 && u.getInt("comment_privacy") == 3 && u.getInt("like_privacy") == 1
						&& u.getInt("history_privacy") == 2 && !u.getBoolean("likevoice_privacy")
						&& u.getBoolean("account_privacy") && "Female".equals(u.getString("gender"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		// The reopened screen takes its state from DataManager.currentuser, so that is set to the
		// server copy, and the assertions below then check what was stored.
		DataManager.currentuser = fetch(me);
		SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		for (int id : ids)
			assertTrue(((RadioButton) again.findViewById(id)).isChecked());
		// The other buttons in the gender group and in one of the privacy groups must end
		// unchecked.
		assertFalse(again.maleButton.isChecked() || again.followerRadioButton.isChecked());
	}

	@Test
	public void changePasswordChecksTheOldOneAndTheConfirmation() throws Exception {
		ParseUser me = account("Bea", "Pass");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Both credentials are seeded in the "user" preferences before any dialog opens; the last
		// assertions show that the new password ends up there too.
		SharedPreferences pref = a.getSharedPreferences("user", Context.MODE_PRIVATE);
		pref.edit().putString("email", me.getEmail()).putString("password", PASSWORD).commit();

		a.onClickChangePassword(null);
		List<EditText> fields = new ArrayList<EditText>();
		edits(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), fields);
		// Three masked fields, taken in tree order as current, new and confirmation, which is the
		// order the answers below use.
		assertEquals(3, fields.size());
		for (EditText f : fields)
			assertTrue(f.getTransformationMethod() instanceof android.text.method.PasswordTransformationMethod);
		// Ok closes the dialog, so each attempt reopens it first. The failures come in order:
		// wrong current password, then an empty new password, then a confirmation that differs.
		answer("wrong", "newpass1", "newpass1");
		assertEquals("Current password is incorrect!", alertMessage());
		a.onClickChangePassword(null);
		answer(PASSWORD, "", "");
		assertEquals("please input the new password!", alertMessage());
		a.onClickChangePassword(null);
		answer(PASSWORD, "newpass1", "newpass2");
		assertEquals("Confirm password is incorrect!", alertMessage());

		a.onClickChangePassword(null);
		answer(PASSWORD, "newpass1", "newpass1");
		// The success message comes only after the asynchronous save, so it is polled for rather
		// than asserted at once.
		waitFor(() -> "Password changed successfully!".equals(alertMessage()));
		assertEquals("newpass1", pref.getString("password", ""));
		// Signing out and in again with the new password shows that the server holds it, not only
		// the preferences.
		ParseUser.logOut();
		assertEquals(me.getObjectId(), ParseUser.logIn(me.getEmail(), "newpass1").getObjectId());
	}

	@Test
	public void nameAboutEmailAndPhoneAreSaved() throws Exception {
		ParseUser me = account("Cal", "Edit");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The nanoTime part keeps the address unique across runs.
		String email = "moved." + System.nanoTime() + "@example.com";
		// Each change waits for its success message before the next dialog opens, so answer()
		// always fills the right alert.
		a.onClickChangeName(null);
		answer("Cal Renamed");
		waitFor(() -> "Name changed successfully!".equals(alertMessage()));
		a.onClickChangeAbout(null);
		answer("about me");
		waitFor(() -> "About changed successfully!".equals(alertMessage()));
		a.onClickChangeEmail(null);
		answer(email);
		waitFor(() -> "Email address changed successfully!".equals(alertMessage()));
		a.onClickChangePhone(null);
		answer("555-0101");
		waitFor(() -> "Phone number changed successfully!".equals(alertMessage()));

		ParseUser u = fetch(me);
		assertEquals("Cal Renamed", u.getString("name"));
		// The About text is stored in the resume field.
		assertEquals("about me", u.getString("resume"));
		assertEquals("555-0101", u.getString("phone"));
		assertEquals(email, a.getSharedPreferences("user", Context.MODE_PRIVATE).getString("email", ""));
		ParseUser.logOut();
		// Signing in with the changed email and the unchanged password must return the same
		// objectId.
		assertEquals(me.getObjectId(), ParseUser.logIn(email, PASSWORD).getObjectId());
	}

	@Test
	public void birthdayDialogKeepsItsBoundsAndSavesDayMonthYear() throws Exception {
		ParseUser me = account("Dee", "Born");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// With no stored birth date the dialog starts at day 1, month 1, year 1990.
		a.onClickDateOfBirth(null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("1/1/1990", text(dlg, R.id.txtDay) + "/" + text(dlg, R.id.txtMonth) + "/" + text(dlg, R.id.txtYear));
		// One press down from day 1 and month 1 leaves both at 1, so the lower bounds clamp rather
		// than wrap around.
		click(dlg, R.id.btnDayDown, 1);
		click(dlg, R.id.btnMonthDown, 1);
		assertEquals("1/1", text(dlg, R.id.txtDay) + "/" + text(dlg, R.id.txtMonth));
		dlg.findViewById(R.id.btnCancel).performClick();
		assertFalse(dlg.isShowing());

		// Stored as day/month/year, so the next dialog starts at day 30, month 11, year 1931.
		me.put("birth", "30/11/1931");
		me.save();
		a.onClickDateOfBirth(null);
		Dialog dlg2 = ShadowDialog.getLatestDialog();
		// Traced: day 30 pressed up three times stops at 31, month 11 up three times stops at 12,
		// and year 1931 down three times stops at 1930, so the result is 31/12/1930.
		click(dlg2, R.id.btnDayUp, 3);
		click(dlg2, R.id.btnMonthUp, 3);
		click(dlg2, R.id.btnYearDown, 3);
		// getData gives the day/month/year string that OK then saves to birth.
		assertEquals("31/12/1930", ((BirthdayDialog) dlg2).getData());
		dlg2.findViewById(R.id.btnOK).performClick();
		waitFor(() -> "Birthday changed successfully!".equals(alertMessage()));
		assertEquals("31/12/1930", fetch(me).getString("birth"));
	}

	@Test
	public void blockedListShowsAndUnblocks() throws Exception {
		// account() leaves the last account it makes signed in, so the two users to block are made
		// first and the blocker last.
		ParseUser b1 = account("Eve", "Blocked");
		ParseUser b2 = account("Fay", "Blocked");
		ParseUser me = account("Gus", "Blocker");
		// block_string puts a colon before each blocked id, with nothing else between entries.
		me.put("block_string", ":" + b1.getObjectId() + ":" + b2.getObjectId());
		me.save();
		BlockedUserListActivity a = Robolectric.buildActivity(BlockedUserListActivity.class).setup().get();
		ListView list = (ListView) a.findViewById(R.id.UserListView);
		// The users load asynchronously, so the adapter count is polled.
		waitFor(() -> list.getAdapter().getCount() == 2);
		String shown = texts(list.getAdapter().getView(0, null, list)) + texts(list.getAdapter().getView(1, null, list));
		assertTrue(shown, shown.contains("Eve Blocked") && shown.contains("Fay Blocked"));

		// Taken before the click, because unblocking row 0 removes it from userList and this user
		// then moves to index 0.
		ParseUser second = a.userList.get(1);
		// A row click asks for confirmation; Ok must take the row off the list at once (one settle
		// is enough) and write block_string again without that id.
		list.performItemClick(null, 0, 0);
		assertEquals("Unblock this user?", alertMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(0);
		assertEquals(1, list.getAdapter().getCount());
		waitFor(() -> {
			try {
				// Removing the first entry leaves exactly a colon followed by the second id, so an
				// entry is removed together with its colon.
				return (":" + second.getObjectId()).equals(fetch(me).getString("block_string"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});

		list.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> {
			try {
				// Unblocking the last user must leave an empty string; a null value or a lone
				// colon would not match.
				return "".equals(fetch(me).getString("block_string"));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		BlockedUserListActivity empty = Robolectric.buildActivity(BlockedUserListActivity.class).setup().get();
		// An empty result gives no change to wait for, so the looper is simply run for 300 ms.
		settle(300);
		assertEquals(0, ((ListView) empty.findViewById(R.id.UserListView)).getAdapter().getCount());
		// With nothing to load, the screen must end with no progress dialog created.
		assertNull(empty.mProgressHUD);
	}

	@Test
	public void inviteSharesTheLinkAndLogoutForgetsTheCredentials() throws Exception {
		ParseUser me = account("Hal", "Out");
		SettingsActivity a = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		a.onClickInvite(null);
		// The invite goes out as a chooser that wraps an ACTION_SEND intent carrying the share
		// text.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("Please use this good social app :) App link:... https://play.google.com/store/apps/details?id=com.cylero.proxsocial",
				send.getStringExtra(Intent.EXTRA_TEXT));

		SharedPreferences pref = a.getSharedPreferences("user", Context.MODE_PRIVATE);
		pref.edit().putString("email", me.getEmail()).putString("password", PASSWORD).commit();
		a.onClickLogout(null);
		// Logout must overwrite both credentials with empty strings, which the "x" defaults tell
		// apart from missing keys.
		assertEquals("", pref.getString("email", "x"));
		assertEquals("", pref.getString("password", "x"));
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(SigninActivity.class.getName(), next.getComponent().getClassName());
		// The sign-in screen is built from the intent that logout started; with blank credentials
		// it must not sign in on its own, so after 300 ms it is neither finishing nor showing
		// progress.
		SigninActivity signin = Robolectric.buildActivity(SigninActivity.class, next).setup().get();
		settle(300);
		assertFalse(signin.isFinishing());
		assertNull(signin.mProgressHUD);
	}

	/** Installs an app (a system one if asked) with a launcher activity, and gives its icon. */
	static void install(Activity a, String pkg, String label, boolean system) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.versionName = "1.0";
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		p.applicationInfo.nonLocalizedLabel = label;
		// Only this flag differs between the two kinds; the app-folder test expects flagged
		// packages to be left out of the grid.
		p.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(a.getPackageManager()).installPackage(p);
		// A MAIN/LAUNCHER activity is registered so that queries for launchable activities find
		// this package and Run has a component to start.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(a.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(a.getPackageManager()).addIntentFilterForActivity(main, filter);
		// An 8x8 bitmap drawable, so this app's grid cell shows a BitmapDrawable.
		shadowOf(a.getPackageManager()).setUnbadgedApplicationIcon(pkg,
				new BitmapDrawable(a.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	/**
	 * Gives the index of the first cell whose visible texts contain name, or -1; each cell is
	 * built again through getView.
	 */
	static int position(GridView grid, String name) {
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (texts(grid.getAdapter().getView(i, null, grid)).contains(name))
				return i;
		return -1;
	}

	static List<ParseObject> shares(ParseUser user) throws Exception {
		// Reads this user's appshare rows from the server synchronously.
		ParseQuery<ParseObject> q = ParseQuery.getQuery("appshare");
		q.whereEqualTo("user", user);
		return q.find();
	}

	@Test
	public void appFolderListsUserAppsAndSharesOrRunsOne() throws Exception {
		ParseUser me = account("Ivy", "Apps");
		// a fresh start: no profile opened yet
		DataManager.bCurrentUserProfile = false;
		DataManager.selectedUser = null;
		// Set before HomeActivity is built in this test.
		DataManager.serverTime = new Date();
		// The nanoTime suffix gives each run its own package name.
		String pkg = "com.example.notes" + System.nanoTime();
		// A plain host activity reaches the application's package manager, so the apps are
		// installed before HomeActivity exists.
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		install(host, pkg, "Notes App", false);
		install(host, "com.example.sys" + System.nanoTime(), "System Thing", true);

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.onAppFolder(null);
		// onAppFolder starts AppActivity; that started intent is passed back to Robolectric to
		// build it.
		AppActivity a = Robolectric.buildActivity(AppActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		// The installed apps load behind a progress dialog, and the grid is read once it closes.
		waitFor(() -> !a.mProgressHUD.isShowing());
		GridView grid = (GridView) a.findViewById(R.id.app_grid);
		int pos = position(grid, "Notes App");
		assertTrue(pos >= 0);
		// The app flagged as a system app must not be listed.
		assertEquals(-1, position(grid, "System Thing"));
		ImageView icon = (ImageView) grid.getAdapter().getView(pos, null, grid).findViewById(R.id.grid_image);
		assertTrue(icon.getDrawable() instanceof BitmapDrawable);
		// Icons are sized to a third of the display width minus 5 pixels; a 480-pixel display
		// gives 480 / 3 - 5 = 155.
		assertEquals(a.getWindowManager().getDefaultDisplay().getWidth() / 3 - 5, icon.getLayoutParams().width);

		// A tap opens a ShareDialog; Run must start the app's package and close the dialog.
		grid.performItemClick(null, pos, 0);
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg instanceof ShareDialog);
		dlg.findViewById(R.id.btnRun).performClick();
		assertEquals(pkg, shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
		assertFalse(dlg.isShowing());

		// The same app is shared twice: the first press stores an appshare row and the second is
		// refused with a toast, so exactly one row exists afterwards.
		for (int i = 0; i < 2; i++) {
			grid.performItemClick(null, pos, 0);
			((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btnShare)).performClick();
			waitFor(() -> !a.mProgressHUD.isShowing());
		}
		assertEquals("You have already share this app", ShadowToast.getTextOfLatestToast());
		List<ParseObject> rows = shares(me);
		assertEquals(1, rows.size());
		assertEquals("Notes App", rows.get(0).getString("appname"));
		// The icon is uploaded as a ParseFile next to the name.
		assertNotNull(rows.get(0).getParseFile("icon"));

		// this app's own icon is no bitmap: it is drawn into one
		int own = position(grid, "Pro X");
		assertFalse(((ImageView) grid.getAdapter().getView(own, null, grid).findViewById(R.id.grid_image)).getDrawable() instanceof BitmapDrawable);
		grid.performItemClick(null, own, 0);
		((Button) ShadowDialog.getLatestDialog().findViewById(R.id.btnShare)).performClick();
		waitFor(() -> !a.mProgressHUD.isShowing());
		ParseQuery<ParseObject> q = ParseQuery.getQuery("appshare");
		q.whereEqualTo("appname", "Pro X");
		// The uploaded bytes must decode into an image with a width above zero.
		byte[] shared = q.getFirst().getParseFile("icon").getData();
		assertTrue(BitmapFactory.decodeByteArray(shared, 0, shared.length).getWidth() > 0);
	}

	@Test
	public void sharedTabListsOwnSharesAndLongPressDeletes() throws Exception {
		ParseUser me = account("Jo", "Shares");
		DataManager.bCurrentUserProfile = true;
		// The share row is saved directly, with no icon, before the activity loads.
		ParseObject share = new ParseObject("appshare");
		share.put("user", me);
		share.put("appname", "Maps Clone");
		share.save();

		AppActivity a = Robolectric.buildActivity(AppActivity.class).setup().get();
		GridView shared = (GridView) a.findViewById(R.id.app_grid1);
		waitFor(() -> !a.mProgressHUD.isShowing());
		// The Shared button swaps the grids, making app_grid1 visible and app_grid invisible, and
		// its rows then load behind the progress dialog.
		a.findViewById(R.id.btnSharedApp).performClick();
		assertEquals(View.VISIBLE, shared.getVisibility());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.app_grid).getVisibility());
		waitFor(() -> !a.mProgressHUD.isShowing());
		assertEquals(1, shared.getAdapter().getCount());
		assertTrue(texts(shared.getAdapter().getView(0, null, shared)).contains("Maps Clone"));

		// The listener is called directly with a null view, so deleting must work from the
		// position alone, removing the row from the grid and from the server.
		shared.getOnItemLongClickListener().onItemLongClick(shared, null, 0, 0);
		waitFor(() -> shared.getAdapter().getCount() == 0);
		assertEquals(0, shares(me).size());
	}

	@Test
	public void datePickerAllowsNoFutureDateAndShowsTheChosenOne() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// Built in code with a null AttributeSet; a click opens a DatePickerDialog.
		DateDisplayPicker picker = new DateDisplayPicker(host, null);
		picker.performClick();
		DatePickerDialog dlg = (DatePickerDialog) ShadowDialog.getLatestDialog();
		long max = dlg.getDatePicker().getMaxDate();
		// The maximum date is the moment of opening: no later than now and no more than one minute
		// earlier.
		assertTrue(max <= System.currentTimeMillis() && max > System.currentTimeMillis() - 60000);
		// DatePicker months count from zero, so 4 is May; Date(101, 4, 9) is the same day, as that
		// constructor counts years from 1900 and months from zero.
		dlg.updateDate(2001, 4, 9);
		dlg.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
		settle(0);
		// Formatted in the default locale, so the expected text matches whatever locale the test
		// runs in.
		String expected = DateFormat.getDateInstance().format(new Date(101, 4, 9));
		assertEquals(expected, picker.getText().toString());
		assertEquals(expected, picker.date);
	}
}
