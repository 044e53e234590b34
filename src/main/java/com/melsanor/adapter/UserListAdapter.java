package com.melsanor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylero.proxsocial.R;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;

import java.util.ArrayList;

/**
 * Adapter for user search results, showing each user's name and photo.
 */
public class UserListAdapter extends BaseAdapter {

	Activity act;
	ArrayList<ParseUser> userList;
	LayoutInflater inflater;
	int rowLayout = R.layout.row_search_user_view;
	
	public UserListAdapter() {
	}
	
	public UserListAdapter(Activity act, ArrayList<ParseUser> userList) {
		this.act = act;
		this.userList = userList;
		
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public int getCount() {
		
		return userList.size();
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
		 
		View vi = convertView;
		ViewHolder holder;
		
		// The holder is created once per inflated row and kept in the view's tag, so recycled rows
		// skip the findViewById lookups.
		if (convertView == null) {
			
			holder = new ViewHolder();
			vi = inflater.inflate(rowLayout, null);
	        
			holder.userImgView = (CircularImageView)vi.findViewById(R.id.UserImageView);
			holder.usernameTextView = (TextView) vi.findViewById(R.id.UsernameTextView);
			
			vi.setTag(holder);
		}
		else {
			
			holder = (ViewHolder) vi.getTag();
		}
		
		ParseUser user = userList.get(position);
		holder.usernameTextView.setText(user.getString("name"));
		
		ParseFile imgFile = user.getParseFile("user_photo");
		
		showPhoto(holder.userImgView, imgFile);
		
        return vi;
    }
	
	/** Shows the user's photo file, or the default picture where there is none. */
	public static void showPhoto(CircularImageView imgView, ParseFile imgFile) {
		// With no photo file, or if getData throws, the default picture is set, so a recycled row
		// never keeps its previous photo.
		if (imgFile != null) {
			try {
				Bitmap bmp = BitmapFactory.decodeByteArray(imgFile.getData(), 0, imgFile.getData().length);
				imgView.setImageBitmap(bmp);
			} catch (ParseException e) {
				e.printStackTrace();
				imgView.setImageResource(R.drawable.userprofile);
			}
		}
		else {
			
			imgView.setImageResource(R.drawable.userprofile);
		}
	}
	 
    public static class ViewHolder {
    	
        public TextView usernameTextView;
        public CircularImageView userImgView;
    }
}
