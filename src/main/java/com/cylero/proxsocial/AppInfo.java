/*
 * Plain holder for one app's display name, package name, version and icon; prettyPrint logs the
 * text fields tab-separated.
 */
package com.cylero.proxsocial;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class AppInfo {
	public String appname = "";
	public String pname = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable icon;
	public void prettyPrint() {
		Log.v("app:", appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
	}
}
