/*
 * Reuses UserListAdapter for follower, following and blocked lists, changing only the row layout
 * it inflates.
 */
package com.melsanor.adapter;

import android.app.Activity;

import com.cylero.proxsocial.R;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Adapter for follower, following and blocked user lists: each user's name and photo, as
 * UserListAdapter shows them, in the followers row.
 */
public class FollowersListAdapter extends UserListAdapter {

	public FollowersListAdapter(Activity act, ArrayList<ParseUser> userList) {
		super(act, userList);
		// Assigned after the parent constructor runs, so this layout replaces whatever value that
		// constructor set.
		rowLayout = R.layout.row_followers_user_view;
	}
}
