/*
 * Shows the current user's posts from two Parse classes, "Post" and "Post_User", in a three-column
 * grid, newest first. getPostResult clears the list and loads Post rows, then chains to
 * getUserPostResult. That method appends Post_User rows, sorts the combined list by creation date,
 * dismisses the HUD and binds the grid. Tapping a cell hands the list and the chosen post to
 * HistoryItemActivity through DataManager.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends Activity implements View.OnClickListener {

    ProgressHUD mProgressHUD;

    GridView postGrid;

    /**
     * Holds the combined results. The grid adapter and DataManager.objectList hold this same list
     * object, not copies.
     */
    ArrayList<ParseObject> postList = new ArrayList<ParseObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_history);

        postGrid = (GridView) findViewById(R.id.grid);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, unless a load is still under way (its HUD is up).
        if (mProgressHUD == null || !mProgressHUD.isShowing())
            getPostResult();
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    public void SetGridAdapter() {
        // Each cell gets a third of the display width, for example 1080 px → 360 px.
        int    nWidth = getWindowManager().getDefaultDisplay().getWidth() / 3;
        HistoryGridAdapter adapter = new HistoryGridAdapter(HistoryActivity.this, postList, nWidth);
        postGrid.setAdapter(adapter);
        postGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ParseObject item = postList.get(position);
                // Passes the whole list, not just the tapped post, to the next screen.
                DataManager.objectList = postList;
                DataManager.selectedPostObject = item;

                Intent intent = new Intent(HistoryActivity.this, HistoryItemActivity.class);
                startActivity(intent);
            }
        });
    }

    public void getPostResult() {
        // Shown here and dismissed only at the end of the second query's callback, which is what
        // onResume checks.
        mProgressHUD = ProgressHUD.show(this, "", true, false, null);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
        query.whereEqualTo("user", DataManager.currentuser);
        query.include("user");
        query.orderByDescending("createdAt");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> postObjectList, ParseException e) {
                // The list is cleared only here, not in the second query. If the Post query fails,
                // its error is shown and Post_User results can still show.
                postList.clear();
                if (e == null) {
                    postList.addAll(postObjectList);
                } else {
                    Toast.makeText(HistoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                // Chained rather than run in parallel so the Post_User rows are appended after the
                // clear above.
                getUserPostResult();
            }
        });
    }

    public void getUserPostResult() {
        ArrayList<String> contactsArray = new ArrayList<String>();
        contactsArray.add(DataManager.currentuser.getObjectId()); // user id array..

        ParseQuery<ParseUser> userQuery = ParseUser.getQuery();
        userQuery.whereContainedIn("objectId", contactsArray);

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Post_User");
        // Post_User rows are filtered on the same user pointer as Post rows.
        query.whereEqualTo("user", DataManager.currentuser);
        query.include("user");
        query.orderByDescending("createdAt");

        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> postObjectList, ParseException e) {
                if (e == null) {
                    postList.addAll(postObjectList);
                } else {
                    Toast.makeText(HistoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                }

                // Sort all posts by creation date, newest first
                for (int i = 0; i < postList.size(); i++) {
                    ParseObject itemA = postList.get(i);
                    Date dateA = itemA.getCreatedAt();
                    // For each slot i, any later post newer than the current holder is swapped
                    // into slot i. Dates [1,3,2] become [3,1,2] at i=0, then [3,2,1] at i=1.
                    for (int j = i + 1; j < postList.size(); j++) {
                        ParseObject itemB = postList.get(j);
                        Date dateB = itemB.getCreatedAt();
                        if (dateA.compareTo(dateB) < 0) {
                            ParseObject temp = postList.set(i, itemB);
                            postList.set(j, temp);
                            // Tracks the date now in slot i, so later comparisons are against the
                            // newest post found so far.
                            dateA = dateB;
                        }
                    }
                }
                mProgressHUD.dismiss();

                // A fresh adapter and click listener are bound on every completed load.
                SetGridAdapter();
            }
        });
    }

    public void onClickBack(View view) {
        finish();
    }
}
