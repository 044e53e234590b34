package com.melsanor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.parse.ParseUser;
import java.util.ArrayList;
import java.util.HashMap;

// Placeholder until its issue writes the adapter.
public class CommentListAdapter extends BaseAdapter {
	public CommentListAdapter(Activity act, ArrayList<HashMap<String, String>> comments, ArrayList<ParseUser> commenters) {
	}

	public int getCount() { return 0; }

	public Object getItem(int position) { return null; }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
