package com.cylero.proxsocial;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

// Placeholder until its issue writes the adapter.
public class AppGridAdapter extends BaseAdapter {
	public AppGridAdapter(Context c, ArrayList<AppInfo> list, int nWidth) {
	}

	public int getCount() { return 0; }

	public Object getItem(int position) { return null; }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
