/*
 * Exercises the posting flow end to end against the live backend: recording, gallery picks,
 * photos, voice notes, titles and slide shows, each ending in saved Post or Post_User rows. Each
 * test writes the media files the app expects under external storage, drives the activities
 * through Robolectric, and forwards started intents and result codes between them by hand. It then
 * queries the backend for what was saved. Static DataManager fields carry state between screens,
 * so clear resets them before every test, and quiet lets pending home-screen loading finish after
 * any test that built the tab bar.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.midenix.widget.contactslistview.ContactsListView;
import com.melsanor.adapter.StandardArrayAdapter;
import com.melsanor.model.DataManager;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.NIOUtils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.containers.mp4.demuxer.AbstractMP4DemuxerTrack;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Camera and posting: recording, photos, slide shows, titles, and posting to followers or publicly, on the real backend. */
@Config(shadows = { TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class, TestSupport.RealTabActivity.class,
		TestSupport.RealActivityGroup.class, TestSupport.TabActivities.class, TestSupport.JpegCamera.class })
public class PostingTest extends TestSupport {

	// Folder holding the app's working media (video.mp4, audio.3gp, slide pictures), set in clear
	// from the current external storage root.
	String DIR;
	// Set only by tabBar; quiet uses null here to skip settling in tests that never built the tab
	// bar.
	TabBarActivity tabs;

	@Before
	public void clear() {
		// DataManager fields are static and outlive each activity and test, so a photo, gallery
		// flag, post type or server time left by one test would change the next one's flow.
		DataManager.photo = null;
		DataManager.galleryFlag = false;
		DataManager.nPostType = 0;
		DataManager.serverTime = null;
		DIR = Environment.getExternalStorageDirectory() + "/SocialShare";
	}

	/** A small real MP4 of solid frames (the device's recording), and its frame for the retriever stand-in. */
	static byte[] video(String path, int frames, int rgb) throws Exception {
		// The encoder writes straight to the path, so folders such as SocialShare or DCIM must
		// exist first.
		new File(path).getParentFile().mkdirs();
		SequenceEncoder enc = new SequenceEncoder(new File(path));
		// The RGB plane holds interleaved R, G, B triplets, so the loop steps by 3; for 0x3366CC
		// each pixel becomes 0x33, 0x66, 0xCC.
		Picture pic = Picture.create(64, 48, ColorSpace.RGB);
		int[] d = pic.getPlaneData(0);
		for (int i = 0; i < d.length; i += 3) {
			d[i] = (rgb >> 16) & 255;
			d[i + 1] = (rgb >> 8) & 255;
			d[i + 2] = rgb & 255;
		}
		// Every frame is the same picture, so any decoded frame shows the one solid colour.
		for (int i = 0; i < frames; i++)
			enc.encodeNativeFrame(pic);
		enc.finish();
		// Registers the file's frame as 64x48 with a duration of frames * 40 (200 for 5 frames)
		// and an opaque colour, which is what PostActivity's thumbnail later shows.
		videoFrame(path, 64, 48, frames * 40, 0xFF000000 | rgb);
		// The exact bytes are returned so tests can compare them with the uploaded ParseFile.
		return Files.readAllBytes(new File(path).toPath());
	}

	ParseUser follower(String first, String last, ParseUser me) throws Exception {
		ParseUser u = account(first, last);
		// Puts my object id as the second comma-separated entry of following_string, so the
		// follower list must find it past the start of the string.
		u.put("following_string", "x," + me.getObjectId());
		u.save();
		return u;
	}

	/** The tab bar, once its home screen has read the server's time (the posts' posttime). */
	void tabBar() {
		tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
		// Posts take their posttime from serverTime, so tests wait for the home screen to load it
		// before posting.
		waitFor(() -> DataManager.serverTime != null);
	}

	/** Lets the home screen's loading (at the start, and on going back to Home) end within its own test. */
	@After
	public void quiet() {
		// Only after the tab bar was built; its home screen may still be loading and would
		// otherwise spill into the next test.
		if (tabs != null)
			settle(2500);
	}

	static <T extends Activity> T next(Activity from, Class<T> c) {
		// Peeks first so the class can be checked, then getNextStartedActivity consumes the
		// intent, so a later call sees the next one.
		Intent i = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing started", i);
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	List<ParseObject> posts(String table, ParseUser me) throws Exception {
		ParseQuery<ParseObject> q = ParseQuery.getQuery(table);
		// Returns every row whose user is me, so counts include all of this account's posts in
		// that table.
		q.whereEqualTo("user", me);
		return q.find();
	}

	/** Posts from PostActivity through PublicPostActivity with the given description, and waits for the post. */
	void postPublicly(PostActivity post, int button, String description) {
		// The click starts PublicPostActivity for a result; its intent is taken from the shadow
		// and built by hand.
		post.onClickPost(null);
		Intent i = shadowOf(post).getNextStartedActivityForResult().intent;
		PublicPostActivity pub = Robolectric.buildActivity(PublicPostActivity.class, i).setup().get();
		((EditText) pub.findViewById(R.id.descTextId)).setText(description);
		pub.findViewById(button).performClick();
		assertTrue(pub.isFinishing());
		// The result code PublicPostActivity set is handed back to PostActivity, which then
		// uploads and finishes; the upload runs off the main thread, hence the wait.
		shadowOf(post).receiveResult(i, shadowOf(pub).getResultCode(), null);
		waitFor(() -> post.isFinishing());
	}

	@Test
	public void recordVideoThenSendToTheCheckedFollowers() throws Exception {
		ParseUser me = account("Rae", "Lund");
		ParseUser zed = follower("Zed", "Ames", me), ann = follower("ann", "Bell", me), bo = follower("Bo", "Cole", me);
		signIn(me);
		tabBar();

		// the Camera tab opens a recorder above the tab bar, which closes once the video is taken
		tabs.getTabHost().setCurrentTab(2);
		// Tab 2 is the Camera tab; switching to it starts the recorder, taken here from the tab
		// bar's started activities.
		RecordVideoActivity rec = next(tabs, RecordVideoActivity.class);
		Button record = (Button) rec.findViewById(R.id.RecordButton);
		record.performClick();
		assertEquals("Stop", record.getText().toString());
		// The device's recording is written between Start and Stop, as the recorder reads
		// video.mp4 after stopping.
		byte[] mp4 = video(DIR + "/video.mp4", 5, 0x3366CC);
		// A leftover photo is set so the assertion after Stop shows that stopping a video clears
		// it.
		DataManager.photo = solid(4, 4, Color.RED);
		record.performClick();
		assertNull(DataManager.photo);
		assertTrue(rec.isFinishing());
		PostActivity post = next(rec, PostActivity.class);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) post.findViewById(R.id.ThumbImageView)).getDrawable()).getBitmap();
		// 0xFF3366CC is the opaque colour registered by video, so the thumbnail was built from the
		// recorded file.
		assertEquals(0xFF3366CC, thumb.getPixel(10, 10));

		String desc = "clip " + System.nanoTime();
		((EditText) post.findViewById(R.id.DescriptionEditText)).setText(desc);
		post.findViewById(R.id.SendButton).performClick();
		Intent i = shadowOf(post).getNextStartedActivityForResult().intent;
		SendPostActivity send = Robolectric.buildActivity(SendPostActivity.class, i).setup().get();
		ContactsListView list = (ContactsListView) send.findViewById(R.id.section_list_view);
		waitFor(() -> list.getAdapter() != null);
		// sorted by name, each first letter heading its run
		ListAdapter rows = list.getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int r = 0; r < rows.getCount(); r++)
			shown.add(texts(rows.getView(r, null, list)).trim());
		// The order ignores case (ann before Bo) while headings are upper case; rows are 0 A, 1
		// ann, 2 B, 3 Bo, 4 Z, 5 Zed.
		assertEquals("[A, ann Bell, B, Bo Cole, Z, Zed Ames]", shown.toString());

		// none checked: cancelled, nothing posted
		send.findViewById(R.id.btnSendPost).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(send).getResultCode());
		assertTrue(send.isFinishing());
		// A cancelled send leaves PostActivity open, so the user can pick again without
		// re-recording.
		shadowOf(post).receiveResult(i, Activity.RESULT_CANCELED, null);
		assertFalse(post.isFinishing());
		assertEquals(0, posts("Post_User", me).size());

		// Built again from the same intent, as a second tap on Send would open it.
		send = Robolectric.buildActivity(SendPostActivity.class, i).setup().get();
		ContactsListView list2 = (ContactsListView) send.findViewById(R.id.section_list_view);
		waitFor(() -> list2.getAdapter() != null);
		((CheckBox) list2.getAdapter().getView(1, null, list2).findViewById(R.id.row_chkItem)).setChecked(true);
		((CheckBox) list2.getAdapter().getView(5, null, list2).findViewById(R.id.row_chkItem)).setChecked(true);
		send.findViewById(R.id.btnSendPost).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(send).getResultCode());
		shadowOf(post).receiveResult(i, Activity.RESULT_OK, null);
		// On RESULT_OK PostActivity saves one Post_User row per checked follower and then
		// finishes.
		waitFor(() -> post.isFinishing());

		List<ParseObject> sent = posts("Post_User", me);
		assertEquals(2, sent.size());
		List<String> targets = new ArrayList<String>();
		for (ParseObject p : sent) {
			targets.add(p.getParseUser("targetuser").getObjectId());
			assertEquals(desc, p.getString("description"));
			// Posttype 0 marks a video post, set by the recorder path.
			assertEquals(0, p.getInt("posttype"));
			assertArrayEquals(mp4, p.getParseFile("video").getData());
			assertNotNull(p.getParseFile("thumb"));
		}
		assertTrue(targets.contains(ann.getObjectId()) && targets.contains(zed.getObjectId()));
		assertFalse(targets.contains(bo.getObjectId()));
		// After sending, the tab bar returns to tab 0, Home.
		assertEquals(0, tabs.getTabHost().getCurrentTab());

		// the user list adapter: a recycled row shows its own user's check, and keeps the others'
		ArrayList<Integer> chk = new ArrayList<Integer>(Arrays.asList(1, 0));
		StandardArrayAdapter users = new StandardArrayAdapter(send, new ArrayList<ParseUser>(Arrays.asList(ann, bo)), chk);
		View row = users.getView(0, null, null);
		assertTrue(((CheckBox) row.findViewById(R.id.row_chkItem)).isChecked());
		// Passing the first row as convertView reuses it for bo; the box must show bo's 0, not
		// ann's 1 still set on the view.
		assertFalse(((CheckBox) users.getView(1, row, null).findViewById(R.id.row_chkItem)).isChecked());
		// Rebinding the recycled row must not write its box state back into the list, so ann's
		// flag stays 1.
		assertEquals(Arrays.asList(1, 0), chk);
	}

	@Test
	public void postPubliclyNeedsADescription() throws Exception {
		ParseUser me = account("Sol", "Mer");
		tabBar();
		// A recording is written first, since PostActivity reads video.mp4 and its thumbnail frame
		// on start.
		byte[] mp4 = video(DIR + "/video.mp4", 3, 0x808080);
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		post.onClickPost(null);
		Intent i = shadowOf(post).getNextStartedActivityForResult().intent;
		PublicPostActivity pub = Robolectric.buildActivity(PublicPostActivity.class, i).setup().get();
		pub.findViewById(R.id.btnPublicPost).performClick();
		// An empty description is refused with an alert, and the screen stays open so it can be
		// filled in.
		assertEquals("Please input the description", alertMessage());
		assertFalse(pub.isFinishing());

		String desc = "to all " + System.nanoTime();
		// The follower button saves a Post row with filter Follower, while the public button, used
		// in other tests, saves Public.
		postPublicly(post, R.id.btnFollowerPost, desc);
		List<ParseObject> mine = posts("Post", me);
		assertEquals(1, mine.size());
		ParseObject p = mine.get(0);
		assertEquals("Follower", p.getString("filter"));
		assertEquals(desc, p.getString("description"));
		assertArrayEquals(mp4, p.getParseFile("video").getData());
		assertNotNull(p.getParseFile("thumb").getData());
		// No voice note was recorded, so no audio file is attached.
		assertNull(p.getParseFile("audio"));
	}

	@Test
	public void voiceNoteIsAttachedAsAudio() throws Exception {
		ParseUser me = account("Vi", "Noa");
		tabBar();
		video(DIR + "/video.mp4", 3, 0x808080);
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		post.onClickMic(null);
		// The mic shows a progress dialog while recording; its positive button stops the take.
		ProgressDialog dlg = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		// the device's recording of the Mic
		byte[] voice = ("voice " + System.nanoTime()).getBytes();
		// The audio file must exist before Stop, as stopping reads SocialShare/audio.3gp to attach
		// it.
		file("SocialShare/audio.3gp", voice);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs pending main-thread work so the dialog's dismissal takes effect before it is
		// checked.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(dlg.isShowing());

		postPublicly(post, R.id.btnPublicPost, "with voice " + System.nanoTime());
		ParseObject p = posts("Post", me).get(0);
		assertEquals("Public", p.getString("filter"));
		assertArrayEquals(voice, p.getParseFile("audio").getData());

		// stopped, then recorded again and cancelled: the cancelled take is not attached
		PostActivity again = Robolectric.buildActivity(PostActivity.class).setup().get();
		again.onClickMic(null);
		// The first take is stopped and kept, then a second take is started and cancelled; the
		// assertion below shows the cancel drops the audio altogether, not only the second take.
		voiceDialog(DialogInterface.BUTTON_POSITIVE);
		again.onClickMic(null);
		voiceDialog(DialogInterface.BUTTON_NEGATIVE);
		postPublicly(again, R.id.btnPublicPost, "cancelled voice");
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Post");
		q.whereEqualTo("description", "cancelled voice");
		// Looked up by its fixed description, as this account has two Post rows by now.
		assertNull(q.getFirst().getParseFile("audio"));
	}

	@Test
	@Config(shadows = NoStorageRecorder.class)
	public void voiceNoteWithoutStorageSaysWhy() {
		PostActivity post = Robolectric.buildActivity(PostActivity.class).setup().get();
		post.onClickMic(null);
		// The NoStorageRecorder shadow makes recording fail, and the alert shows the failure's
		// message.
		assertEquals("storage unavailable", alertMessage());
	}

	@Test
	public void aVideoFromTheGalleryIsTheOnePosted() throws Exception {
		ParseUser me = account("Gil", "Ory");
		tabBar();
		// A recording is written too, so the test can tell the picked file from video.mp4.
		video(DIR + "/video.mp4", 3, 0x808080);
		File picked = new File(Environment.getExternalStorageDirectory(), "DCIM/picked.mp4");
		byte[] mp4 = video(picked.getPath(), 4, 0x20A020);

		RecordVideoActivity rec = Robolectric.buildActivity(RecordVideoActivity.class).setup().get();
		rec.onClickGallery(null);
		Intent pick = shadowOf(rec).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery answers with a file Uri; RecordVideoActivity goes on to PostActivity with
		// that video and ends itself.
		shadowOf(rec).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		PostActivity post = next(rec, PostActivity.class);
		assertTrue(rec.isFinishing());
		// The flag is back to false once the pick has been handled, so a later recording is not
		// taken for a gallery pick.
		assertFalse(DataManager.galleryFlag);
		Bitmap thumb = ((BitmapDrawable) ((ImageView) post.findViewById(R.id.ThumbImageView)).getDrawable()).getBitmap();
		// 0xFF20A020 is the picked file's colour, not the grey recording's, so the thumbnail came
		// from the pick.
		assertEquals(0xFF20A020, thumb.getPixel(1, 1));

		postPublicly(post, R.id.btnPublicPost, "picked " + System.nanoTime());
		assertArrayEquals(mp4, posts("Post", me).get(0).getParseFile("video").getData());
	}

	@Test
	public void takeAPhotoMakesAPhotoPost() throws Exception {
		ParseUser me = account("Pho", "Tay");
		tabBar();
		SelectTypeActivity type = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
		type.findViewById(R.id.btnTakePhoto).performClick();
		RecordPhotoActivity cam = next(type, RecordPhotoActivity.class);
		// JpegCamera hands this 40x30 JPEG to the capture callback, which decodes it into
		// DataManager.photo.
		JpegCamera.jpeg = image(40, 30, 0xC03020, "jpg");
		cam.onClickCapture(null);
		assertEquals(40, DataManager.photo.getWidth());
		assertTrue(cam.isFinishing());
		PostActivity post = next(cam, PostActivity.class);

		postPublicly(post, R.id.btnPublicPost, "photo " + System.nanoTime());
		ParseObject p = posts("Post", me).get(0);
		// Posttype 1 marks a photo post: the picture goes up as the thumb and no video is
		// attached.
		assertEquals(1, p.getInt("posttype"));
		assertNull(p.get("video"));
		byte[] jpg = p.getParseFile("thumb").getData();
		// The height is checked because the photo is 40x30, so the upload kept the captured
		// image's size.
		assertEquals(30, ImageIO.read(new java.io.ByteArrayInputStream(jpg)).getHeight());
	}

	@Test
	public void selectTypeOpensEachRecorderAndExitsHome() throws Exception {
		account("Sel", "Ect");
		tabBar();
		SelectTypeActivity type = Robolectric.buildActivity(SelectTypeActivity.class).setup().get();
		// Set to 1 first so the video button is seen to reset it to 0.
		DataManager.nPostType = 1;
		type.findViewById(R.id.btnRecordVideo).performClick();
		assertEquals(RecordVideoActivity.class.getName(), shadowOf(type).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, DataManager.nPostType);
		type.findViewById(R.id.btnTakePhoto).performClick();
		assertEquals(RecordPhotoActivity.class.getName(), shadowOf(type).getNextStartedActivity().getComponent().getClassName());
		assertEquals(1, DataManager.nPostType);
		type.findViewById(R.id.btnSliderShow).performClick();
		// The slide show opens RecordActivity and, being made into a video, counts as type 0.
		assertEquals(RecordActivity.class.getName(), shadowOf(type).getNextStartedActivity().getComponent().getClassName());
		assertEquals(0, DataManager.nPostType);

		tabs.getTabHost().setCurrentTab(2);
		// From the Camera tab, both Exit and the Back key switch the tab bar back to Home, tab 0.
		type.findViewById(R.id.btnExit).performClick();
		assertEquals(0, tabs.getTabHost().getCurrentTab());
		tabs.getTabHost().setCurrentTab(2);
		// onKeyDown returns true, so the Back key is consumed rather than closing the activity.
		assertTrue(type.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(0, tabs.getTabHost().getCurrentTab());
	}

	@Test
	public void addTitleDrawsTheTitleAtItsPlaceInItsColourAndSize() throws Exception {
		DataManager.bitmap = solid(100, 80, Color.BLUE);
		AddTitleActivity a = Robolectric.buildActivity(AddTitleActivity.class).setup().get();
		EditText title = (EditText) a.findViewById(R.id.TitleEditText);
		title.setText("Hi");
		// The colour swatches are found by their tag, the colour as a hex string.
		a.getWindow().getDecorView().findViewWithTag("#FF0000").performClick();
		assertEquals(Color.RED, title.getCurrentTextColor());
		a.fontClicked(null);
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Six presses of Up end at 16, the size shown once OK is pressed.
		for (int n = 0; n < 6; n++)
			dlg.findViewById(R.id.btnUp).performClick();
		dlg.findViewById(R.id.btnOK).performClick();
		assertEquals("16", ((TextView) dlg.findViewById(R.id.txtValue)).getText().toString());

		// drag the title by (30, 20)
		View bg = a.findViewById(R.id.BackgroundImageView);
		long t = SystemClock.uptimeMillis();
		// Down at (10, 10), then moves to (25, 20) and (40, 30): each move shifts the title by its
		// own delta, (15, 10) twice, ending at margins (30, 20).
		bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 25, 20, 0));
		bg.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 40, 30, 0));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) title.getLayoutParams();
		assertEquals(30, lp.leftMargin);
		assertEquals(20, lp.topMargin);

		// Saving draws the title onto the picture and stores the result in DataManager.bitmap.
		a.onClickSave(null);
		assertTrue(a.isFinishing());
		Bitmap out = DataManager.bitmap;
		// The output is as wide as the background view, not the 100x80 source picture.
		assertEquals(bg.getWidth(), out.getWidth());
		// the title (16sp, red) is drawn over the picture at its place, the picture kept around it
		// (Robolectric's legacy canvas, the one that runs on Arm too, rasterises no glyphs)
		assertEquals(16 * a.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);
		// Inside the title's box, which starts at (30, 20), pixels are no longer blue, up to its
		// bottom-right corner.
		assertNotEquals(Color.BLUE, out.getPixel(31, 21));
		assertNotEquals(Color.BLUE, out.getPixel(30 + title.getWidth() - 1, 20 + title.getHeight() - 1));
		// Just left of, above and below the box the picture stays blue, so only the title's area
		// was drawn.
		assertEquals(Color.BLUE, out.getPixel(29, 21));
		assertEquals(Color.BLUE, out.getPixel(31, 19));
		assertEquals(Color.BLUE, out.getPixel(31, 20 + title.getHeight() + 1));
	}


	@Test
	public void slideShowEncodesThePicturesInTurnForTheirDurations() throws Exception {
		ParseUser me = account("Sli", "Dee");
		tabBar();
		RecordActivity rec = Robolectric.buildActivity(RecordActivity.class).setup().get();
		// RecordActivity registers itself in DataManager so other screens can reach it.
		assertSame(rec, DataManager.recordActivity);
		int[] frames = { R.id.Frame1ImageView, R.id.Frame2ImageView, R.id.Frame3ImageView };
		int[] borders = { R.id.FrameBorder1ImageView, R.id.FrameBorder2ImageView, R.id.FrameBorder3ImageView };
		int[] colours = { 0x000000, 0x808080, 0xFFFFFF };
		// Presses of Down per slide; from the default these give 3 s, 1 s and 2 s.
		int[] downs = { 0, 2, 1 };
		for (int f = 0; f < 3; f++) {
			File pic = new File(file("SocialShare/pic" + f + ".png", image(64, 48, colours[f], "png")));
			rec.findViewById(frames[f]).performClick();
			for (int b = 0; b < 3; b++)
				assertEquals(b == f, rec.findViewById(borders[b]).getVisibility() == View.VISIBLE);
			Intent pick = shadowOf(rec).getNextStartedActivityForResult().intent;
			shadowOf(rec).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
			// After a pick, AddTitleActivity is started for the picture before it fills the frame.
			Intent t = shadowOf(rec).getNextStartedActivityForResult().intent;
			assertEquals(AddTitleActivity.class.getName(), t.getComponent().getClassName());
			// Only the first slide gets a title; saving puts the titled picture in
			// DataManager.bitmap.
			if (f == 0) {
				AddTitleActivity a = Robolectric.buildActivity(AddTitleActivity.class, t).setup().get();
				((EditText) a.findViewById(R.id.TitleEditText)).setText("Day one");
				a.onClickSave(null);
			}
			// Even with RESULT_CANCELED the frame shows DataManager.bitmap, the very object,
			// titled or not.
			shadowOf(rec).receiveResult(t, Activity.RESULT_CANCELED, null);
			assertSame(DataManager.bitmap, ((BitmapDrawable) ((ImageView) rec.findViewById(frames[f])).getDrawable()).getBitmap());
			// 3 s, 1 s, 2 s
			rec.onClickDuration(null);
			Dialog dlg = ShadowDialog.getLatestDialog();
			for (int n = 0; n < downs[f]; n++)
				dlg.findViewById(R.id.btnDown).performClick();
			dlg.findViewById(R.id.btnOK).performClick();
		}
		// Drains the pick and title intents so the next started activity is the one after Make
		// Video.
		while (shadowOf(rec).getNextStartedActivity() != null)
			;
		// A leftover photo is set so making the video is seen to clear it.
		DataManager.photo = solid(4, 4, Color.RED);
		rec.findViewById(R.id.MakeVideoButton).performClick();
		// Encoding runs in the background; the next started activity marks its end.
		waitFor(() -> shadowOf(rec).peekNextStartedActivity() != null);
		assertNull(DataManager.photo);
		assertTrue(rec.isFinishing());

		File mp4 = new File(DIR, "video.mp4");
		AbstractMP4DemuxerTrack track = new MP4Demuxer(NIOUtils.readableFileChannel(mp4)).getVideoTrack();
		// 150 frames over 6 s is 25 per second: 3 s gives frames 0-74, 1 s 75-99 and 2 s 100-149.
		assertEquals(150, track.getFrameCount());
		assertEquals(6.0, track.getDuration().scalar(), 0.01);
		// the pictures in turn: frames 0-74 (with the title), 75-99, 100-149; each run the same picture
		List<String> coded = new ArrayList<String>();
		for (int n = 0; n < 150; n++) {
			// Each coded frame is read into a 1 MiB buffer and kept as Base64 text for comparison.
			java.nio.ByteBuffer data = track.nextFrame(java.nio.ByteBuffer.allocate(1 << 20)).getData();
			coded.add(java.util.Base64.getEncoder().encodeToString(NIOUtils.toArray(data)));
		}
		for (int n = 1; n < 150; n++)
			assertEquals("frame " + n, n != 75 && n != 100, coded.get(n).equals(coded.get(n - 1)));

		// Registers the slide show's frame as 320x240 with duration 6000 and grey, before
		// PostActivity reads it for the thumbnail.
		videoFrame(mp4.getPath(), 320, 240, 6000, Color.GRAY);
		PostActivity post = next(rec, PostActivity.class);
		postPublicly(post, R.id.btnPublicPost, "slides " + System.nanoTime());
		// The uploaded video is the encoded slide show file itself, byte for byte.
		assertArrayEquals(Files.readAllBytes(mp4.toPath()), posts("Post", me).get(0).getParseFile("video").getData());
	}
}
