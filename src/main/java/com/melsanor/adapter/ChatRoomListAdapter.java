/*
 * Shows ChatRoomListInfo entries, one row per room, inflating a row only when no recycled view is
 * passed in and looking up its two text views on every bind. getItem and getItemId return the
 * entry and its position, so click handlers can read the room straight from the adapter.
 */
package com.melsanor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylero.proxsocial.R;
import com.melsanor.model.ChatRoomListInfo;

import java.util.ArrayList;

/**
 * Adapter for a country's chat rooms: each room's name and its user count against its limit.
 */
public class ChatRoomListAdapter extends BaseAdapter {

	Activity act;
	ArrayList<ChatRoomListInfo> roomList;
	LayoutInflater inflater;

	public ChatRoomListAdapter(Activity act, ArrayList<ChatRoomListInfo> roomList) {
		this.act = act;
		this.roomList = roomList;
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return roomList.size();
	}

	@Override
	public Object getItem(int position) {
		return roomList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever roomList is reordered.
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		View vi = convertView;
		if (convertView == null)
			vi = inflater.inflate(R.layout.chatroom_list_item, null);

		ChatRoomListInfo item = roomList.get(position);

		TextView txtRoomName = (TextView)vi.findViewById(R.id.textChatRoomName);
		TextView txtUserCount = (TextView)vi.findViewById(R.id.textChatRoomUserCount);

		txtRoomName.setText(item.getChatRoomName());
		// Shown as "users/limit", e.g. "12/30".
		txtUserCount.setText(item.getChatRoomUserCount() + "/" + item.getChatRoomLimit());

		return vi;
	}
}
