/*
 * Binds comments, held as string maps, to rows showing the text plus the commenter's name and
 * photo. Commenters arrive as a separate list of users, and each bind scans that list linearly for
 * the matching objectId, so the two lists need not share order or length. Rows are recycled
 * through a ViewHolder, and photo loading is shared with UserListAdapter.showPhoto.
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
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the comments of a post. Each row shows the comment's text and its commenter, found by
 * the comment's "userID" among the commenters, with name and photo.
 */
public class CommentListAdapter extends BaseAdapter {

	Activity act;
	/**
	 * Each map needs a "comment" key for the text and a "userID" key for the author's objectId.
	 */
	ArrayList<HashMap<String, String>> commentList;
	ArrayList<ParseUser> commenterList;
	LayoutInflater inflater;
	
	public CommentListAdapter(Activity act, ArrayList<HashMap<String, String>> commentList, ArrayList<ParseUser> commenterList) {
		this.act = act;
		this.commentList = commentList;
		this.commenterList = commenterList;
		
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null, so callers read commentList by position.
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
			vi = inflater.inflate(R.layout.row_comment_view, null);
	        
			holder.userImgView = (CircularImageView)vi.findViewById(R.id.UserImageView);
			holder.usernameTextView = (TextView) vi.findViewById(R.id.UsernameTextView);
			holder.commentTextView = (TextView) vi.findViewById(R.id.CommentTextView);
			
			vi.setTag(holder);
		}
		else {
			
			holder = (ViewHolder) vi.getTag();
		}
		
		HashMap<String, String> comment = commentList.get(position);
		holder.commentTextView.setText(comment.get("comment"));
		
		// The commenter is matched by objectId, ignoring case. A comment whose user is not found
		// shows no name and the default picture.
		ParseUser user = null;
		for (ParseUser commenter : commenterList) {
			// A null userID never matches, since equalsIgnoreCase(null) is false. If a user
			// appears twice in the list, the first match is used.
			if (commenter.getObjectId().equalsIgnoreCase(comment.get("userID"))) {
				user = commenter;
				break;
			}
		}
		
		ParseFile imgFile = null;
		if (user != null) {
			holder.usernameTextView.setText(user.getString("name"));
			imgFile = user.getParseFile("user_photo");
		}
		else {
			holder.usernameTextView.setText("");
		}
		
		// This is always called, even with a null file, so a recycled row's picture is always
		// reset.
		UserListAdapter.showPhoto(holder.userImgView, imgFile);
		
        return vi;
    }
	
	 
    public static class ViewHolder {
    	
        public TextView usernameTextView;
        public TextView commentTextView;
        public CircularImageView userImgView;
    }
}
