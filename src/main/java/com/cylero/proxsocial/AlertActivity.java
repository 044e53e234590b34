/*
 * Shows the current user's alerts from the Parse "Alert" class in a pull-to-refresh list and acts
 * on taps. onCreate connects the list's refresh and load-more callbacks to two near-identical
 * queries. Both queries match alerts addressed to DataManager.currentuser and created within a
 * week of DataManager.serverTime, and onCreate starts the first refresh itself. Tapping a row
 * opens the sender's profile, answers a follow request by writing a new Alert and sending a push,
 * or passes a video to the first tab. The activity stores itself in DataManager.alertActivity so
 * refresh can be called from elsewhere. It needs DataManager.tabBarActivity, currentuser and
 * serverTime to be set beforehand.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.costum.android.widget.PullAndLoadListView;
import com.costum.android.widget.PullToRefreshListView;
import com.melsanor.adapter.AlertListAdapter;
import com.melsanor.model.DataManager;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertActivity extends Activity implements AdapterView.OnItemClickListener {
     /**
      * Backing list shared with the adapter. It is cleared and refilled in place so the adapter
      * keeps the same reference.
      */
     ArrayList<ParseObject> alertList;
     PullAndLoadListView alertListView;
     AlertListAdapter alertListAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        if (DataManager.isTablet)
            setContentView(R.layout.tablet_activity_alert);
        else
            setContentView(R.layout.activity_alert);
        alertListView = (PullAndLoadListView)findViewById(R.id.AlertListView);
        alertListView.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAlertForPullToRefresh();
            }
        });
        alertListView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                getAlertForLoadMore();
            }
        });
        alertListView.setOnItemClickListener(this);
        alertList = new ArrayList<>();
        alertListAdapter = new AlertListAdapter(this, alertList);
        alertListView.setAdapter(alertListAdapter);
        // Calling prepareForRefresh and then onRefresh starts the first load through the refresh
        // listener, the same path a pull uses.
        alertListView.prepareForRefresh();
        alertListView.onRefresh();
        // Stored after setup, so outside callers of refresh find the list and adapter already
        // built.
        DataManager.alertActivity = this;
    }

    void getAlertForPullToRefresh() {
        // Fetches the newest 30 alerts. include brings the sender and video objects back in the
        // same request, so rows and taps can read them without extra fetches.
        ParseQuery query = ParseQuery.getQuery("Alert");
        query.include("sender");
        query.include("video");
        query.setLimit(30);
        query.whereEqualTo("receiverId", DataManager.currentuser.getObjectId());
        Date serverDate = DataManager.serverTime;
        // 7*24*60*60*1000 is 604,800,000 ms, one week, which still fits in an int. The cutoff is
        // measured from server time, not the device clock.
        Date aweek = new Date(serverDate.getTime()-(7*24*60*60*1000));
        query.whereGreaterThanOrEqualTo("createdAt", aweek);
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // On an error or an empty result the current rows stay as they are; only a
                // non-empty result replaces them.
                if (e==null && objects.size()>0) {
                    alertList.clear();
                    alertList.addAll(objects);
                    alertListAdapter.notifyDataSetChanged();
                }
                // The spinner is stopped and tabBarActivity.cleaseBaseNumber is called whatever
                // the result, so a failed query still ends the refreshing state.
                runOnUiThread(new Runnable() {
                                  @Override
                                  public void run() {
                                      alertListView.onRefreshComplete();
                                      DataManager.tabBarActivity.cleaseBaseNumber();
                                  }
                              }
                );
            }
        });
    }

    void getAlertForLoadMore() {
        ParseQuery query = ParseQuery.getQuery("Alert");
        query.include("sender");
        query.include("video");
        // Load more runs the query again from the start with a larger limit instead of paging.
        // With 30 rows shown, the limit becomes 60 and the whole list is replaced by the result.
        query.setLimit(30 + alertList.size());
        query.whereEqualTo("receiverId", DataManager.currentuser.getObjectId());
        Date serverDate = DataManager.serverTime;
        Date aweek = new Date(serverDate.getTime()-(7*24*60*60*1000));
        query.whereGreaterThanOrEqualTo("createdAt", aweek);
        query.orderByDescending("updatedAt");
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                if (e == null && objects.size() > 0) {
                    alertList.clear();
                    alertList.addAll(objects);
                    alertListAdapter.notifyDataSetChanged();
                    // Results are sorted by updatedAt descending, so item 0 is the newest alert.
                    // Its time is saved as "date" in the "alert" preferences, and only on this
                    // load-more path.
                    Date lastDate = objects.get(0).getUpdatedAt();
                    SharedPreferences preference;
                    preference = getSharedPreferences("alert", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putLong("date", lastDate.getTime());
                    editor.commit();
                }
                AlertActivity.this.runOnUiThread(
                        new Runnable() {
                            @Override
                            public void run() {
                                alertListView.onLoadMoreComplete();
                                DataManager.tabBarActivity.cleaseBaseNumber();
                            }
                        }
                );
            }
        });
    }

    public void refresh() {
        alertList.clear();
        alertListAdapter.notifyDataSetChanged();
        // The rows are cleared first, so the list is empty while the new query runs.
        alertListView.prepareForRefresh();
        alertListView.onRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows are offset by one from alertList: tapping list position 1 reads alertList index 0.
        final ParseObject obj = alertList.get(position-1);
        // Following, unfollowing and alertmessage alerts all lead to the sender's profile. The
        // "alertrequest" check below is case-sensitive, unlike these three.
        if (obj.getString("type").equalsIgnoreCase("following") || obj.getString("type").equalsIgnoreCase("unfollowing") || obj.getString("type").equalsIgnoreCase("alertmessage")) {
            // The chosen user reaches UserProfileActivity through DataManager, not through the
            // intent.
            DataManager.selectedUser = (ParseUser)obj.getParseObject("sender");
            if (DataManager.selectedUser==null) {
                needShowAlert("this account is invalied!");
            } else {

                Intent newIntent = new Intent(this, UserProfileActivity.class);
                startActivity(newIntent);
            }
        }
        else if (obj.getString("type").equals("alertrequest")) {
                final ParseUser user = (ParseUser)obj.getParseObject("sender");
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("Pro X");
                builder.setMessage("Do you want follow this person? When you follow you can Chat and you can see user post on your home page.");
                builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Following is kept in two forms on the user: the "following" id list and
                        // a "following_string" of colon-prefixed ids. Following a and then b gives
                        // ":a:b". Both are changed together.
                        List<String> myFollowingList = DataManager.currentuser.getList("following");
                        // Accepting a request from someone already followed does nothing further:
                        // no save, no alert and no push.
                        if (myFollowingList != null && myFollowingList.contains(user.getObjectId()))
                            return;
                        if (myFollowingList==null) {
                            ArrayList<String> list = new ArrayList<>();
                            list.add(user.getObjectId());
                            DataManager.currentuser.put("following", list);
                            DataManager.currentuser.put("following_string", ":" + user.getObjectId());
                            DataManager.currentuser.saveInBackground();
                        } else {
                            myFollowingList.add(user.getObjectId());
                            DataManager.currentuser.put("following", myFollowingList);
                            DataManager.currentuser.put("following_string", DataManager.currentuser.getString("following_string")+":"+user.getObjectId());
                            DataManager.currentuser.saveInBackground();
                        }
                        // The requester learns of the acceptance through a "following" alert
                        // addressed to them, with the current user as sender, plus a push.
                        ParseObject alertObj = new ParseObject("Alert");
                        alertObj.put("receiverId", user.getObjectId());
                        alertObj.put("sender", ParseObject.createWithoutData("_User",DataManager.currentuser.getObjectId()));
                        alertObj.put("type", "following");
                        alertObj.put("description", "");
                        alertObj.saveInBackground();
                        sendPushNotification(DataManager.currentuser.getString("name") + " followed you!", user);
                    }
                });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Declining writes an "alertmessage" alert that carries the text in its
                        // description. This screen's tap handler sends that type of alert to the
                        // sender's profile.
                        ParseObject alertObj = new ParseObject("Alert");
                        alertObj.put("receiverId", user.getObjectId());
                        alertObj.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
                        alertObj.put("type", "alertmessage");
                        alertObj.put("description", DataManager.currentuser.getString("name") + " rejected your request");
                        alertObj.saveInBackground();
                        sendPushNotification(DataManager.currentuser.getString("name") + " rejected your request", user);
                    }
                });
                builder.show().setCanceledOnTouchOutside(true);
        } else {
            // Any other type is treated as a video alert; a missing video pointer means the video
            // was deleted.
            if (obj.getParseObject("video")==null) {
                needShowAlert("User deleted this video!");
            } else {
                // The video is passed on through DataManager's flag and object, and the tab bar
                // switches to tab 0.
                DataManager.showAlertVideoFlag = true;
                DataManager.alertVideoObject = obj.getParseObject("video");
                DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
            }
        }
    }

    public void sendPushNotification(String text, ParseUser user)
    {
        // Targets installations whose "user" field points at the given user, so the push goes only
        // to that user's devices.
        ParseQuery pushQuery = ParseInstallation.getQuery();
        pushQuery.whereEqualTo("user",user);


        JSONObject data = new JSONObject();


        try
        {
            data.put("alert",text );
            // The badge value "Increment" asks the push service to raise the app badge by one.
            // action, userid and type are extra fields for the receiving app.
            data.put("badge", "Increment");
            data.put("content-available", "1");
            data.put("action", "com.melsanor.UPDATE_STATUS");
            data.put("userid", user.getObjectId());
            data.put("type","1");

        }
        catch (JSONException e)
        {
            // A JSON failure is only logged; the push is still sent with whatever fields were set.
            e.printStackTrace();
        }


        ParsePush push = new ParsePush();
        push.setQuery(pushQuery); // Set our Installation query
        push.setData(data);
        push.sendInBackground();
    }

    @Override
    public void onStart() {
        super.onStart();
        DataManager.tabBarActivity.initializeTabBar(3, true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // alertFlag is true only while this screen is resumed: leaving the tab only pauses it.
        DataManager.alertFlag = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        DataManager.alertFlag = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Back switches to the first tab instead of closing the activity; returning true
            // consumes the key.
            DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void needShowAlert(String text)
    {
        // A null text, such as an exception without a message, shows no dialog.
        if (text != null)
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Pro X");
            builder.setMessage(text);
            builder.setPositiveButton("Ok", null);
            builder.show().setCanceledOnTouchOutside(true);
        }
    }
}
