/*
 * Turns an incoming broadcast carrying a JSON payload under the "com.parse.Data" extra into a
 * system notification. It then raises a per-user unread counter in the "user" shared preferences
 * and, if the tab bar screen is live, redraws one of its tabs. onReceive parses the payload and
 * hands it to notify, and a malformed payload is only printed. The "type" field picks the path:
 * "2" updates alert_count<userid> and tab 3, and any other value updates message_count<userid> and
 * tab 1.
 */
package com.cylero.proxsocial;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melsanor.model.DataManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PushNotificationReceiver extends BroadcastReceiver {

  /**
   * SearchActivity.sendPushNotification puts this string in the "action" field of the push payload
   * it sends.
   */
  public static final String ACTION = "com.melsanor.UPDATE_STATUS";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A null context skips all work, including parsing.
    if (context != null) {
      JSONObject jsonObject;
      try {
    	// notify runs inside this try, so a missing "type" or "userid" throws after the
    	// notification is already posted and leaves the counters unchanged.
    	jsonObject = new JSONObject(intent.getExtras().getString("com.parse.Data"));
    	notify(context, intent, jsonObject);
      } 
      catch (JSONException e) {
    	e.printStackTrace();
      }
      catch (IllegalArgumentException e)
      {
    	  e.printStackTrace();
      }
    }    
    
  }

  private void notify(Context ctx, Intent i, JSONObject dataObject) throws JSONException {

	  CharSequence from = "Pro X";
	  
	  String ns = Context.NOTIFICATION_SERVICE;
	  NotificationManager nm = (NotificationManager) ctx.getSystemService(ns);
	  int icon = R.drawable.vapi_logo_new;
	  CharSequence tickerText = dataObject.getString("alert");
	  long when = System.currentTimeMillis();

	  Notification notification = new Notification(icon, tickerText, when);
	  notification.setLatestEventInfo(ctx, from, tickerText,null);

	  notification.flags |= Notification.FLAG_AUTO_CANCEL;
	  
	  // Android reads this as alternating wait and vibrate times in milliseconds: wait 1000,
	  // vibrate 1000, wait 1000, vibrate 1000, wait 1000.
	  long[] pattern = {1000, 1000, 1000, 1000, 1000};
	  notification.vibrate = pattern;

	  // A fixed ID means each new push replaces the previous notification instead of stacking
	  // beside it.
	  int app_ID = 1;
	  nm.notify(app_ID, notification);
	    
	  if (dataObject.getString("type").equalsIgnoreCase("2"))
	  {
		  SharedPreferences preference = ctx.getSharedPreferences("user", Context.MODE_PRIVATE);
		  // The key joins the prefix and the user id, so userid "abc" reads "alert_countabc". The
		  // default is 0, so the first push stores 1.
		  int alertcount = preference.getInt("alert_count" + dataObject.getString("userid"), 0);
		 
		  alertcount = alertcount + 1;
		  SharedPreferences.Editor editor = preference.edit();
		  editor.putInt("alert_count" + dataObject.getString("userid"), alertcount);
		  editor.commit();
		    
		  // The tab is redrawn only when the tab bar activity exists and its flag is set, and the
		  // second argument simply mirrors DataManager.alertFlag.
		  if (DataManager.tabBarActivity != null && DataManager.tabBarActivityFlag == true)
		  {
			  if (DataManager.alertFlag == true)
			  {
				  DataManager.tabBarActivity.initializeTabBar(3, true);
			  }
			    
			  else
			  {
				  DataManager.tabBarActivity.initializeTabBar(3, false);
			  }
		  }   
	  }
	  else
	  {
		  SharedPreferences preference = ctx.getSharedPreferences("user", Context.MODE_PRIVATE);
		  // Same counting as the alert branch, but under the "message_count" prefix, and tab 1 is
		  // redrawn.
		  int messagecount = preference.getInt("message_count" + dataObject.getString("userid"), 0);
		 
		  messagecount = messagecount + 1;
		  SharedPreferences.Editor editor = preference.edit();
		  editor.putInt("message_count" + dataObject.getString("userid"), messagecount);
		  editor.commit();
		    
		  if (DataManager.tabBarActivity != null && DataManager.tabBarActivityFlag == true)
		  {
			  if (DataManager.messageFlag == true)
			  {
				  DataManager.tabBarActivity.initializeTabBar(1, true);
			  }
			    
			  else
			  {
				  DataManager.tabBarActivity.initializeTabBar(1, false);
			  }
		  }   
	  }
	    
	  
  }
}
