/*
 * Keeps messageList as the list behind the adapter. getMessages fetches the current user's
 * Messages rows, with their targetUser, in the background, replaces the list's contents in the
 * callback, then notifies the adapter. onResume raises DataManager.messageFlag and reloads, and
 * onPause lowers the flag. Tapping a row publishes it through DataManager.messageObject before
 * ChatActivity starts.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.melsanor.adapter.MessageListAdapter;
import com.melsanor.model.DataManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.ArrayList;
import java.util.List;

/**
 * The Chat tab: the current user's own "Messages" rows, one a room, latest first. A row opens
 * ChatActivity on that room, and the add button opens ContactActivity to start a new one.
 */
public class MessageActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

	Button addButton;
	ListView messagesListView;
	MessageListAdapter messageAdapter;
	/**
	 * Cleared and refilled in place, never reassigned, so the reference given to the adapter in
	 * onCreate stays the one being updated.
	 */
	ArrayList<ParseObject> messageList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);

		addButton = (Button)findViewById(R.id.AddButton);
		addButton.setOnClickListener(this);

		messageList = new ArrayList<ParseObject>();
		messagesListView = (ListView)findViewById(R.id.MessagesListView);
		messageAdapter = new MessageListAdapter(this, messageList);
		messagesListView.setAdapter(messageAdapter);
		messagesListView.setOnItemClickListener(this);
	}

	/**
	 * Each row is owned by the current user ("user"), and "targetUser" is the other person, whose
	 * photo the row shows.
	 */
	void getMessages() {
		ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
		query.whereEqualTo("user", DataManager.currentuser);
		// Fetches each row's targetUser object in the same query, so the other person's fields
		// arrive with the row.
		query.include("targetUser");
		// Ordering by updatedAt puts the most recently changed room first.
		query.orderByDescending("updatedAt");
		query.findInBackground(new FindCallback<ParseObject>() {
			@Override
			public void done(List<ParseObject> objects, ParseException e) {
				// On an error the list keeps its earlier contents and nothing is shown to the
				// user.
				if (e == null) {
					// Clearing before adding replaces the rows rather than appending, so repeated
					// resumes do not duplicate them.
					messageList.clear();
					messageList.addAll(objects);
					messageAdapter.notifyDataSetChanged();
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// ChatActivity reads its room from DataManager.messageObject.
		DataManager.messageObject = messageList.get(position);
		Intent intent = new Intent(this, ChatActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		// The add button is the only view given this listener.
		if (v == addButton) {
			Intent intent = new Intent(this, ContactActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// messageFlag is true only while this screen is resumed: leaving the tab only pauses it.
		DataManager.messageFlag = true;
		// Reloaded each time the screen shows, so a room made in ContactActivity or a newer last
		// message appears on return.
		getMessages();
	}

	@Override
	public void onPause() {
		super.onPause();
		DataManager.messageFlag = false;
	}
}
