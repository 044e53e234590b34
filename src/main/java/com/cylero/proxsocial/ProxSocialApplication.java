/*
 * Sets up the Parse client with the application id, client key and server address read from string
 * resources, so pointing at another server needs no code change. Parse has to be initialized here,
 * before any screen queries it, and the shared ImageLoader singleton is given its default
 * configuration.
 */
package com.cylero.proxsocial;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.parse.Parse;

// Joins the app to its Parse server and starts the image loader before any screen shows.
public class ProxSocialApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.back4app_app_id))
				.clientKey(getString(R.string.back4app_client_key))
				.server(getString(R.string.back4app_server_url))
				.build());
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}
}
