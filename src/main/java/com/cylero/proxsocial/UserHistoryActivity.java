/*
 * Shows every post belonging to DataManager.selectedUser in a three-column grid, newest first.
 * Loading is a chain. getPostResult clears the list and queries "Post", then getUserPostResult
 * appends results from "Post_User", sorts the merged list, closes the HUD and installs a new
 * adapter. The chain runs on every onResume unless the HUD from an earlier load is still showing.
 * Tapping a cell stores the list and the chosen post in DataManager before opening
 * UserHistoryItemActivity.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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

public class UserHistoryActivity extends Activity implements View.OnClickListener{
	GridView postGrid;
	/**
	 * Shared by both query callbacks and the click handler. It holds the merged posts from both
	 * classes.
	 */
	ArrayList<ParseObject> postList = new ArrayList<ParseObject>();
	/**
	 * Shown at the start of getPostResult and dismissed only at the end of getUserPostResult.
	 * onResume uses it to tell whether a load is still running.
	 */
	ProgressHUD mProgressHUD;
	
	protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_history);
        postGrid = (GridView) findViewById(R.id.grid);
        
    }
	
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
	
	public void SetGridAdapter()
    {
    	// Each cell is a third of the screen width minus 5 pixels. For example, a 1080-pixel
    	// display gives 360, then 355.
    	int nWidth = getWindowManager().getDefaultDisplay().getWidth()/3;
    	HistoryGridAdapter adapter = new HistoryGridAdapter(this, postList, nWidth-5);
	    postGrid.setAdapter(adapter);
	    	    
	    postGrid.setOnItemClickListener(new OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	        	
	        	// The position maps straight into postList, because the adapter is built from this
	        	// same list.
	        	ParseObject object = postList.get(position);
	        	
	        	// The whole list is published along with the selected object before the next
	        	// activity starts.
	        	DataManager.objectList = postList;
	        	DataManager.selectedPostObject = object;	        	
	        	
				Intent newIntent = new Intent(UserHistoryActivity.this, UserHistoryItemActivity.class);
				startActivity(newIntent);
	          
	        }
	    });
	}
	
	public void getPostResult()
    {
		// Must be created before the chain starts, because getUserPostResult dismisses it
		// unconditionally.
		mProgressHUD =ProgressHUD.show(UserHistoryActivity.this,"", true,false,null);
		
    	ParseQuery<ParseObject> query = ParseQuery.getQuery("Post");
    	query.whereEqualTo("user", DataManager.selectedUser);
    	query.include("user");
    	query.orderByDescending("createdAt");
    	query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> postResults, ParseException e) {
            	// The list is cleared inside the callback, not before the query, so the old posts
            	// stay in place until new results arrive.
            	postList.clear();
            	if (e == null) {
            		
            		postList.addAll(postResults);
	            } else {
	            	Toast.makeText(UserHistoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	            }
            	
            	// Runs even when this query fails, so a failed first query still leads to the
            	// second query, the HUD closing and the grid refresh.
            	getUserPostResult();
            }
    	});
    	
    }
	
	public void getUserPostResult()
    {
    	ArrayList<String> contactsArray = new ArrayList<String>();
        contactsArray.add(DataManager.selectedUser.getObjectId());
        ParseQuery<ParseUser> pu = ParseUser.getQuery();
        pu.whereContainedIn("objectId", contactsArray);

    	ParseQuery<ParseObject> query = ParseQuery.getQuery("Post_User");
        
        query.whereEqualTo("user", DataManager.selectedUser);
    	query.include("user");
    	query.orderByDescending("createdAt");
    	query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> postResults, ParseException e) {
            	
            	if (e == null) {
            		
            		// Appended after the "Post" results, so the list is out of date order until
            		// the sort below.
            		postList.addAll(postResults);
	            } else {
	            	Toast.makeText(UserHistoryActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	            }
            	
            	// Sort the merged posts by creation date, newest first
            	for (int i=0; i<postList.size(); i++)
            	{
            		ParseObject postObject = postList.get(i);
            		Date postDate = postObject.getCreatedAt();
            		
            		for (int j=i+1; j<postList.size(); j++)
            		{
            			ParseObject postObject2 = postList.get(j);
                		Date postDate2 = postObject2.getCreatedAt();
                		
                		// When a later post is newer, it is swapped into slot i and becomes the
                		// new value to compare against. For example, dates 1,3,2: with i=0, slot 0
                		// takes 3, giving 3,1,2. With i=1, slot 1 takes 2, giving 3,2,1.
                		if (postDate.compareTo(postDate2) < 0)
                		{
                			ParseObject tmpObject = postList.set(i, postObject2);
                			postList.set(j, tmpObject);
                			postObject = postObject2;
                			postDate = postDate2;
                		}
            		}
            	}
            	
            	// Dismissed whether or not either query succeeded, and only after the sort, so
            	// onResume will not start a new load before this one ends.
            	mProgressHUD.dismiss();
            	
            	// Builds a new adapter on every load rather than notifying the existing one.
            	SetGridAdapter();
            }
    	});
    	
    }
		
	public void onClickBack(View v)
	{
		this.finish();
	}
	
}
