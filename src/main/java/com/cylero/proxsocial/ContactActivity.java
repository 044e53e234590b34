/*
 * Lists users whose "following_string" contains the current user's id, excluding the current user,
 * with the most recently updated first. Pull-to-refresh fetches up to 30; load-more refetches with
 * room for 30 more, and both replace usersList in place and release their indicator afterwards.
 * Tapping a user builds a room id that is the same from either side and looks it up in "Messages":
 * with two rows it just closes, with none it creates one row per participant and closes once the
 * current user's row is saved.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.melsanor.adapter.UserListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ContactActivity extends Activity implements AdapterView.OnItemClickListener, View.OnClickListener {

    Button backButton;
    PullAndLoadListView userListView;
    UserListAdapter usersAdapter;
    /**
     * Adapter's backing list; both fetches clear and refill this same instance so the adapter
     * keeps its reference.
     */
    ArrayList<ParseUser> usersList;
    ProgressHUD mProgressHUD;
    /**
     * Set in onItemClick and read later by its query callback, together with roomId.
     */
    ParseUser user;
    String roomId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        backButton = (Button)findViewById(R.id.BackButton);
        backButton.setOnClickListener(this);

        userListView = (PullAndLoadListView)findViewById(R.id.UsersListView);

        userListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getContactsForPullToRefresh();

            }
        });

        userListView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {

            @Override
            public void onLoadMore() {
                getContactsForLoadMore();
            }
        });

        usersList = new ArrayList<ParseUser>();
        usersAdapter = new UserListAdapter(this, usersList);
        userListView.setAdapter(usersAdapter);

        // Starting a refresh by hand triggers the refresh listener, so the first page loads
        // through getContactsForPullToRefresh.
        userListView.prepareForRefresh();
        userListView.onRefresh();

        userListView.setOnItemClickListener(this);
    }
    /**
     * Fetches up to 30 matching users and replaces the list; on error the list is left as it was.
     * The refresh indicator is released on the UI thread either way.
     */
    void getContactsForPullToRefresh() {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        // whereContains is a substring match, so the id only has to appear somewhere inside
        // "following_string".
        userQuery.whereContains("following_string", DataManager.currentuser.getObjectId());
        userQuery.whereNotEqualTo("objectId", DataManager.currentuser.getObjectId());
        userQuery.setLimit(30);
        userQuery.orderByDescending("updatedAt");
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseObjects, ParseException e) {
                if (e == null) {
                    usersList.clear();
                    usersList.addAll(parseObjects);
                    usersAdapter.notifyDataSetChanged();
                }
                ContactActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        userListView.onRefreshComplete();
                    }
                });
            }
        });
    }
    /**
     * Runs the same query with room for 30 more rows than the list holds and replaces the list
     * contents. The load-more indicator is always released afterwards.
     */
    void getContactsForLoadMore() {
        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereContains("following_string", DataManager.currentuser.getObjectId());
        userQuery.whereNotEqualTo("objectId", DataManager.currentuser.getObjectId());
        // E.g. with 30 rows shown the limit becomes 60, so the first 30 come back again along with
        // up to 30 more.
        userQuery.setLimit(usersList.size() + 30);
        userQuery.orderByDescending("updatedAt");
        userQuery.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseObjects, ParseException e) {
                if (e == null) {
                    usersList.clear();
                    usersList.addAll(parseObjects);
                    usersAdapter.notifyDataSetChanged();
                }
                ContactActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        userListView.onLoadMoreComplete();
                    }
                });
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        mProgressHUD = ProgressHUD.show(ContactActivity.this, "", true, false, null);
        // The clicked position is one ahead of the usersList index: position 1 selects
        // usersList.get(0).
        user = usersList.get(i - 1);
        // E.g. current user "A" tapping "B": roomId1 "BA", roomId2 "AB", and "BA" sorts after
        // "AB", giving "ABBA"; from B's side roomId1 is "AB", which sorts first, so the result is
        // again "ABBA".
        String roomId1 = user.getObjectId() + DataManager.currentuser.getObjectId();
        String roomId2 = DataManager.currentuser.getObjectId() + user.getObjectId();

        // Same room id regardless of which of the two users opens the chat
        if ((roomId1.compareTo(roomId2)) < 0) {
            roomId = roomId1 + roomId2;
        } else {
            roomId = roomId2 + roomId1;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
        query.whereEqualTo("roomId", roomId);
        query.include("user");
        query.include("targetUser");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    // Two rows mean the room already has one row per participant, so nothing is
                    // created.
                    if (parseObjects.size() == 2) {
                        mProgressHUD.dismiss();
                        finish();
                    } else if (parseObjects.size() == 0) {
                        // Row owned by the tapped user: its description and targetUser both point
                        // at the current user.
                        ParseObject messageObject2 = new ParseObject("Messages");
                        messageObject2.put("user", user);
                        messageObject2.put("roomId", roomId);
                        messageObject2.put("description", DataManager.currentuser.getString("name"));
                        messageObject2.put("lastUser", DataManager.currentuser);
                        messageObject2.put("targetUser", DataManager.currentuser);
                        messageObject2.put("lastMessage", "");
                        messageObject2.put("counter", 0);
                        messageObject2.put("updatedAction", new Date());
                        messageObject2.saveInBackground();

                        // Row owned by the current user. The screen closes only once this save
                        // succeeds; the other row's save is not awaited.
                        ParseObject messageObject1 = new ParseObject("Messages");
                        messageObject1.put("user", DataManager.currentuser);
                        messageObject1.put("roomId", roomId);
                        messageObject1.put("description", user.getString("name"));
                        messageObject1.put("lastUser", DataManager.currentuser);
                        messageObject1.put("targetUser", user);
                        messageObject1.put("lastMessage", "");
                        messageObject1.put("counter", 0);
                        messageObject1.put("updatedAction", new Date());
                        messageObject1.saveInBackground(new SaveCallback() {
                            @Override
                            public void done(ParseException e) {
                                mProgressHUD.dismiss();
                                if (e == null)
                                    finish();
                            }
                        });
                    } else {
                        // Any other count, such as one row or more than two, only closes the HUD
                        // and leaves the screen open.
                        mProgressHUD.dismiss();
                    }
                } else {
                    mProgressHUD.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            this.finish();
        }
    }
}
