/*
 * Loads the "appshare" objects of one user into a grid, newest update first. The user is the
 * current user on the own profile, or DataManager.selectedUser otherwise. On the own profile a
 * long press deletes that entry on the server, and after the server confirms it is removed from
 * appList and the grid is rebuilt. The layout is chosen by DataManager.isTablet.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ProfileAppActivity extends Activity implements View.OnClickListener {

	GridView		appGrid;
	
	ArrayList<ParseObject> 	appList;
	ProgressHUD			mProgressHUD;

	
	RelativeLayout relativeLayoutAppList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		super.onCreate(savedInstanceState);
		
		if (DataManager.isTablet)
			setContentView(R.layout.tablet_activity_appicon_profile);
		else
			setContentView(R.layout.activity_appicon_profile);
		
		appList 		= new ArrayList<ParseObject>();
		
		appGrid 		= (GridView) findViewById(R.id.app_grid);
		
		// Deleting is offered only on the user's own profile. Other profiles are read-only.
		if (DataManager.bCurrentUserProfile) {
			appGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()   {
			    public boolean onItemLongClick(AdapterView<?> parent,
			            View view, int position, long id) {
					// Grid positions match appList indexes because the adapter is always built
					// from this same list.
					ParseObject messageObject = appList.get(position);
					
					final int pos			= position;
					
					if (messageObject != null) {
						// The deletion starts at once on long press, without asking for
						// confirmation.
						mProgressHUD = ProgressHUD.show(ProfileAppActivity.this, "Deleting ...", true, false, null);
						
						messageObject.deleteInBackground(new DeleteCallback() {
							
							@Override
							public void done(ParseException e) {
								mProgressHUD.dismiss();
								if (e == null) {
									// The entry is removed from the list only after the server
									// confirms the delete, and a new adapter then redraws the
									// grid.
									appList.remove(pos);
									
									ProfileAppGridAdapter adapter = new ProfileAppGridAdapter(ProfileAppActivity.this, appList, 50);
									appGrid.setAdapter(adapter);
									
								} else {
									needShowAlert(e.getMessage());
								}
							}
						});
					}
			    	// False reports the long press as not consumed.
			    	return false;
			    }
			});
		}
		
    	LoadingAppShare();
    }
    
    /**
     * Queries "appshare" objects whose "user" matches the chosen user and replaces the grid with
     * the results.
     */
    public void LoadingAppShare() {
    	
    	// Send a request to find all app shares of the user
    	ArrayList<String>	contactsArray		= new ArrayList<String>();
		
    	if (DataManager.bCurrentUserProfile) {			
        	contactsArray.add(DataManager.currentuser.getObjectId());
		} else {
    		
        	contactsArray.add(DataManager.selectedUser.getObjectId());
		}
    	
		ParseQuery<ParseUser> innerQuery = ParseUser.getQuery();
		// A one-element list, so this matches exactly one user id.
		innerQuery.whereContainedIn("objectId", contactsArray);
    	
    	
		ParseQuery<ParseObject> query1 = ParseQuery.getQuery("appshare");
		query1.whereMatchesQuery("user", innerQuery);
		
		// Fetches each result's user object along with it, in the same query.
		query1.include("user");
		// At most 1000 entries are loaded, ordered by most recent update.
		query1.setLimit(1000);
		query1.orderByDescending("updatedAt");
		
		mProgressHUD = ProgressHUD.show(ProfileAppActivity.this, "", true, false, null);
				
		query1.findInBackground(new FindCallback<ParseObject>() {
		    public void done(List<ParseObject> appObject, ParseException e) {
		    	// The HUD is dismissed on both outcomes. On error the grid is left as it was and
		    	// no alert is shown.
		    	mProgressHUD.dismiss();
		    	
		    	if (e == null) {
					
		    		
		    		// Clearing first means a repeated load replaces the entries instead of adding
		    		// duplicates.
		    		appList.clear();
		    		appList.addAll(appObject);
					
					ProfileAppGridAdapter	adapter 	= new ProfileAppGridAdapter(ProfileAppActivity.this, appList, 50);
					appGrid.setAdapter(adapter);					
		    	}
		    }
		});

    }
    
    public void needShowAlert (String message) {
    	
    	if (message != null) {
        	AlertDialog.Builder		alert = new AlertDialog.Builder(this);
        	alert.setTitle("Pro X");
        	alert.setMessage(message);
        	alert.setPositiveButton("Ok", null);
        	
        	alert.show().setCanceledOnTouchOutside(true);
    	}
    }
    
	@Override
    public void onResume() {
    	super.onResume();
    }
	
	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	public void onClickBack(View v) {
		
	    finish();
	}
}
