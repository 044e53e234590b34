/*
 * Searches users by name. The search button downloads every user that has a "name" field from
 * Parse, in pages of 1000 newest first, then filters them locally by lowercase substring and shows
 * the matches. The paging is a chain of callbacks built by getAllObjects that share the skip
 * counter and the allUsers buffer, and AddUserList runs once when the chain ends. Tapping a row
 * stores that user in DataManager and opens UserProfileActivity. The back key and onClickBack
 * switch the tab host to tab 0 rather than closing the screen.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.melsanor.adapter.UserListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseInstallation;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//Search User

public class SearchActivity extends Activity implements OnClickListener, OnItemClickListener{
	
	ListView userListView;
	EditText searchEditText;
	Button searchButton;
	ArrayList<ParseUser> userList;
	UserListAdapter userAdapter;
	
	ProgressHUD mProgressHUD;
	
	/**
	 * Offset of the next page to request. onClick resets it to 0 before each new search.
	 */
	int skip = 0;
	
	/**
	 * Collects every page of the current search before any filtering happens.
	 */
	ArrayList<ParseUser> allUsers = new ArrayList<ParseUser>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	   requestWindowFeature(Window.FEATURE_NO_TITLE);
	   super.onCreate(savedInstanceState);
	   
	   if (DataManager.isTablet)
	   {
		   setContentView(R.layout.tablet_activity_search);
	   }
	   else
	   {
		   setContentView(R.layout.activity_search);
	   }
	   
	   userListView = (ListView)findViewById(R.id.UserListView);
	   
	   searchEditText = (EditText)findViewById(R.id.SearchEditText);
       
       searchEditText.setOnKeyListener(new OnKeyListener() {
           public boolean onKey(View v, int keyCode, KeyEvent event) {
               // Returning true consumes Enter, so the key never reaches the field.
               if(keyCode == KeyEvent.KEYCODE_ENTER) return true; 
           return false;
           }
       });
	   
	   searchButton = (Button)findViewById(R.id.SearchButton);
	   searchButton.setOnClickListener(this);
	   
	   userList = new ArrayList<ParseUser>();
	   userAdapter = new UserListAdapter(this, userList);
	   
	   userListView.setAdapter(userAdapter);
	   userListView.setOnItemClickListener(this);
	   
	   // -1 marks that no user has been picked from this screen yet.
	   DataManager.selectedUserIndex = -1;
	}
	
	/**
	 * Each callback appends its page and, if the page is full, requests the next one with a fresh
	 * callback. For example, 2500 users arrive as pages of 1000, 1000 and 500 with skip at 0, 1000
	 * and 2000. The short third page ends the chain.
	 */
	FindCallback<ParseUser> getAllObjects(final String searchKey) 
	{
		
	    return new FindCallback<ParseUser>()
	    {
	        public void done(List<ParseUser> users, ParseException e) 
	        {
	            if (e == null) 
	            {
	                allUsers.addAll(users);
	                if (users.size() == 1000)
	                {
	                	skip = skip + 1000;
	                
		                ParseQuery<ParseUser> query = ParseUser.getQuery();

		                query.setSkip(skip);
		                query.setLimit(1000);
		                // The follow-up query repeats the filter and order used in onClick, so
		                // each skip offset continues the same sequence.
		                query.whereExists("name");
		                query.orderByDescending("createdAt");
		                
	                	query.findInBackground(getAllObjects(searchKey));
	                }
	                else
	                {
	                	AddUserList(searchKey);
	                }
	                
	            } 
	            else 
	            {
	            	// On failure the message is shown, and the pages already collected are still
	            	// filtered and displayed.
	            	Toast.makeText(SearchActivity.this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
	            	AddUserList(searchKey);
	            }
	        }
	    };
	}
	
	/**
	 * Both sides are lowercase, since onClick lowercases the key and this loop lowercases each
	 * name, so matching ignores case. Matches are appended to userList, which onClick has already
	 * cleared.
	 */
	void AddUserList(String searchKey)
	{
		//add search user list
        for (int i = 0; i < allUsers.size(); i++)
        {
        	ParseUser user = allUsers.get(i);
        	
        	String name = user.getString("name").toLowerCase();
        	if (name.contains("samplename"))
        	{
        		//forDebug
        	}
        	
        	if (name.contains(searchKey) || name.equals(searchKey))
			{
				userList.add(user);
			}
        }
        
        // A new adapter is attached rather than notifying the old one, so the list view is rebound
        // to userList.
        userAdapter = new UserListAdapter(this, userList);
        userListView.setAdapter(userAdapter);
        
        // mProgressHUD was shown in onClick before the query started, so it is set whenever this
        // runs.
        if (mProgressHUD.isShowing())
 	    {
         	mProgressHUD.dismiss();
 	    }
	}
	
	/**
	 * Targets the installations whose "user" points at the given user. In the payload,
	 * PushNotificationReceiver shows "alert" as the text. Its "type" of "1" sends the receiver
	 * down the message-count path, and "userid" (the recipient's id) builds the counter key.
	 */
	public void sendPushNotification(String string, ParseUser user)
	{
		  ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
   		  pushQuery.whereEqualTo("user", user);
  
	      JSONObject object = new JSONObject();
	      try 
	      {
	      	  object.put("alert", string);
	      	  object.put("badge", "Increment"); 
	      	  object.put("content-available", "1");
	      	  object.put("action", PushNotificationReceiver.ACTION);
	      	  object.put("userid", user.getObjectId());
	      	  object.put("type", "1");
	      } 
	      catch (JSONException e) 
	      {
		      e.printStackTrace();
	      }
  
	      ParsePush push = new ParsePush();
	      push.setQuery(pushQuery); // Set our Installation query
	      push.setData(object);

    	  push.sendInBackground();    
	}
	
	public void onClick(View v)
	{
		if (v == searchButton)
		{
			// An empty field clears the previous results.
			if (searchEditText.getText().toString().length() == 0)
			{
				userList.clear();
				userAdapter.notifyDataSetChanged();
			}
			// The HUD is shown even for an empty key and is dismissed right away just below.
			mProgressHUD = ProgressHUD.show(this, "Searching...", true, false, null);
			
			ParseQuery<ParseUser> query = ParseUser.getQuery();
			String searchKey = searchEditText.getText().toString().toLowerCase();
			
			if (searchKey.length() == 0)
			{
				mProgressHUD.dismiss();
			}
			else
			{
				// All shared state is reset before starting a new chain, so pages or matches from
				// an earlier search cannot mix in.
				skip = 0;
				allUsers.clear();
				userList.clear();
				userAdapter.notifyDataSetChanged();
				
				query.whereExists("name");
				query.setLimit(1000);
				query.orderByDescending("createdAt");
				query.findInBackground(getAllObjects(searchKey));
			}
		}
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
	{
		DataManager.selectedUserIndex = position;
		// position indexes userList, the same list the current adapter displays.
		DataManager.selectedUser = userList.get(position);

		Intent newIntent = new Intent (SearchActivity.this,UserProfileActivity.class);
		startActivity(newIntent);
	}
	
	public void refreshUI()
	{
		searchEditText.setText("");
		userList.clear();
		userAdapter.notifyDataSetChanged();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	  if (keyCode == KeyEvent.KEYCODE_BACK) 
	  {
		  DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
	      return true;
  	  }
		  return super.onKeyDown(keyCode, event);
	}
	
	public void onClickBack(View v)
	{
		DataManager.tabBarActivity.getTabHost().setCurrentTab(0);
	}
}
