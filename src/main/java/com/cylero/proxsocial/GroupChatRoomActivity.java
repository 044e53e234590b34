/*
 * Shows the chat rooms for one country, counts the users in each, and lets the user join one that
 * has room. The country name and the flag drawable's file name arrive as intent extras. onResume
 * resets the room list and starts setCountryInfo, which queries one room at a time and calls
 * itself from its callback, so nChatRoom and lstChatRoomInfo are shared across those steps; only
 * after room 10 is the adapter built and the progress HUD dismissed. Joining writes the room into
 * the current user's chatcountry and chatroom fields, and going back clears chatcountry.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanor.adapter.ChatRoomListAdapter;
import com.melsanor.model.ChatRoomListInfo;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class GroupChatRoomActivity extends Activity implements View.OnClickListener
{
    ImageView imgCountryFlag;
    TextView txtCountryName;
    ListView lstRoom;
    ProgressHUD mProgressHUD;
    private ChatRoomListAdapter mAdapter;
    ArrayList<ChatRoomListInfo> lstChatRoomInfo = new ArrayList<ChatRoomListInfo>();

    int nChatRoom;

    String countryName;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_chat_room);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();

        countryName = bundle.getString("country");
        String filename = bundle.getString("filename");

        imgCountryFlag = (ImageView)findViewById(R.id.imageFlag);
        txtCountryName = (TextView)findViewById(R.id.txtCountryName);

        // getIdentifier looks the drawable up by name and returns 0 when no drawable has that
        // name.
        int resourceId = getResources().getIdentifier(filename, "drawable", getPackageName());
        imgCountryFlag.setBackgroundResource(resourceId);
        txtCountryName.setText(countryName);

        lstRoom = (ListView)findViewById(R.id.lstRoom);

        lstRoom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                ChatRoomListInfo item = lstChatRoomInfo.get(i);

                // Rooms hold 30: a count of 30 or more is refused, e.g. "30" is full while "29"
                // lets the user in.
                if(Integer.parseInt(item.getChatRoomUserCount()) > 29) {
                    needShowAlert("This ChatRoom is full!!!.");
                } else {
                    // The save is started in the background and not waited on before the chat
                    // screen opens.
                    DataManager.currentuser.put("chatcountry", countryName);
                    DataManager.currentuser.put("chatroom", item.getChatRoomIdx());
                    DataManager.currentuser.saveInBackground();

                    Intent intent = new Intent(GroupChatRoomActivity.this , GroupChatActivity.class);
                    intent.putExtra("country", countryName);
                    intent.putExtra("chatroom", item.getChatRoomIdx());
                    startActivity(intent);
                }
            }}
        );
    }

    public void needShowAlert(String text)
    {
        if (text != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatRoomActivity.this);
            builder.setTitle("Pro X");
            builder.setMessage(text);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = builder.show();
            alert.setCanceledOnTouchOutside(true);
        }
    }

    public void onClickBack(View v) {
        // Clearing chatcountry takes the user out of this country's room counts, since those
        // queries match on it.
        DataManager.currentuser.put("chatcountry", "");
        DataManager.currentuser.saveInBackground();

        setResult(RESULT_CANCELED);

        finish();
    }

    public void onClick(View v) {

    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared and restarted at room 1 on each resume, so returning from a chat shows fresh
        // counts and no duplicate rows.
        lstChatRoomInfo.clear();

        nChatRoom = 1;

        mProgressHUD = ProgressHUD.show(GroupChatRoomActivity.this, "Searching...", true, false, null);

        setCountryInfo();
    }

    // Counts the users of each room in turn, from room 1 up to room 10
    public void setCountryInfo() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereEqualTo("chatcountry", countryName);
        // Only the room in nChatRoom is counted per query; the limit of 100 caps the reported
        // count at 100.
        query.whereEqualTo("chatroom", nChatRoom);
        query.orderByDescending("createdAt");
        query.setLimit(100);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List users, ParseException e) {
                ChatRoomListInfo item = new ChatRoomListInfo();
                item.setChatRoomLimit("30");
                item.setChatRoomName("ChatRoom" + nChatRoom);
                item.setChatRoomIdx(nChatRoom);

                if(e == null) {
                    item.setChatRoomUserCount(users.size() + "");
                }
                else {
                    // A failed query still adds a row, showing 0 users, so the chain goes on and
                    // still reaches room 10.
                    item.setChatRoomUserCount("0");
                }
                lstChatRoomInfo.add(item);

                // Example: after room 4 is added, nChatRoom becomes 5 and the next query starts;
                // after room 10 the chain stops.
                if(nChatRoom < 10) {
                    nChatRoom++;
                    setCountryInfo();
                }
                else {
                    mAdapter = new ChatRoomListAdapter(GroupChatRoomActivity.this, lstChatRoomInfo);
                    lstRoom.setAdapter(mAdapter);

                    mProgressHUD.dismiss();
                }

            }
        }   );
    }

}
