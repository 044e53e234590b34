/*
 * Robolectric tests for ProfileActivity and the screens it starts: the Profile tab, the photo and
 * desktop pickers, video recording, the three music slots, the follower lists, the info dialog and
 * the history grid. Each picker is answered by popping the intent the profile started for a
 * result, then either building the target activity or making up an ACTION_PICK answer. The result
 * goes back through `receiveResult` with the same intent, and the request code tells which picker
 * was answered. `Media.path` and `JpegCamera.jpeg` are static hand-offs: a test sets them just
 * before the provider or camera is asked for a file.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The own profile: the Profile tab, photo, video, desktop, music, followers, info and history, on the real backend. */
@Config(shadows = { TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class, TestSupport.RealTabActivity.class,
		TestSupport.RealActivityGroup.class, TestSupport.TabActivities.class, TestSupport.JpegCamera.class })
public class ProfileTest extends TestSupport {

	@Before
	public void mediaStore() {
		// Registers the Media provider under the "media" authority before each test, so the
		// content URIs that `pick()` returns resolve to `Media.path`.
		Robolectric.setupContentProvider(Media.class, "media");
	}

	static ProfileActivity profile() {
		return Robolectric.buildActivity(ProfileActivity.class).setup().get();
	}

	static void pickItem(int i) {
		// Clicks entry i of the latest list dialog. In the profile's menus these tests use 0 for
		// camera, 1 for gallery and 2 for video.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	static IntentForResult nextForResult(Activity a, Class<?> c, int request) {
		// Takes the next activity started for a result and always checks its request code. A null
		// class skips the component check, which pick intents need because they name none.
		IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
		if (c != null)
			assertEquals(c.getName(), r.intent.getComponent().getClassName());
		assertEquals(request, r.requestCode);
		return r;
	}

	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Takes a picture on the camera screen that the profile started, and hands it back. */
	static void takePhoto(ProfileActivity p, int request) {
		IntentForResult cam = nextForResult(p, RecordProfileImageActivity.class, request);
		RecordProfileImageActivity r = Robolectric.buildActivity(RecordProfileImageActivity.class, cam.intent).setup().get();
		// The camera hands back this 40x30 JPEG, so a width of 40 in `DataManager.bitmap`, and
		// later on screen, proves this capture was used.
		JpegCamera.jpeg = jpeg(40, 30);
		r.onClickCapture(null);
		assertTrue(r.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
		assertEquals(40, DataManager.bitmap.getWidth());
		shadowOf(p).receiveResult(cam.intent, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
	}

	/** Answers an ACTION_PICK of the profile with the given file. */
	static void pick(ProfileActivity p, int request, String path) {
		IntentForResult pick = nextForResult(p, null, request);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Media.path = path;
		// The answer URI is the pick intent's data URI with "/7" appended. What it resolves to
		// comes from `Media.path`, which is set just before.
		shadowOf(p).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(pick.intent.getData(), "7")));
	}

	/** The width of the picture that an image view shows. */
	static int shown(ImageView v) {
		// Returns -1 when the view shows no bitmap, so the result can be compared with an expected
		// width without a type check.
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	// Builds an unsaved photo post (posttype 1). Callers save it themselves after choosing its
	// class and order.
	static ParseObject post(String cls, ParseUser user, String description, ParseFile thumb) {
		ParseObject post = new ParseObject(cls);
		post.put("user", user);
		post.put("description", description);
		post.put("thumb", thumb);
		post.put("posttype", 1);
		return post;
	}

	@Test
	public void profileTabShowsUserCountsAndPostsTwoToARow() throws Exception {
		ParseUser followed = account("Flo", "Wed");
		ParseUser me = account("Pat", "Own");
		ParseUser fan = account("Fan", "One");
		// A following_string equal to the user's id makes the fan count as one follower.
		fan.put("following_string", me.getObjectId());
		fan.save();
		me = signIn(me);
		// The same followed id listed twice must count as one following, and the list is saved
		// back without the duplicate.
		me.put("following", Arrays.asList(followed.getObjectId(), followed.getObjectId()));
		me.put("user_photo", new ParseFile("me.jpg", jpeg(30, 30)));
		me.save();
		ParseFile thumb = new ParseFile("t.jpg", jpeg(8, 8));
		thumb.save();
		for (int i = 0; i < 21; i++)
			post("Post", me, "mine " + i, thumb).save();

		TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
		// Tab 5 is Profile, and showing it sets `DataManager.profileActivity`.
		tabs.getTabHost().setCurrentTab(5);
		ProfileActivity p = DataManager.profileActivity;
		assertEquals("Pat Own", p.usernameTextView.getText().toString());
		// the doubled following id counts once and is written back
		assertEquals("1", p.numberOfFollowingsText.getText().toString());
		waitFor(() -> "1".equals(p.numberOfFollowersText.getText().toString()) && p.postLayout.getChildCount() == 10);
		assertEquals(2, ((TableRow) p.postLayout.getChildAt(9)).getChildCount());
		assertEquals(Arrays.asList(followed.getObjectId()), fetch(me).getList("following"));
		waitFor(() -> shown(p.profileImageView) == 30);
		// Story with no post picked does nothing
		p.onClickStory(null);

		// a full first page offers Load more, which widens the list
		assertEquals(View.VISIBLE, p.loadMoreButton.getVisibility());
		p.loadMoreButton.performClick();
		waitFor(() -> p.postLayout.getChildCount() == 11);
		assertEquals(1, ((TableRow) p.postLayout.getChildAt(10)).getChildCount());

		((TableRow) p.postLayout.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(HistoryItemActivity.class.getName(), started(p));
		assertSame(p.postList.get(1), DataManager.selectedPostObject);
		assertSame(p.postList, DataManager.objectList);
	}

	@Test
	public void profilePhotoFromCameraAndGalleryDropsTheVideo() throws Exception {
		ParseUser me = account("Ph", "Oto");
		// A saved profile video shows the Play button. Without a local recording, tapping it
		// starts nothing.
		me.put("user_video", new ParseFile("v.mp4", new byte[] { 1, 2, 3 }));
		me.save();
		ProfileActivity p = profile();
		assertEquals(View.VISIBLE, p.playProfileVideoButton.getVisibility());
		// with no local recording, Play does nothing
		p.onClickPlayProfileVideo(null);
		assertNull(shadowOf(p).getNextStartedActivity());

		p.onClickUserProfile(null);
		pickItem(0);
		// A camera photo (request 4) replaces the profile photo, clears `user_video` on the server
		// and hides Play.
		takePhoto(p, 4);
		waitFor(() -> !p.mProgressHUD.isShowing());
		assertEquals(View.INVISIBLE, p.playProfileVideoButton.getVisibility());
		ParseUser saved = fetch(me);
		assertNull(saved.get("user_video"));
		String first = saved.getParseFile("user_photo").getName();

		p.onClickUserProfile(null);
		pickItem(1);
		// A 60x80 gallery image (request 5) is uploaded as a new file, so the saved file name
		// differs from the camera upload.
		pick(p, 5, file("DCIM/pic.jpg", jpeg(60, 80)));
		waitFor(() -> !p.mProgressHUD.isShowing());
		assertNotEquals(first, fetch(me).getParseFile("user_photo").getName());

		// the photo opens large
		p.onClickShowProfilePhoto(null);
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(((ImageView) d.findViewById(R.id.UserImageView)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void profileVideoSavesVideoAndFrameAndPlays() throws Exception {
		ParseUser me = account("Vi", "Deo");
		ProfileActivity p = profile();
		assertEquals(View.INVISIBLE, p.playProfileVideoButton.getVisibility());
		p.onClickUserProfile(null);
		pickItem(2);
		// Menu entry 2 starts the recorder with request 6. The first tap on Record starts
		// recording into SocialShare/profilevideo<userId>.mp4 under external storage, and the
		// button then reads "Stop".
		IntentForResult rec = nextForResult(p, RecordProfileVideoActivity.class, 6);
		RecordProfileVideoActivity r = Robolectric.buildActivity(RecordProfileVideoActivity.class, rec.intent).setup().get();
		Button record = (Button) r.findViewById(R.id.RecordButton);
		record.performClick();
		assertEquals("Stop", record.getText().toString());
		String path = Environment.getExternalStorageDirectory() + "/SocialShare/profilevideo" + me.getObjectId() + ".mp4";
		assertEquals(path, shadowOf(r.preview.recorder).getOutputPath());
		// what the recorder leaves: the file, and a frame for the thumbnail
		byte[] video = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 9, 9 };
		file(path.substring(path.indexOf("SocialShare")), video);
		videoFrame(path, 64, 48, 0, 0);
		record.performClick();
		assertTrue(r.isFinishing());
		shadowOf(p).receiveResult(rec.intent, shadowOf(r).getResultCode(), null);

		waitFor(() -> p.playProfileVideoButton.getVisibility() == View.VISIBLE);
		ParseUser saved = fetch(me);
		assertArrayEquals(video, saved.getParseFile("user_video").getData());
		assertNotNull(saved.getParseFile("user_photo"));

		p.playProfileVideoButton.performClick();
		Intent play = shadowOf(p).getNextStartedActivity();
		VideoPlayerActivity v = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		ShadowVideoView view = shadowOf(v.videoView);
		// Play now starts the player on the local file path rather than a server URL, and the
		// video view is started at once.
		assertEquals(path, view.getVideoURIString());
		assertEquals(ShadowVideoView.START, view.getCurrentVideoState());
	}

	@Test
	public void desktopFromCameraAndGalleryShowsOnHome() throws Exception {
		ParseUser me = account("Des", "Ktop");
		ProfileActivity p = profile();
		p.onClickDesktop(null);
		pickItem(0);
		// The desktop picker uses request 2 for the camera and 3 for the gallery. The camera's
		// 40-wide JPEG then appears on Home's thumbnail.
		takePhoto(p, 2);
		waitForServer(() -> fetch(me).getParseFile("desktop_photo") != null);
		String first = fetch(me).getParseFile("desktop_photo").getName();

		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		ImageView desktop = (ImageView) home.findViewById(R.id.ThumbImageView);
		waitFor(() -> shown(desktop) == 40);

		p.onClickDesktop(null);
		pickItem(1);
		pick(p, 3, file("DCIM/desk.jpg", jpeg(50, 20)));
		waitForServer(() -> !first.equals(fetch(me).getParseFile("desktop_photo").getName()));
	}

	@Test
	public void musicGoesToTheFirstFreeSlotPlaysAndIsDeleted() throws Exception {
		ParseUser me = account("Mu", "Sic");
		me.put("user_music1", new ParseFile("a.mp3", new byte[] { 1 }));
		me.put("user_music3", new ParseFile("c.mp3", new byte[] { 3 }));
		me.save();
		ProfileActivity p = profile();
		assertEquals(2, p.musicLayout.getChildCount());

		p.onClickMusicUpload(null);
		String song = file("Music/song.mp3", new byte[] { 'I', 'D', '3', 2 });
		pick(p, 1, song);
		waitFor(() -> p.musicLayout.getChildCount() == 3);
		ParseUser saved = fetch(me);
		assertArrayEquals(new byte[] { 'I', 'D', '3', 2 }, saved.getParseFile("user_music2").getData());
		assertTrue(saved.getParseFile("user_music2").getName().endsWith("file.mp3"));
		assertEquals(song, saved.getString("user_music2_localpath"));

		// all three slots taken
		p.onClickMusicUpload(null);
		assertNull(shadowOf(p).getNextStartedActivityForResult());
		assertEquals("User can upload 3 music files", alertMessage());

		Button button = (Button) p.musicLayout.getChildAt(2);
		// Each music button's tag is its slot number as a string, which is how taps and long
		// presses find the slot.
		assertEquals("2", button.getTag());
		// Registering media info for the local path lets the shadow player play it. A tap plays,
		// and the next tap pauses.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(p, Uri.parse(song)), new ShadowMediaPlayer.MediaInfo(1000, 0));
		button.performClick();
		assertTrue(p.player.isPlaying());
		// a long press whose dialog is cancelled leaves the next tap working: it pauses
		button.performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		waitFor(() -> true);
		button.performClick();
		assertFalse(p.player.isPlaying());

		button.performLongClick();
		// Confirming delete clears user_music2 and its local path (saved as an empty string), and
		// leaves slot 3 untouched.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> p.musicLayout.getChildCount() == 2);
		saved = fetch(me);
		assertNull(saved.get("user_music2"));
		assertEquals("", saved.getString("user_music2_localpath"));
		assertNotNull(saved.get("user_music3"));
	}

	@Test
	public void followersAndFollowingListsOpenProfiles() throws Exception {
		ParseUser followed = account("Fol", "Lowed");
		ParseUser me = account("Li", "Sts");
		ParseUser fan = account("Fol", "Lower");
		// The fan's following_string lists another id before the user's, so the follower count
		// must match the id anywhere in the string.
		fan.put("following_string", "x," + me.getObjectId());
		fan.save();
		me = signIn(me);
		// who follows nobody still has their followers counted
		ProfileActivity before = profile();
		waitFor(() -> "1".equals(before.numberOfFollowersText.getText().toString()));
		me.put("following", Arrays.asList(followed.getObjectId()));
		me.save();
		ProfileActivity p = profile();

		p.numberOfFollowersText.performClick();
		FollowersListActivity followers = Robolectric.buildActivity(FollowersListActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		opensOnlyUser(followers.userListView, fan, followers);

		p.numberOfFollowingsText.performClick();
		FollowingListActivity following = Robolectric.buildActivity(FollowingListActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		opensOnlyUser(following.userListView, followed, following);

		// someone who follows nobody: no query, nothing shown
		DataManager.showFollowingUser = fan;
		FollowingListActivity none = Robolectric.buildActivity(FollowingListActivity.class).setup().get();
		settle(300);
		assertNull(none.mProgressHUD);
		assertEquals(0, none.userListView.getAdapter().getCount());
	}

	static void opensOnlyUser(ListView list, ParseUser user, Activity a) {
		// Waits for exactly one row, checks that it shows the user's name, taps it and expects
		// that user's profile to open through `DataManager.selectedUser`.
		waitFor(() -> list.getAdapter().getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(user.getString("name"), ((TextView) row.findViewById(R.id.UsernameTextView)).getText().toString());
		list.performItemClick(row, 0, 0);
		assertEquals(UserProfileActivity.class.getName(), started(a));
		assertEquals(user.getObjectId(), DataManager.selectedUser.getObjectId());
	}

	@Test
	public void infoShowsNameGenderBirthdayAboutAndPhone() throws Exception {
		ParseUser me = account("In", "Fo");
		me.put("birth", "1990-02-03");
		me.put("resume", "About In Fo");
		me.put("phone", "555-0101");
		me.save();
		profile().onClickInfos(null);
		String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		// The info dialog lists, in order, the name, the gender stored by `account`, then birth,
		// resume and phone as saved.
		assertEquals("In Fo\nMale\n1990-02-03\nAbout In Fo\n555-0101\n", shown);
	}

	@Test
	public void historyShowsPostsAndDirectPostsNewestFirst() throws Exception {
		ParseUser me = account("His", "Tory");
		ParseFile thumb = new ParseFile("t.jpg", jpeg(8, 8));
		thumb.save();
		// Posts of both classes, saved 20 ms apart, so their creation times differ. The history
		// merges them newest first across classes.
		for (String[] p : new String[][] { { "Post", "oldest" }, { "Post_User", "middle" }, { "Post", "newest" } }) {
			post(p[0], me, p[1], thumb).save();
			Thread.sleep(20);
		}
		ProfileActivity p = profile();
		p.onClickHistory(null);
		ActivityController<HistoryActivity> c = Robolectric.buildActivity(
				HistoryActivity.class, shadowOf(p).getNextStartedActivity()).create().start().resume();
		HistoryActivity h = c.get();
		// resumed again while it loads, it loads once
		Dialog loading = h.mProgressHUD;
		c.pause().resume();
		GridView grid = h.postGrid;
		waitFor(() -> grid.getAdapter() != null && !h.mProgressHUD.isShowing());
		assertFalse(loading.isShowing());
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			shown.add(texts(grid.getAdapter().getView(i, null, grid)).trim());
		assertEquals(Arrays.asList("newest", "middle", "oldest"), shown);

		// Position 1 is the middle post, the Post_User one, so the selected post keeps its class
		// when opened.
		grid.performItemClick(null, 1, 0);
		assertEquals(HistoryItemActivity.class.getName(), started(h));
		assertEquals("Post_User", DataManager.selectedPostObject.getClassName());
	}
}
