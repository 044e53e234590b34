/*
 * Base class for the Robolectric tests: it signs up and signs in Parse accounts, idles the main
 * looper until asynchronous callbacks have run, reads dialogs and view trees, and fakes device
 * parts. Every helper that creates or signs in a user also sets DataManager.currentuser, which
 * activities read, so a test builds its activities after choosing the user. After each test
 * resetParse clears Parse's static state and the app user, so the next test's Application can
 * initialize again. The tab shadows let the platform tab code run, while TabActivities builds each
 * tab's activity once and keeps track of which one is resumed.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.app.LocalActivityManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowViewGroup;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

/**
 * The tests' shared helper: accounts on the real backend (stubs/run-backend.sh), waiting on the main
 * looper for Parse callbacks, the push stand-in's log, the host's part of the tab bar (shadows that
 * let the real TabHost, TabActivity and ActivityGroup run, and build each tab's activity with Robolectric),
 * and the device's stand-ins that several tests share (camera picture, media store, pictures and videos).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	/**
	 * Every account shares this password, so helpers can sign in again without being told it.
	 */
	public static final String PASSWORD = "secret1";

	/** Parse.initialize runs once a process: undo it so that the next test's Application can run it. */
	@After
	public void resetParse() throws Exception {
		// its offline command cache never started its connectivity notifier here, and fails to stop it
		java.lang.reflect.Field queue = Parse.class.getDeclaredField("eventuallyQueue");
		// eventuallyQueue and destroy are private to Parse, hence reflection; the queue is cleared
		// before destroy runs.
		queue.setAccessible(true);
		queue.set(null, null);
		java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		// Clearing the static user keeps one test's account out of the next test's activities.
		DataManager.currentuser = null;
	}

	/** Signs up a new account named "first last" with a unique email, and leaves it signed in. */
	public static ParseUser account(String first, String last) throws Exception {
		// Eight characters of a random UUID make the username and email unique; the username joins
		// the lowercase names with a space and puts the tag after a colon.
		String tag = UUID.randomUUID().toString().substring(0, 8);
		ParseUser user = new ParseUser();
		user.setUsername(first.toLowerCase() + " " + last.toLowerCase() + ":" + tag);
		user.setPassword(PASSWORD);
		user.setEmail(first.toLowerCase() + "." + tag + "@example.com");
		user.put("name", first + " " + last);
		// Stored defaults that the settings screen test expects to see at start.
		user.put("gender", "Male");
		user.put("likevoice_privacy", true);
		// signUp is synchronous and leaves this user as Parse's current user, which is then copied
		// into DataManager.
		user.signUp();
		DataManager.currentuser = ParseUser.getCurrentUser();
		return DataManager.currentuser;
	}

	/** Signs in as the given account (made by account()) and makes it the app's current user. */
	public static ParseUser signIn(ParseUser user) throws Exception {
		// Signs in with the email and the shared PASSWORD, so it fails for an account whose
		// password a test changed.
		DataManager.currentuser = ParseUser.logIn(user.getEmail(), PASSWORD);
		return DataManager.currentuser;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		// The condition is checked after every idle, so one that already holds returns after a
		// single idle; otherwise polling stops after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// Fails the test with this message once the deadline has passed.
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				// The pause lets background threads finish their network work and post callbacks
				// for the next idle.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** waitFor with a condition that reads the server: while it throws, it does not hold yet. */
	public static void waitForServer(Callable<Boolean> condition) {
		// A condition that throws, for example because an object is not on the server yet, counts
		// as false until the deadline.
		waitFor(() -> {
			try {
				return condition.call();
			} catch (Exception e) {
				return false;
			}
		});
	}

	/** Runs the main looper for the given time, for work that shows no sign when it is done. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		// settle(0) still idles the looper once before the time check passes.
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** The push stand-in's records, a JSON array of {at, body}: a test looks for its own users' ids in them. */
	public static String pushes() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:1337/push-log").openStream()) {
			// The \A delimiter makes next() return the whole response at once; an empty response
			// makes it throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Every text that the view tree shows, one a line. */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		// Only each view's own visibility is checked, so a visible TextView inside an invisible
		// parent is still included.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
	}

	/** The user, or the object, as the server has it now. */
	public static ParseUser fetch(ParseUser u) throws Exception {
		// A fresh query each time, so the result is the server's copy rather than the passed
		// object.
		return ParseUser.getQuery().get(u.getObjectId());
	}

	public static ParseObject fetch(ParseObject o) throws Exception {
		return ParseQuery.getQuery(o.getClassName()).get(o.getObjectId());
	}

	public static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The latest alert dialog's message, or null. */
	public static String alertMessage() {
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown or the latest one has no message, as with an item-list
		// dialog.
		return dlg == null || shadowOf(dlg).getMessage() == null ? null : shadowOf(dlg).getMessage().toString();
	}

	/** A real JPEG (or PNG) file's bytes of one colour. */
	public static byte[] image(int w, int h, int rgb, String format) {
		// RGB with no alpha channel, so the same image can be written as jpg or png.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false without throwing when no writer exists for the format,
			// which leaves the result empty.
			ImageIO.write(img, format, out);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return out.toByteArray();
	}

	public static byte[] jpeg(int w, int h) {
		return image(w, h, 0, "jpg");
	}

	public static Bitmap solid(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** A file under external storage, as a camera or a download would leave it. */
	public static String file(String name, byte[] data) throws Exception {
		// Under Robolectric's external storage directory; parent folders are created, so name may
		// contain subfolders.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return f.getPath();
	}

	/** What the device knows of a video file: its size, its length, and its middle frame (for ThumbnailUtils). */
	public static void videoFrame(String path, int w, int h, long ms, int color) {
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + ms);
		// The frame is registered at the midpoint in microseconds, ms * 1000 / 2; a 4000 ms video
		// gives 2,000,000.
		ShadowMediaMetadataRetriever.addFrame(path, ms * 1000 / 2, solid(w, h, color));
	}

	/** The device's camera: takePicture hands the JPEG callback a real picture. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera {
		/**
		 * Set by a test before takePicture; it is static, so it keeps its value into later tests
		 * unless reset.
		 */
		static byte[] jpeg;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			// Calls only the JPEG callback, synchronously and with a null Camera; the shutter and
			// raw callbacks are never called.
			jpg.onPictureTaken(jpeg, null);
		}
	}

	/** The device's recorder when storage is unavailable: prepare fails (the app catches any exception), and so does a start that follows it. */
	@Implements(MediaRecorder.class)
	public static class NoStorageRecorder extends ShadowMediaRecorder {
		@Implementation
		protected void prepare() {
			throw new IllegalStateException("storage unavailable");
		}

		@Implementation
		protected void start() {
			throw new IllegalStateException("not prepared");
		}
	}

	/** Taps a button (Stop or Cancel) of the voice recording dialog that a Mic tap shows. */
	public static void voiceDialog(int button) {
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		// Idles once so the button's handler and anything it posts run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The device's media store (Robolectric.setupContentProvider(Media.class, "media")): one row whose columns are the picked file's path and duration. */
	public static class Media extends ContentProvider {
		/**
		 * Static, so a test sets them before the app queries; every query gets one row built from
		 * them, whatever its Uri or selection.
		 */
		static String path, type;
		static long duration;

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(cols);
			Object[] row = new Object[cols.length];
			for (int i = 0; i < cols.length; i++)
				row[i] = cols[i].equals("duration") ? (Object) duration : path;
			c.addRow(row);
			return c;
		}

		public String getType(Uri uri) { return type; }

		/**
		 * insert, delete and update change nothing and report no result.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }

		public int delete(Uri uri, String s, String[] a) { return 0; }

		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	// The host's part of the tab bar: Robolectric's own shadows of these build no tabs.
	@Implements(TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}

	@Implements(TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends ShadowActivity {
	}

	/**
	 * Builds each tab's activity with Robolectric (created, started) and hands on its window; as the
	 * real one does, it pauses the tab's activity that it leaves and resumes the one that it shows.
	 */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		/**
		 * One controller per tab id, kept so that going back to a tab reuses its activity.
		 */
		final Map<String, ActivityController<? extends Activity>> built = new HashMap<>();
		/**
		 * The resumed tab's controller, or null before the first startActivity.
		 */
		ActivityController<? extends Activity> current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> shown = built.get(id);
			if (shown == null) {
				// Only created and started here; it is resumed below once it becomes the current
				// tab.
				shown = Robolectric.buildActivity(activityClass(intent), intent).create().start();
				built.put(id, shown);
			}
			// Starting the current id again changes nothing; otherwise the old tab pauses before
			// the new one resumes.
			if (shown != current) {
				if (current != null)
					current.pause();
				current = shown.resume();
			}
			return shown.get().getWindow();
		}

		@SuppressWarnings("unchecked")
		static Class<? extends Activity> activityClass(Intent intent) {
			try {
				// The intent must name its component; an intent without one makes getComponent()
				// return null and this line throw NullPointerException.
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			// Null until a tab has been started.
			return current == null ? null : current.get();
		}

		@Implementation
		protected Activity getActivity(String id) {
			// Null for an id that was never started.
			return built.containsKey(id) ? built.get(id).get() : null;
		}
	}
}
