package com.melsanor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import com.melsanor.model.ChatRoomListInfo;
import java.util.ArrayList;

// Placeholder until its issue writes the adapter.
public class ChatRoomListAdapter extends BaseAdapter {
	public ChatRoomListAdapter(Activity act, ArrayList<ChatRoomListInfo> list) {
	}

	public int getCount() { return 0; }

	public Object getItem(int position) { return null; }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
