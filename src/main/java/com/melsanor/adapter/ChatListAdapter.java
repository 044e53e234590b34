package com.melsanor.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.graphics.Bitmap;
import android.os.Handler;
import com.parse.ParseObject;
import java.util.ArrayList;

// Placeholder until its issue writes the adapter.
public class ChatListAdapter extends BaseAdapter {
	public ChatListAdapter(Activity act, ArrayList<ParseObject> chatList, String currentUserId, Bitmap senderBitmap, Bitmap receiverBitmap, Handler playHandler) {
	}

	public int getCount() { return 0; }

	public Object getItem(int position) { return null; }

	public long getItemId(int position) { return position; }

	public View getView(int position, View convertView, ViewGroup parent) { return null; }
}
