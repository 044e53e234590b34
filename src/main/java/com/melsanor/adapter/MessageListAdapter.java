package com.melsanor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylero.proxsocial.R;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;

/**
 * Adapter for the conversation list. Each row shows the target user's photo, the description, the
 * last message, the time since the last update, and a counter badge.
 */
public class MessageListAdapter extends BaseAdapter {

	Activity act;
	ArrayList<ParseObject> messageList;
	LayoutInflater inflater;
	
	public MessageListAdapter() {
	}
	
	public MessageListAdapter(Activity act, ArrayList<ParseObject> messageList) {
		this.act = act;
		this.messageList = messageList;
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		 
		ViewHolder holder;
		View vi = convertView;
		// Views are looked up only when a row is first inflated. Recycled rows reuse the cached
		// ViewHolder stored in the tag.
		if (convertView == null) {
			
			holder = new ViewHolder();
			
			vi = inflater.inflate(R.layout.row_message_contact_view, null);
	        
			holder.contactImgView = (CircularImageView)vi.findViewById(R.id.ContactImageView);
	        holder.baseTextView = (TextView) vi.findViewById(R.id.BaseTextView);
			holder.nameTextView = (TextView) vi.findViewById(R.id.NameTextView);
	        holder.timeTextView = (TextView) vi.findViewById(R.id.TimeTextView);
	        holder.lastMessageTextView = (TextView) vi.findViewById(R.id.LastMessageTextView);
	        
	        vi.setTag(holder);
		}
		else {
			
			holder = (ViewHolder) vi.getTag();
		}
		
		ParseObject obj = messageList.get(position);
		
		ParseUser lastUser = obj.getParseUser("targetUser");
		ParseFile contactImgFile = lastUser.getParseFile("user_photo");
		
		 
		UserListAdapter.showPhoto(holder.contactImgView, contactImgFile);
		
		holder.nameTextView.setText(obj.getString("description"));
		holder.lastMessageTextView.setText(obj.getString("lastMessage"));
		 
		holder.timeTextView.setText(elapsed(obj.getUpdatedAt()));
		
		int counter = obj.getInt("counter");
		
		// INVISIBLE rather than GONE keeps the badge's space in the row layout.
		if (counter == 0) {	// No message happened yet..
			
			 holder.baseTextView.setVisibility(View.INVISIBLE);
		}
		else {	// Some messages happened...
			
			holder.baseTextView.setVisibility(View.VISIBLE);
			holder.baseTextView.setText("" + counter);
		} 
		
        return vi;
    }
	
	/** The time from createdTime to now, in the largest whole unit from seconds to years. */
	public static String elapsed(Date createdTime) {
		
		Date currentDate = new Date();
		
		// Elapsed time is counted in whole seconds from createdTime to now. A device clock behind
		// createdTime gives a negative value, which falls into the seconds branch.
		long seconds = (currentDate.getTime()-createdTime.getTime())/1000;
		long hours = seconds/3600;
		
		// Each unit is a truncated whole number. For example, 90 s shows "1 mins", 50 hours shows
		// "2 days", and 200 hours shows "1 weeks".
		if (seconds < 60) {
			
			return "" + seconds + " s";
		}
		else if (seconds < 3600) {
			
			return seconds/60 + " mins";
		}
		else if (hours < 24) {
			
			return "" + hours + " hours";
		}
		else if (hours < 24*7) {
			
			return hours/24 + " days";
		}
		else if (hours < 24*30) {	
			
			return hours/(24*7) + " weeks";
		}
		else if (hours < 8670) {	// 361.25 days
			
			return hours/(24*30) + " months";
		}
		else {
			
			// 10000 hours shows "1 years".
			return hours/8670 + " years";
		}
	}
	
	 
    public static class ViewHolder {
    	
        public TextView timeTextView;
        public TextView baseTextView;
        public TextView nameTextView;
        public TextView lastMessageTextView;
        public CircularImageView contactImgView;
    }
}
