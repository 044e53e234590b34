/*
 * Shows the users the current user has blocked and lets them unblock one. onCreate binds the list
 * view to an adapter over userList. getBlockedUserList then reads the current user's block_string,
 * queries those users in the background and fills the list. Tapping a row asks for confirmation.
 * On Ok, the id is cut from block_string, the user record is saved in the background and the row
 * is dropped from the list.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.melsanor.adapter.FollowersListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class BlockedUserListActivity extends Activity  implements ListView.OnItemClickListener{

    ListView        userListView;
    /**
     * Backing list shared with userAdapter; it is changed in place, followed by
     * notifyDataSetChanged so the adapter redraws.
     */
    ArrayList<ParseUser>     userList;
    FollowersListAdapter     userAdapter;
    ProgressHUD     mProgressHUD;
    /**
     * Row tapped last; the confirm dialog's Ok handler reads it later to pick the user to unblock.
     */
    int             selectedIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blockedlist);


        userListView = (ListView) findViewById(R.id.UserListView);
        userList = new ArrayList<ParseUser>();
        userAdapter = new FollowersListAdapter(this, userList);
        userListView.setAdapter( userAdapter );
        userListView.setOnItemClickListener(this) ;

        // The list stays empty until the background query returns.
        getBlockedUserList();
    }

    public void onClickBack(View v)
    {
        finish();
    }

    public void getBlockedUserList() {
        // Blocked ids are stored as ":id1:id2:..."
        String block_string = DataManager.currentuser.getString("block_string");
        // With nothing blocked, no query runs, no progress is shown and the list stays empty.
        if(block_string == null || block_string.length() == 0)
            return;

        // substring(1) drops the leading colon so split yields no empty first id, e.g. ":a1:b2"
        // becomes "a1:b2" and then ["a1", "b2"].
        String[] userids = block_string.substring(1).split(":");
        final ArrayList<String> blockIdList = new ArrayList<String>();
        for(int i = 0; i < userids.length; i ++) {
            blockIdList.add(userids[i]);
        }

        mProgressHUD = ProgressHUD.show(this, "", true,false, null);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // One query fetches every blocked user whose objectId is in the list.
        query.whereContainedIn("objectId", blockIdList);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> users, ParseException e) {
                // Dismissed on both success and failure; on failure the list keeps its previous
                // contents and the error is shown.
                mProgressHUD.dismiss();
                if (e == null) {

                    userList.clear();
                    userList.addAll(users);
                    userAdapter.notifyDataSetChanged();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BlockedUserListActivity.this);
                    builder.setTitle("Pro X");
                    builder.setMessage(e.getMessage());
                    builder.setPositiveButton("Ok", null);
                    builder.show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        selectedIndex = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pro X");
        builder.setMessage("Unblock this user?");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();

                ParseUser user = userList.get(selectedIndex);
                String block_string = DataManager.currentuser.getString("block_string");
                // Cuts this user's ":id" entry out, e.g. unblocking b2 turns ":a1:b2" into ":a1".
                block_string = block_string.replace(":" + user.getObjectId(), "");
                DataManager.currentuser.put("block_string", block_string);
                DataManager.currentuser.saveInBackground();
                // The row is removed at once, without waiting for the background save to finish.
                userList.remove(selectedIndex);
                userAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });


        AlertDialog alertDialog = builder.show();
        // Tapping outside the dialog closes it like Cancel, leaving the block in place.
        alertDialog.setCanceledOnTouchOutside(true);
    }
}
