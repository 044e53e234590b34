/*
 * Shows and extends the comment thread stored as a list of maps under "comments" on
 * DataManager.selectedCommentObject. On create it copies that list, looks up the users whose ids
 * appear in it plus the current user, and only then attaches an adapter that pairs each comment
 * with its author. Sending a comment appends to the same list, writes it back to the object,
 * stores an "Alert" record and pushes a notification to the object's "user". Tapping a row sets
 * DataManager.selectedUser to that comment's author and opens the profile screen.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.melsanor.adapter.CommentListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener {

    ListView commentListView;
    Button sendButton;
    /**
     * Each map holds the "comment" text and the author's "userID"; the adapter reads this same
     * list, so appends in onClick appear after notifyDataSetChanged.
     */
    ArrayList<HashMap<String, String>> commentList;
    EditText commentEditText;
    CommentListAdapter commentAdapter;
    ProgressHUD mProgressHUD;
    /**
     * Users resolved from the comment ids, searched by id in onClick and onItemClick; the lookup
     * callback replaces it with a new list.
     */
    ArrayList<ParseUser> commenterList = new ArrayList<ParseUser>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        commentListView = (ListView)findViewById(R.id.CommentListView);
        commentListView.setOnItemClickListener(this);

        List<HashMap<String, String>> comment = DataManager.selectedCommentObject.getList("comments");
        commentList = new ArrayList<HashMap<String, String>>();
        if (comment != null)
            commentList.addAll(comment);

        commentEditText = (EditText)findViewById(R.id.CommentEditText);
        sendButton = (Button)findViewById(R.id.SendButton);
        sendButton.setOnClickListener(this);

        // Ids to look up: the current user first, then one per comment, repeats included; e.g. two
        // comments by one user add that id twice, but the contained-in query still matches each
        // user object by its id.
        ArrayList<String> contactsArray = new ArrayList<String>();
        contactsArray.add(DataManager.currentuser.getObjectId());
        for (HashMap<String, String> comment_one : commentList) {
            contactsArray.add(comment_one.get("userID"));
        }

        // The HUD is dismissed in the callback whether or not the lookup fails.
        mProgressHUD = ProgressHUD.show(this, "", true, false, null);
        ParseQuery<ParseUser> query = ParseUser.getQuery();
        query.whereContainedIn("objectId", contactsArray);
        query.findInBackground(new FindCallback<ParseUser>() {
            @Override
            public void done(List<ParseUser> parseObjects, ParseException e) {
                mProgressHUD.dismiss();
                // The adapter is only built, and commenterList refilled, when the user lookup succeeds.
                if (e == null) {
                    commenterList = new ArrayList<ParseUser>();
                    if (parseObjects.size() > 0)
                        commenterList.addAll(parseObjects);
                    commentAdapter = new CommentListAdapter(CommentActivity.this, commentList, commenterList);
                    commentListView.setAdapter(commentAdapter);
                }
            }
        });
    }
    public void onClickBack(View view) {
        finish();
    }

    @Override
    public void onClick(View view) {
        // Only an empty field is ignored; text made of spaces is still sent.
        if (commentEditText.getText().toString().length() == 0)
            return;
        HashMap<String, String> commentObj = new HashMap<String, String>();
        commentObj.put("comment", commentEditText.getText().toString());
        commentObj.put("userID", DataManager.currentuser.getObjectId());
        commentList.add(commentObj);

        // Adds the current user to commenterList when missing (ids compared ignoring case), so a
        // tap on the new row can still find its author.
        boolean flag = false;
        String userID = DataManager.currentuser.getObjectId();
        for (ParseUser user : commenterList) {
            String objectID = user.getObjectId();
            if (objectID.equalsIgnoreCase(userID)) {
                flag = true;
                break;
            }
        }
        if (flag == false)
            commenterList.add(DataManager.currentuser);

        // Until the user lookup has built the adapter there is no list to update: the lookup's
        // adapter shows this comment too.
        if (commentAdapter != null) {
            commentAdapter.notifyDataSetChanged();
            // Scrolls to the last row, which is the comment just added.
            commentListView.setSelection(commentListView.getAdapter().getCount() - 1);
        }

        // The whole list is written back under "comments" and saved without waiting; RESULT_OK
        // tells the caller the thread changed.
        DataManager.selectedCommentObject.put("comments", commentList);
        DataManager.selectedCommentObject.saveInBackground();
        setResult(RESULT_OK);
        commentEditText.setText("");

        // Alert for the object's owner: receiverId is the owner's id as a string, while sender is
        // a _User pointer to the current user.
        ParseObject parseObject = new ParseObject("Alert");
        parseObject.put("receiverId", DataManager.selectedCommentObject.getParseUser("user").getObjectId());
        parseObject.put("sender", ParseObject.createWithoutData("_User", DataManager.currentuser.getObjectId()));
        parseObject.put("type", "comment");
        parseObject.put("description", DataManager.selectedCommentObject.getString("description"));
        parseObject.put("video", DataManager.selectedCommentObject);
        parseObject.saveInBackground();

        String strComment = DataManager.currentuser.getString("name") + " have left the comment to your video (" + DataManager.selectedCommentObject.getString("description") + ")";

        sendPushNotification(strComment, DataManager.selectedCommentObject.getParseUser("user"));
    }

    /**
     * Targets each installation whose "user" field equals the account. The payload carries the
     * text, a badge increment, a background flag, an action, the recipient's id and type "2". A
     * JSONException is only printed, and the push still goes out with the fields set before it.
     */
    public void sendPushNotification(String str, ParseUser account) {
        ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
        pushQuery.whereEqualTo("user", account);

        JSONObject obj = new JSONObject();
        try
        {
            obj.put("alert", str);
            obj.put("badge","Increment");
            obj.put("content-available", "1");
            obj.put("action", "com.melsanor.UPDATE_STATUS");
            obj.put("userid", account.getObjectId());
            obj.put("type", "2");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ParsePush push = new ParsePush();
        push.setQuery(pushQuery);
        push.setData(obj);
        push.sendInBackground();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // The row position indexes commentList directly; if no user in commenterList matches the
        // row's userID, nothing opens.
        HashMap<String, String> stringStringHashMap = commentList.get(i);
        String userID = stringStringHashMap.get("userID");
        for (ParseUser user1 : commenterList) {
            String objectID = user1.getObjectId();
            if (objectID.equalsIgnoreCase(userID)) {
                DataManager.selectedUser = user1;
                Intent newIntent = new Intent(CommentActivity.this, UserProfileActivity.class);
                startActivity(newIntent);
                break;
            }
        }
    }
}
