/*
 * Lists the users a given user follows and opens a profile when one is tapped. The ids come from
 * the "following" list of DataManager.showFollowingUser; getBlockedUserList fetches those users in
 * the background and refills the list the adapter was built on. The selection is handed on through
 * DataManager's static fields before UserProfileActivity starts.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.melsanor.adapter.FollowersListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class FollowingListActivity extends Activity implements AdapterView.OnItemClickListener  {
    ListView userListView;
    FollowersListAdapter userAdapter;
    ArrayList<ParseUser> userList;

    ProgressHUD                 mProgressHUD;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_followinglist);

        userListView = (ListView)findViewById(R.id.UserListView);
        userList = new ArrayList<ParseUser>();
        userAdapter = new FollowersListAdapter(this, userList);
        userListView.setAdapter(userAdapter);
        userListView.setOnItemClickListener(this);

        // Set to -1 so no earlier pick stays selected.
        DataManager.selectedUserIndex = -1;

        getBlockedUserList();
    }


    public void onClickBack(View v) {
        finish();
    }

    public void getBlockedUserList() {
        List<String> followinglist = DataManager.showFollowingUser.getList("following");
        // With a null or empty id list the method returns before the HUD is shown and the list
        // stays empty, so no callback runs that would dismiss it.
        if(followinglist == null || followinglist.size() == 0) {
            return;
        }
        mProgressHUD = ProgressHUD.show(FollowingListActivity.this, "", true, false, null);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // Fetches the users whose objectId is one of the ids, e.g. three ids give at most three
        // users.
        query.whereContainedIn("objectId", followinglist);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                mProgressHUD.dismiss();
                // On error the list is left unchanged and the error is shown. The HUD is dismissed either
                // way.
                if(e == null) {
                    // Refilled in place since the adapter keeps a reference to this list.
                    userList.clear();
                    userList.addAll(objects);
                    userAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(FollowingListActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped row's index and user are stored for the next screen.
        DataManager.selectedUserIndex = i;
        DataManager.selectedUser = userList.get(i);
        Intent newIntent = new Intent(this, UserProfileActivity.class);
        startActivity(newIntent);
    }

}
