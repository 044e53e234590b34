/*
 * Hosts the app's six tabs and keeps their look in step with the current tab. Tabs are added in a
 * fixed order, and the index-based loops and the calls to initializeTabBar rely on that order.
 * Each tab's tag is "tab" plus its label, and onTabChanged matches on those tags. On each change,
 * every tab background is reset, the chosen tab's icon and background are highlighted, and a few
 * tabs also call a screen held in DataManager. The activity registers itself and its started or
 * stopped state in DataManager statics so other code can reach it.
 */
package com.cylero.proxsocial;

import android.app.TabActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.parse.ParseException;

import java.util.Timer;

/**
 * Tab indexes are fixed by the addTab order: 0 Home, 1 Chat, 2 Camera, 3 Alerts, 4 Discover, 5
 * Profile.
 */
public class TabBarActivity extends TabActivity implements OnTabChangeListener {

	int alertCount;
	boolean alertFlag;
	Timer myTimer;
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		if (DataManager.isTablet)
			setContentView(R.layout.tablet_activity_tabbar);
		else
			setContentView(R.layout.activity_tabbar);

	
		// The spec tag becomes "tab" plus this label, for example "tabHome". onTabChanged compares
		// against those strings, so renaming a label means changing the matching branch too.
		addTab("Home", getResources().getDrawable(R.drawable.home), HomeActivity.class);
		addTab("Chat", getResources().getDrawable(R.drawable.chat_world_local), MessageActivity.class);		
		addTab("Camera", getResources().getDrawable(R.drawable.camera), RecordVideoActivity.class);		
		addTab("Alerts", getResources().getDrawable(R.drawable.alert), AlertActivity.class);
		addTab("Discover", getResources().getDrawable(R.drawable.search), DiscoveryActivity.class);
		addTab("Profile", getResources().getDrawable(R.drawable.profile), ProfileActivity.class);
	
		// The bound of 6 matches the number of addTab calls above. Adding or removing a tab needs
		// this loop, the one in onTabChanged, and the switch cases changed together.
		for (int i=0; i<6; i++)
		{
			View v = getTabWidget().getChildTabViewAt(i);
			v.setBackgroundColor( Color.parseColor("#5b9bd5"));
		}
		
		// Marks Home as the initial selection to match the tab the host shows first. Calling it
		// for index 3 also sets the alert badge from the stored count.
		initializeTabBar(0, true);
		getTabWidget().getChildTabViewAt(0).setBackgroundColor(Color.BLUE);		
		initializeTabBar(1, false);
		initializeTabBar(2, false);
		initializeTabBar(3, false);
		initializeTabBar(4, false);
		initializeTabBar(5, false);
				
		// Get the TabHost   
		TabHost tabHost = getTabHost(); 

		// Set the TabChange listener.
		tabHost.setOnTabChangedListener(this);
		
		// Publishes this instance in a static field so other code can reach the tab bar.
		DataManager.tabBarActivity = this;
		
	}

	/**
	 * The drawable given here is only the starting icon. initializeTabBar later swaps it by index
	 * for the on or off variant.
	 */
	private void addTab(String labelId, Drawable drawableId, Class<?> c) {
		TabHost tabHost = getTabHost();

		// Create an Intent to launch an Activity for the tab (to be reused)
		Intent intent = new Intent(this, c);

		// Initialize a TabSpec for each tab and add it to the TabHost
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + labelId);

		// Initialize the layout to use
		View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);

		// Set the image on the icon
		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageDrawable(drawableId);
		icon.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Set the activity and tab spec to use for each tab
		spec.setIndicator(tabIndicator);
		// The intent built above is the tab's content, so the TabHost starts c as the tab's
		// activity.
		spec.setContent(intent);
		
		tabHost.addTab(spec);
	}

	@Override
	public void onTabChanged(String tabId) {
		
		// Clears every highlight first, so each branch below only has to mark its own tab.
		for (int i=0; i<6; i++)
		{
			View v = getTabWidget().getChildTabViewAt(i);
			v.setBackgroundColor( Color.parseColor("#5b9bd5"));
		}
		
		// Reset on every tab change.
		alertFlag = false;
		if(tabId.equalsIgnoreCase("tabHome"))
		{
			initializeTabBar(0, true);
			initializeTabBar(1, false);
			initializeTabBar(2, false);
			initializeTabBar(3, false);
			initializeTabBar(4, false);
			initializeTabBar(5, false);
			getTabWidget().getChildTabViewAt(0).setBackgroundColor(Color.BLUE);
				
			// The flag is cleared before showAlertVideo runs, so the alert video is shown only
			// once per setting of the flag. A ParseException from it is printed and the tab stays
			// open.
			if (DataManager.showAlertVideoFlag)
			{
				DataManager.showAlertVideoFlag = false;
				try {
					DataManager.homeActivity.showAlertVideo();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			else
				DataManager.homeActivity.onClickRefresh(null);	
			
		}
		else if(tabId.equalsIgnoreCase("tabChat"))
		{
			initializeTabBar(0, false);
			initializeTabBar(1, true);
			initializeTabBar(2, false);
			initializeTabBar(3, false);
			initializeTabBar(4, false);
			initializeTabBar(5, false);			
			getTabWidget().getChildTabViewAt(1).setBackgroundColor(Color.BLUE);
		}
		else if(tabId.equalsIgnoreCase("tabCamera"))
		{
			// The camera branch does not highlight a tab or update icons. After the reset loop
			// above, every tab keeps the default background while RecordVideoActivity is opened
			// with nPostType set to 0.
			DataManager.nPostType = 0;
			Intent intent = new Intent(this, RecordVideoActivity.class);
			startActivity(intent);			
		}
		else if(tabId.equalsIgnoreCase("tabAlerts"))
		{
			initializeTabBar(0, false);
			initializeTabBar(1, false);
			initializeTabBar(2, false);
			initializeTabBar(3, true);
			initializeTabBar(4, false);
			initializeTabBar(5, false);
			getTabWidget().getChildTabViewAt(3).setBackgroundColor(Color.BLUE);
			
		}
		else if(tabId.equalsIgnoreCase("tabDiscover"))
		{
			initializeTabBar(0, false);
			initializeTabBar(1, false);
			initializeTabBar(2, false);
			initializeTabBar(3, false);
			initializeTabBar(4, true);
			initializeTabBar(5, false);
			getTabWidget().getChildTabViewAt(4).setBackgroundColor(Color.BLUE);
			
			// Discover and Profile reload their screens through the instances kept in DataManager
			// every time their tab is chosen.
			DataManager.searcyActivity.refreshUI();
			
		}
		else if(tabId.equalsIgnoreCase("tabProfile"))
		{
			initializeTabBar(0, false);
			initializeTabBar(1, false);
			initializeTabBar(2, false);
			initializeTabBar(3, false);
			initializeTabBar(4, false);
			initializeTabBar(5, true);
			getTabWidget().getChildTabViewAt(5).setBackgroundColor(Color.BLUE);
			
			DataManager.profileActivity.refreshUI();
			
		}
	}

	/**
	 * Looks up the tab view by child index, so nItem must be 0 to 5 in addTab order. The flag
	 * picks the on or off icon. Chat uses the same drawable in both states.
	 */
	public void initializeTabBar(int nItem, Boolean flag)
	{
		View tabView = getTabHost().getTabWidget().getChildAt(nItem);
    	ImageView img = (ImageView) tabView.findViewById(R.id.icon);	
    	
    	if (flag)
    	{
	    	switch (nItem)
	    	{
	    	case 0:
	    		img.setImageResource(R.drawable.home_on);
	    		break;
	    	case 1:
	    		img.setImageResource(R.drawable.chat_world_local);
	    		break;
	    	case 2:
	    		img.setImageResource(R.drawable.camera_on);
	    		break;
	    	case 3:
	    		img.setImageResource(R.drawable.alert_on);
	    		break;
	    	case 4:
	    		img.setImageResource(R.drawable.search_on);
	    		break;
	    	case 5:
	    		img.setImageResource(R.drawable.profile_on);
	    		break;	    		
	    	}	    	
    	}
    	else
    	{
    		switch (nItem)
    		{
	    	case 0:
	    		img.setImageResource(R.drawable.home);
	    		break;
	    	case 1:
	    		img.setImageResource(R.drawable.chat_world_local);
	    		break;
	    	case 2:
	    		img.setImageResource(R.drawable.camera);
	    		break;
	    	case 3:
	    		img.setImageResource(R.drawable.alert);
	    		break;
	    	case 4:
	    		img.setImageResource(R.drawable.search);
	    		break;
	    	case 5:
	    		img.setImageResource(R.drawable.profile);
	    		break;	    		
    		}
    	}
    	
    	// Alerts tab badge. The count is read from the "user" preferences under "alert_count" plus
    	// the current user's objectId. A positive count on an unselected tab is shown as text. In
    	// every other case the stored count is reset to 0 and the badge is hidden. For example, a
    	// count of 4 shows "4" until Alerts is selected, and then the stored value becomes 0.
    	if (nItem == 3)
    	{
    		SharedPreferences preference = getSharedPreferences("user", MODE_PRIVATE);
			int alertCount = preference.getInt("alert_count" + DataManager.currentuser.getObjectId(), 0);
			if (alertCount > 0 && !flag)
			{		    					
	    		TextView baseTextView = (TextView) tabView.findViewById(R.id.BaseTextView);
	    		baseTextView.setVisibility(View.VISIBLE);
	    		baseTextView.setText("" + alertCount);
			}
			else
			{
				SharedPreferences.Editor editor = preference.edit();
				editor.putInt("alert_count" + DataManager.currentuser.getObjectId(), 0);
	  					
				// commit writes the reset synchronously, so a later read already sees 0.
				editor.commit();
				
				TextView baseTextView = (TextView) tabView.findViewById(R.id.BaseTextView);
				baseTextView.setVisibility(View.INVISIBLE);
				baseTextView.setText("");
			}
    	}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// True only between onStart and onStop, marking the tab bar as started in DataManager.
		DataManager.tabBarActivityFlag = true;	
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		DataManager.tabBarActivityFlag = false;	
	}
	
	/**
	 * Hides the Alerts badge but leaves the stored alert count unchanged. The next
	 * initializeTabBar call for index 3 can show the badge again.
	 */
	public void cleaseBaseNumber()
	{
		View tabView = getTabHost().getTabWidget().getChildAt(3);
		TextView baseTextView = (TextView) tabView.findViewById(R.id.BaseTextView);
		baseTextView.setVisibility(View.INVISIBLE);
		baseTextView.setText("");
	}
	
}
