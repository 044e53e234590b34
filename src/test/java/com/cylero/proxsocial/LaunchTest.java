/*
 * Finds the launcher activity from the package manager's launch intent, builds it under
 * Robolectric, prints its view tree to standard output and checks that the email and password
 * fields exist.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The README's start command: opens the manifest's launcher activity and prints what the screen shows. */
public class LaunchTest extends TestSupport {

	/**
	 * Walks the view tree depth first, one line per view with its class, resource id name, and for
	 * TextViews the text and hint; each level of children is indented two more spaces.
	 */
	static void print(View v, String indent, StringBuilder out) {
		// Views without an id (View.NO_ID is -1) have no resource entry name, so they print a
		// blank id.
		String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "";
		out.append(indent).append(v.getClass().getSimpleName()).append(' ').append(id);
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			out.append(" text=\"").append(t.getText()).append('"');
			if (t.getHint() != null)
				out.append(" hint=\"").append(t.getHint()).append('"');
		}
		out.append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + "  ", out);
	}

	@Test
	public void launcherShowsItsFields() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity screen = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		StringBuilder out = new StringBuilder("Screen " + launch.getComponent().getShortClassName() + ":\n");
		// android.R.id.content is the frame that holds the activity's own layout.
		print(screen.findViewById(android.R.id.content), "  ", out);
		System.out.println(out);
		assertTrue(out.toString().contains("EmailEditText"));
		assertTrue(out.toString().contains("PasswordEditText"));
	}
}
