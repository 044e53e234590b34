package com.cylero.proxsocial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.parse.Parse;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The tests' shared helper: accounts on the real backend (stubs/run-backend.sh), waiting on the main
 * looper for Parse callbacks, the push stand-in's log, and the host's part of the tab bar (shadows that
 * let the real TabHost, TabActivity and ActivityGroup run, and build each tab's activity with Robolectric).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestSupport {
	public static final String PASSWORD = "secret1";

	/** Parse.initialize runs once a process: undo it so that the next test's Application can run it. */
	@After
	public void resetParse() throws Exception {
		// its offline command cache never started its connectivity notifier here, and fails to stop it
		java.lang.reflect.Field queue = Parse.class.getDeclaredField("eventuallyQueue");
		queue.setAccessible(true);
		queue.set(null, null);
		java.lang.reflect.Method destroy = Parse.class.getDeclaredMethod("destroy");
		destroy.setAccessible(true);
		destroy.invoke(null);
		DataManager.currentuser = null;
	}

	/** Signs up a new account named "first last" with a unique email, and leaves it signed in. */
	public static ParseUser account(String first, String last) throws Exception {
		String tag = UUID.randomUUID().toString().substring(0, 8);
		ParseUser user = new ParseUser();
		user.setUsername(first.toLowerCase() + " " + last.toLowerCase() + ":" + tag);
		user.setPassword(PASSWORD);
		user.setEmail(first.toLowerCase() + "." + tag + "@example.com");
		user.put("name", first + " " + last);
		user.put("gender", "Male");
		user.put("likevoice_privacy", true);
		user.signUp();
		DataManager.currentuser = ParseUser.getCurrentUser();
		return DataManager.currentuser;
	}

	/** Signs in as the given account (made by account()) and makes it the app's current user. */
	public static ParseUser signIn(ParseUser user) throws Exception {
		DataManager.currentuser = ParseUser.logIn(user.getEmail(), PASSWORD);
		return DataManager.currentuser;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out waiting", System.currentTimeMillis() < end);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Runs the main looper for the given time, for work that shows no sign when it is done. */
	public static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor(() -> System.currentTimeMillis() >= end);
	}

	/** The push stand-in's records, a JSON array of {at, body}: a test looks for its own users' ids in them. */
	public static String pushes() throws Exception {
		try (InputStream in = new URL("http://127.0.0.1:1337/push-log").openStream()) {
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		}
	}

	/** Every text that the view tree shows, one a line. */
	public static String texts(View v) {
		StringBuilder out = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			out.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				out.append(texts(((ViewGroup) v).getChildAt(i)));
		return out.toString();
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

	/** Builds each tab's activity with Robolectric (created, started, resumed) and hands on its window. */
	@Implements(LocalActivityManager.class)
	public static class TabActivities {
		final Map<String, Activity> built = new HashMap<String, Activity>();
		Activity current;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			current = built.get(id);
			if (current == null) {
				current = Robolectric.buildActivity(activityClass(intent), intent)
						.create().start().resume().get();
				built.put(id, current);
			}
			return current.getWindow();
		}

		@SuppressWarnings("unchecked")
		static Class<? extends Activity> activityClass(Intent intent) {
			try {
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}

		@Implementation
		protected Activity getActivity(String id) {
			return built.get(id);
		}
	}
}
