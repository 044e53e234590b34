/*
 * Binds alert ParseObjects to rows showing the sender's photo and name, a sentence built from the
 * alert's type, and the elapsed time. getView reuses rows through a ViewHolder kept in each row's
 * tag. It reads the sender included with the alert, and it borrows photo loading from
 * UserListAdapter.showPhoto and time text from MessageListAdapter.elapsed. getItem and getItemId
 * return null and 0, so callers index alertList themselves.
 */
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

/**
 * Adapter for the alert list. Each row shows the sender's photo and name, what happened by the
 * alert's type with its description, and the time since the alert was made.
 */
public class AlertListAdapter extends BaseAdapter {

	Activity act;
	/**
	 * The list is held by reference, not copied. Whoever changes it must call notifyDataSetChanged
	 * for the rows to follow.
	 */
	ArrayList<ParseObject> alertList;
	LayoutInflater inflater;
	
	public AlertListAdapter(Activity act, ArrayList<ParseObject> alertList) {
		this.act = act;
		this.alertList = alertList;
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return alertList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, so click handlers have to read alertList by position
		// instead.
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
			
			vi = inflater.inflate(R.layout.row_alert_view, null);
	        
			holder.contactImgView = (CircularImageView)vi.findViewById(R.id.ContactImageView);
			holder.nameTextView = (TextView) vi.findViewById(R.id.NameTextView);
	        holder.descriptionTextView = (TextView) vi.findViewById(R.id.DescriptionTextView);
	        holder.timeTextView = (TextView) vi.findViewById(R.id.TimeTextView);
	        
	        vi.setTag(holder);
		}
		else {
			
			holder = (ViewHolder) vi.getTag();
		}
		
		ParseObject obj = alertList.get(position);
		
		// The sender comes included with the alert. A deleted sender shows no name and the
		// default picture.
		ParseUser sender = obj.getParseUser("sender");
		ParseFile contactImgFile = null;
		if (sender != null) {
			holder.nameTextView.setText(sender.getString("name"));
			contactImgFile = sender.getParseFile("user_photo");
		}
		else {
			holder.nameTextView.setText("");
		}
		 
		// This is called on every bind, even with a null file, so a recycled row never keeps the
		// previous sender's picture.
		UserListAdapter.showPhoto(holder.contactImgView, contactImgFile);
		
		// Video alerts carry the video's description. Request ("name:text") and message alerts
		// carry their own text, which is shown as it is.
		String type = obj.getString("type");
		// An alert must have a type: a null type would throw at the first equalsIgnoreCase call.
		String description = obj.getString("description");
		// Case is ignored, so "Like" also matches. For example, type "like" with description
		// "Beach" gives "liked your video (Beach)".
		if (type.equalsIgnoreCase("like")) {
			holder.descriptionTextView.setText("liked your video (" + description + ")");
		}
		else if (type.equalsIgnoreCase("unlike")) {
			holder.descriptionTextView.setText("unliked your video (" + description + ")");
		}
		else if (type.equalsIgnoreCase("comment")) {
			holder.descriptionTextView.setText("left a comment on your video (" + description + ")");
		}
		else if (type.equalsIgnoreCase("following")) {
			// Follow alerts ignore the description entirely.
			holder.descriptionTextView.setText("followed you");
		}
		else if (type.equalsIgnoreCase("unfollowing")) {
			holder.descriptionTextView.setText("unfollowed you");
		}
		else {
			holder.descriptionTextView.setText(description);
		}
		 
		// The time since the alert was made, in the units of the message list.
		holder.timeTextView.setText(MessageListAdapter.elapsed(obj.getCreatedAt()));
		
        return vi;
    }
	
	 
    /**
     * Holds the four looked-up views of one row, stored in that row's tag.
     */
    public static class ViewHolder {
    	
        public TextView timeTextView;
        public TextView nameTextView;
        public TextView descriptionTextView;
        public CircularImageView contactImgView;
    }
}
