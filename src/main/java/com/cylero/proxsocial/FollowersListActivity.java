/*
 * Lists the users who follow a given user and opens a profile when one is tapped. onCreate binds
 * an empty list to the adapter, then getFollowersList fills that same list from a background query
 * and tells the adapter to refresh. The user to look up and the tapped selection are passed
 * through static fields of DataManager, so showFollowerUser must be set before this activity
 * starts.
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

public class FollowersListActivity extends Activity implements android.widget.AdapterView.OnItemClickListener {
    ListView userListView;
    FollowersListAdapter userAdapter;
    ArrayList<ParseUser> userList;

    ProgressHUD                 mProgressHUD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_followerslist);

        userListView = (ListView)findViewById(R.id.UserListView);
        userList = new ArrayList<ParseUser>();
        userAdapter = new FollowersListAdapter(this, userList);
        userListView.setAdapter(userAdapter);
        userListView.setOnItemClickListener(this);

        // Reset to -1 so no earlier selection stays set while this list loads.
        DataManager.selectedUserIndex = -1;

        getFollowersList();
    }


    public void onClickBack(View v) {
        finish();
    }

    public void getFollowersList() {
        mProgressHUD = ProgressHUD.show(FollowersListActivity.this, "", true, false, null);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        // whereContains is a substring match: a user matches when the showFollowerUser object id
        // occurs anywhere in their following_string text.
        query.whereContains("following_string", DataManager.showFollowerUser.getObjectId());
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> objects, ParseException e) {
                mProgressHUD.dismiss();
                // On error the list is left as it was and the error is shown. The HUD is dismissed in
                // either case.
                if(e == null) {
                    // The list is cleared and refilled in place because the adapter holds this
                    // same list object.
                    userList.clear();
                    userList.addAll(objects);
                    userAdapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(FollowersListActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The tapped row's index and user are stored before the profile screen starts.
        DataManager.selectedUserIndex = i;
        DataManager.selectedUser = userList.get(i);
        Intent newIntent = new Intent(this, UserProfileActivity.class);
        startActivity(newIntent);
    }
}
