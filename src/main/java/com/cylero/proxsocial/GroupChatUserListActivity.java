/*
 * Lists the users in one country and chat room and lets the current user set per-user chat and
 * mute flags or open a user's profile. Each resume shows a progress HUD and queries Parse. The
 * callback reconciles the shared DataManager.lstUserInfo list with the results and rebinds the
 * list view to it. Entries already in that list survive across queries and keep their flags. A tap
 * on a row opens GroupChatTypeDialog for that entry, and the dialog's buttons change the entry in
 * place.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.melsanor.adapter.GroupChatUserListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.GroupChatUserListInfo;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.List;

public class GroupChatUserListActivity extends Activity implements View.OnClickListener {

    ProgressHUD mProgressHUD;

    ListView    lstUser;
    private GroupChatUserListAdapter mAdapter;

    String countryName;
    /**
     * Chat room number read from the intent; Bundle.getInt yields 0 when the "chatroom" extra is
     * absent.
     */
    int     nChatRoom;

    @Override
    public void onClick(View v) {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_chat_userlist);

        // Read the country and chat room from the intent
        Intent intent = getIntent();
        // getExtras is used without a null check, so the starting intent must carry the "country"
        // and "chatroom" extras.
        Bundle bundle = intent.getExtras();
        countryName = bundle.getString("country");
        nChatRoom = bundle.getInt("chatroom");

        lstUser = (ListView) findViewById(R.id.lstUser);
        lstUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes DataManager.lstUserInfo directly, which matches the rows
                // because the adapter is built over that same list.
                GroupChatUserListInfo item = DataManager.lstUserInfo.get(position);
                ShowDialog(item);
            }
        });
    }

    public void onClickBack(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The HUD is dismissed in the query callback, on success and on error.
        mProgressHUD = ProgressHUD.show(GroupChatUserListActivity.this, "Searching...", true, false, null);
        getUserList();
    }

    /**
     * Linear scan matching on objectId. Called once per query result, so the add loop costs
     * results × cached entries.
     */
    public boolean isExist(ParseUser item) {
        for (int i = 0; i < DataManager.lstUserInfo.size(); i++) {
            ParseUser lstItem = DataManager.lstUserInfo.get(i).getParseUser();
            if (lstItem.getObjectId().equals(item.getObjectId())) {
                return true;
            }
        }

        return false;
    }

    public void getUserList() {
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Only users whose chatcountry and chatroom both match are returned, at most the 100
        // newest by createdAt.
        query.whereEqualTo("chatcountry", countryName);
        query.whereEqualTo("chatroom", nChatRoom);
        query.orderByDescending("createdAt");
        query.setLimit(100);

        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List objects, ParseException e) {
                // The HUD is dismissed before the error check so it clears on failure too.
                mProgressHUD.dismiss();
                if (e != null) {
                    needShowAlert(e.getLocalizedMessage());
                    return;
                }
                // Drop cached users that are no longer in the room
                int nLen = DataManager.lstUserInfo.size();
                // Walks backwards so a removal never shifts an index still to be visited. For
                // cached [A,B,C] and results [C]: i=2 keeps C, i=1 removes B, i=0 removes A.
                for (int i = nLen - 1; i >= 0; i--) {
                    int j = 0;
                    for (; j < objects.size(); j++) {
                        ParseUser item = (ParseUser) objects.get(j);
                        if (item.getObjectId().equals(DataManager.lstUserInfo.get(i).getParseUser().getObjectId()))
                            break;
                    }

                    // j reaches the result count only when no result matched entry i.
                    if (j == objects.size()) {
                        DataManager.lstUserInfo.remove(i);
                    }
                }

                for (int i = 0; i < objects.size(); i++) {
                    ParseUser item = (ParseUser) objects.get(i);
                    // Skips the current user and users already cached, so existing entries keep
                    // their chat/mute state. New users are appended in query order, newest first.
                    if (!item.getObjectId().equals(DataManager.currentuser.getObjectId()) && !isExist(item)) {
                        GroupChatUserListInfo infoItem = new GroupChatUserListInfo();
                        infoItem.setParseUser(item);
                        DataManager.lstUserInfo.add(infoItem);
                    }
                }

                // A new adapter is built after each query over the shared list.
                mAdapter = new GroupChatUserListAdapter(GroupChatUserListActivity.this, DataManager.lstUserInfo);
                lstUser.setAdapter(mAdapter);
            }
        });
    }

    public void ShowDialog(final GroupChatUserListInfo item) {
        final GroupChatTypeDialog dlg = new GroupChatTypeDialog(this);
        dlg.setCanceledOnTouchOutside(false);
        // Copies the tapped entry's flags into the dialog so the correct button of each pair
        // shows.
        dlg.setChat(item.getChat());
        dlg.setMute(item.getMute());

        // These lookups work because the dialog set its content view in its constructor.
        // btnGotoProfile exists only in the layout and has no field in the dialog.
        Button btnChat = (Button)dlg.findViewById(R.id.btnChat);
        Button btnUnChat = (Button)dlg.findViewById(R.id.btnUnChat);
        Button btnMute = (Button)dlg.findViewById(R.id.btnMute);
        Button btnUnMute = (Button)dlg.findViewById(R.id.btnUnMute);
        Button btnGotoProfile = (Button)dlg.findViewById(R.id.btnGotoProfile);

        btnGotoProfile.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                ParseUser receiver = item.getParseUser();
                String poster_blocks = receiver.getString("block_string");
                // Substring test in both directions: the receiver's block_string containing our
                // id, or ours containing theirs, blocks the profile.
                if (poster_blocks != null && poster_blocks.contains(DataManager.currentuser.getObjectId())) {
                    needShowAlert("This is blocked user.");
                }
                else {
                    String my_blocks = DataManager.currentuser.getString("block_string");
                    if (my_blocks != null && my_blocks.contains(receiver.getObjectId())) {
                        needShowAlert("This is blocked user.");
                    }
                    else {
                        // The profile screen gets the chosen user through DataManager.selectedUser
                        // rather than the intent.
                        DataManager.selectedUser = item.getParseUser();
                        Intent newIntent = new Intent(GroupChatUserListActivity.this, UserProfileActivity.class);
                        startActivity(newIntent);
                    }
                }
            }
        });
        btnMute.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the flag on the shared list entry itself. mAdapter is set here because rows
                // can only be tapped after the first query bound an adapter.
                item.setMute(true);
                dlg.dismiss();
                mAdapter.notifyDataSetChanged();
            }
        });
        btnUnMute.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setMute(false);
                mAdapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });
        btnChat.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setChat(true);
                mAdapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });
        btnUnChat.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setChat(false);
                mAdapter.notifyDataSetChanged();
                dlg.dismiss();
            }
        });

        dlg.show();
    }

    /**
     * A null message shows nothing, so callers can pass a possibly null exception message.
     */
    public void needShowAlert(String text) {
        if (text != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pro X");
            builder.setMessage(text);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            builder.show().setCanceledOnTouchOutside(true);
        }
    }
}
