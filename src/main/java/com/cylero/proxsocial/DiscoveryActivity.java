/*
 * Discovery screen with three modes chosen by buttons: a grid of every user that has a "name", a
 * "world" grid of posts, and a name search. Each grid is loaded by chaining background queries
 * 1000 rows at a time, starting again at skip 1000, 2000 and so on until a page comes back short.
 * The world mode reads "Post" and then "Post_User" into one list sorted by creation time. Search
 * fetches every named user and filters them locally by a lowercase substring of the name. The
 * activity registers itself in DataManager, and back returns to the first tab.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.melsanor.adapter.UserListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DiscoveryActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * btnWorld has no field; onClick recognises it by its view id instead.
     */
    Button btnPeople, btnNewPeople;

    ProgressHUD mProgressHUD;
    GridView postGrid;
    GridView userGrid;
    LinearLayout newPeopleListContainer;

    protected void onCreate(Bundle savedInstanceState) {
    
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discovery);

        userListView_n = (ListView) findViewById(R.id.UserListView1);
        searchEditText_n = (EditText) findViewById(R.id.SearchEditText);
        // Returns true only for key code 66, so Enter is consumed without reaching the field; it
        // does not start a search, only the search button does.
        searchEditText_n.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean flag = true;

                if (keyCode == 66) {
                    flag = true;
                } else {
                    flag = false;
                }

                return flag;
            }
        });

        searchButton_n = (Button) findViewById(R.id.SearchButton);
        searchButton_n.setOnClickListener(this);

        userList_n = new ArrayList<ParseUser>();
        userAdapter_n = new UserListAdapter(this, userList_n);
        userListView_n.setAdapter(userAdapter_n);
        userListView_n.setOnItemClickListener(this);
        // -1 stands for no search result selected yet; onItemClick stores the tapped index here.
        DataManager.selectedUserIndex = -1;
        // This instance is stored in DataManager under both searcyActivity and discoveryActivity.
        DataManager.searcyActivity = this;

        postGrid = (GridView) findViewById(R.id.postgrid);
        userGrid = (GridView) findViewById(R.id.usergrid);
        newPeopleListContainer = (LinearLayout) findViewById(R.id.newPeopleListContainer);

        btnPeople = (Button) findViewById(R.id.btnPeople);
        btnPeople.setOnClickListener(this);

        btnNewPeople = (Button) findViewById(R.id.btnNewPeople);
        btnNewPeople.setOnClickListener(this);
        findViewById(R.id.btnWorld).setOnClickListener(this);

        // Starts in people mode, but the user grid stays empty until a button triggers
        // getUserList; btnPeople is only drawn pressed.
        userGrid.setVisibility(View.VISIBLE);
        postGrid.setVisibility(View.GONE);
        newPeopleListContainer.setVisibility(View.INVISIBLE);

        DataManager.discoveryActivity = this;

        postGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position is used directly as a postList index, on the list as sorted by
                // SetPostAdapter.
                ParseObject selectedPostObj = postList.get(position);

                DataManager.selectedPostObject = selectedPostObj;
                Intent intent = new Intent(DiscoveryActivity.this, HistoryItemActivity.class);
                startActivity(intent);
            }
        });

        userGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ParseUser selectedUserObj = userList.get(position);

                DataManager.selectedUser = selectedUserObj;
                Intent intent = new Intent(DiscoveryActivity.this, UserProfileActivity.class);
                startActivity(intent);
            }
        });

        btnPeople.setPressed(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The checks are separate ifs, so each click is matched against every button in turn.
     */
    public void onClick(View v) {

        if (v == btnPeople) {
            userGrid.setVisibility(View.VISIBLE);
            postGrid.setVisibility(View.GONE);
            newPeopleListContainer.setVisibility(View.INVISIBLE);

            getUserList();
        }
        // New-people mode shows the search panel over the user grid; postGrid visibility is left
        // unchanged.
        if (v == btnNewPeople) {
            userGrid.setVisibility(View.INVISIBLE);
            newPeopleListContainer.setVisibility(View.VISIBLE);
        }
        if (v.getId() == R.id.btnWorld) {
            userGrid.setVisibility(View.GONE);
            postGrid.setVisibility(View.VISIBLE);
            newPeopleListContainer.setVisibility(View.INVISIBLE);

            getPostResult();
        }

        if (v == searchButton_n) {
            // An empty search clears the results, and the HUD shown next is dismissed right away
            // without a query.
            if (searchEditText_n.getText().toString().length() == 0) {
                userList_n.clear();
                userAdapter_n.notifyDataSetChanged();
            }

            mProgressHUD = ProgressHUD.show(DiscoveryActivity.this, "Searching...", true, false, null);
            ParseQuery<ParseUser> query = ParseUser.getQuery();
            String searchKey = searchEditText_n.getText().toString().toLowerCase();
            if (searchKey.length() == 0) {
                mProgressHUD.dismiss();
            } else {

                // Resets the paging offset, collected users and shown results before a fresh full
                // fetch.
                skip_n = 0;
                allUsers_n.clear();
                userList_n.clear();
                userAdapter_n.notifyDataSetChanged();
                query.whereExists("name");
                query.setLimit(1000);
                query.orderByDescending("createdAt");
                query.findInBackground(getAllObjects_n(searchKey));
            }
        }
    }

    /**
     * skip is shared by the post and user paging chains; getPostResult and getUserList each reset
     * it to 0.
     */
    ArrayList<ParseObject> postList = new ArrayList<ParseObject>();
    ArrayList<ParseUser> userList = new ArrayList<ParseUser>();
    int skip = 0;

    // Pages through "Post", then continues with "Post_User" before showing the grid
    FindCallback<ParseObject> getAllObjects(final String queryKey) {
        // Returns the "Post" callback, which moves on to "Post_User" when done, or the callback
        // for any other key, which ends by showing the grid.
        return ((queryKey.equals("Post")) ? (new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < parseObjects.size(); i++) {
                        ParseObject post = parseObjects.get(i);
                        postList.add(post);
                    }

                    // A full page of 1000 means more rows may remain; e.g. 2500 posts are read at
                    // skip 0, 1000 and 2000, and the third page of 500 moves on to "Post_User".
                    if (parseObjects.size() == 1000) {

                        // Post_User starts its own count from 0 once Post is done.
                        skip = skip + 1000;
                        ParseQuery<ParseObject> query = ParseQuery.getQuery(queryKey);
                        query.setSkip(skip);
                        query.setLimit(1000);
                        query.orderByDescending("createdAt");
                        query.findInBackground(getAllObjects(queryKey));
                    } else {
                        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post_User");
                        skip = 0;
                        query.setSkip(skip);
                        query.setLimit(1000);
                        query.orderByDescending("createdAt");
                        query.findInBackground(getAllObjects("Post_User"));
                    }

                } else {
                    // If a "Post" page fails, the posts already collected are kept and the chain
                    // still moves on to "Post_User".
                    ParseQuery<ParseObject> query = ParseQuery.getQuery("Post_User");
                    skip = 0;
                    query.setSkip(skip);
                    query.setLimit(1000);
                    query.orderByDescending("createdAt");
                    query.findInBackground(getAllObjects("Post_User"));
                }
            }
        }) : (new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseObjects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < parseObjects.size(); i++) {
                        ParseObject post = parseObjects.get(i);
                        postList.add(post);
                    }

                    if (parseObjects.size() == 1000) {
                        skip = skip + 1000;
                        ParseQuery<ParseObject> query = ParseQuery.getQuery(queryKey);
                        query.setSkip(skip);
                        query.setLimit(1000);
                        query.orderByDescending("createdAt");
                        query.findInBackground(getAllObjects(queryKey));
                    } else {
                        // The last "Post_User" page, or a failed one, ends the chain: the HUD
                        // closes and the grid is built from everything collected.
                        mProgressHUD.dismiss();
                        SetPostAdapter();
                    }

                } else {
                    mProgressHUD.dismiss();
                    SetPostAdapter();
                }
            }
        }));
    }

    public void getPostResult() {
        mProgressHUD = ProgressHUD.show(this, "", true, false, null);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
        skip = 0;
        postList.clear();
        query.setLimit(1000);
        query.orderByDescending("createdAt");
        query.findInBackground(getAllObjects("Post"));
    }

    public void SetPostAdapter() {

        // Both classes were fetched newest first, so the combined list is sorted by createdAt,
        // which puts the oldest post first.
        Collections.sort(postList, new PostCompare());

        // Cell width is a third of the screen width, e.g. 1080 px gives 360 px.
        int nWidth = this.getWindowManager().getDefaultDisplay().getWidth() / 3;
        HistoryGridAdapter myGridAdapter = new HistoryGridAdapter(DiscoveryActivity.this, postList, nWidth);
        postGrid.setAdapter(myGridAdapter);
    }

    public class PostCompare implements Comparator<ParseObject> {
        @Override
        public int compare(ParseObject left, ParseObject right) {
            return left.getCreatedAt().compareTo(right.getCreatedAt());
        }
    }

    /**
     * Same paging pattern for users; each follow-up page repeats the whereExists("name") filter
     * and newest-first order.
     */
    FindCallback<ParseUser> getAllObjects() {
        return new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseObjects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < parseObjects.size(); i++) {
                        ParseUser post = parseObjects.get(i);
                        userList.add(post);
                    }

                    if (parseObjects.size() == 1000) {
                        skip = skip + 1000;

                        ParseQuery<ParseUser> queryUser = ParseUser.getQuery();
                        queryUser.setSkip(skip);
                        queryUser.setLimit(1000);
                        queryUser.whereExists("name");
                        queryUser.orderByDescending("createdAt");
                        queryUser.findInBackground(getAllObjects());
                    } else {
                        mProgressHUD.dismiss();
                        SetUserAdapter();
                    }

                } else {
                    mProgressHUD.dismiss();
                    SetUserAdapter();
                }
            }
        };
    }

    public void getUserList() {
        mProgressHUD = ProgressHUD.show(this, "", true, false, null);

        ParseQuery<ParseUser> queryUser = ParseUser.getQuery();
        skip = 0;
        userList.clear();
        queryUser.whereExists("name");
        queryUser.setLimit(1000);
        queryUser.orderByDescending("createdAt");
        queryUser.findInBackground(getAllObjects());
    }

    public void SetUserAdapter() {
        // Four user cells per row: e.g. 1080 px gives 270 px each.
        int nWidth = this.getWindowManager().getDefaultDisplay().getWidth() / 4;
        UserGridAdapter myGridAdapter = new UserGridAdapter(DiscoveryActivity.this, userList, nWidth);
        userGrid.setAdapter(myGridAdapter);
    }

    public void onClickBack(View v) {
        // Back switches the enclosing tab host to its first tab instead of finishing the activity.
        DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
    }

    /** @see android.app.Activity#onKeyDown(int, android.view.KeyEvent) */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = true;

        // The back key is consumed (returns true) and the activity stays open; other keys go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
        } else {
            flag = super.onKeyDown(keyCode, event);
        }

        return flag;
    }

    /**
     * Every named user fetched for the current search, filtered afterwards into userList_n.
     */
    ArrayList<ParseUser> allUsers_n = new ArrayList<ParseUser>();

    Button searchButton_n;

    EditText searchEditText_n;
    UserListAdapter userAdapter_n;
    ArrayList<ParseUser> userList_n;
    ListView userListView_n;
    int skip_n = 0;

    /**
     * Pages through all named users for a search; on error a toast shows the message and the users
     * collected so far are still filtered.
     */
    FindCallback<ParseUser> getAllObjects_n(final String searchKey) {
        return new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseObjects, ParseException e) {
                if (e == null) {
                    for (int i = 0; i < parseObjects.size(); i++) {
                        ParseUser post = parseObjects.get(i);
                        allUsers_n.add(post);
                    }

                    if (parseObjects.size() == 1000) {
                        skip_n = skip_n + 1000;
                        ParseQuery<ParseUser> queryUser = ParseUser.getQuery();
                        queryUser.setSkip(skip_n);
                        queryUser.setLimit(1000);

                        queryUser.whereExists("name");
                        queryUser.orderByDescending("createdAt");
                        queryUser.findInBackground(getAllObjects_n(searchKey));
                    } else {
                        AddUserList_n(searchKey);
                    }

                } else {
                    Toast.makeText(DiscoveryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                    AddUserList_n(searchKey);
                }
            }
        };
    }

    /**
     * searchKey was lowercased in onClick, so matching ignores case: e.g. "an" matches "Anna"
     * because "anna" contains "an".
     */
    void AddUserList_n(String searchKey) {
        for (int i = 0; i < allUsers_n.size(); i++) {
            ParseUser user = allUsers_n.get(i);

            String name = user.getString("name");
            name = name.toLowerCase();
            if (name.contains(searchKey) || name.equals(searchKey))
                userList_n.add(user);
        }

        // A new adapter over the same userList_n replaces the one built in onCreate.
        userAdapter_n = new UserListAdapter(this, userList_n);
        userListView_n.setAdapter(userAdapter_n);

        // The HUD is only dismissed while it is showing.
        if (mProgressHUD.isShowing())
            mProgressHUD.dismiss();
    }

    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Position i indexes userList_n directly, and the same index is stored as
        // selectedUserIndex.
        DataManager.selectedUserIndex = i;
        DataManager.selectedUser = userList_n.get(i);

        Intent newIntent = new Intent(DiscoveryActivity.this, UserProfileActivity.class);
        startActivity(newIntent);
    }

    /**
     * Clears the search text and results; the list stays bound to the current adapter.
     */
    public void refreshUI() {
        searchEditText_n.setText("");
        userList_n.clear();
        userAdapter_n.notifyDataSetChanged();
    }
}
