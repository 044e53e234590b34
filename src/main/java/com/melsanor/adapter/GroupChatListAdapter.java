package com.melsanor.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.cylero.proxsocial.R;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * Adapter for group chat messages. Rows are read from chatList in reverse, so display position 0
 * is the last element of the list.
 */
public class GroupChatListAdapter extends BaseAdapter {

	Activity act;
	 
	ArrayList<ParseObject> chatList;
	String currentUserID;
	Bitmap senderBitmap;
	
	Bitmap targetBitmap;
	LayoutInflater inflater;
	
	Handler mHandler;
	int nSelectPosition;
	
	public GroupChatListAdapter() {
	}
	
	public GroupChatListAdapter(Activity act, ArrayList<ParseObject> chatList, String currentUserID, Bitmap senderBitmap, Handler mHandler) {
		this.act = act;
		this.chatList = chatList;
		this.currentUserID = currentUserID;
		this.senderBitmap = senderBitmap;
		this.mHandler = mHandler;
		inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return chatList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		 
		View vi = convertView;
		
		// Newest message is shown last, so the list is read in reverse order
		ParseObject obj = chatList.get(chatList.size()-position-1);
		
		// A message counts as the current user's own when the sender's object id matches
		// currentUserID, ignoring case. Own messages use the sender layout and senderBitmap.
		// Others get a layout with the sender's name and a tappable photo.
		if (obj.getParseObject("sender").getObjectId().equalsIgnoreCase(currentUserID)) {	// Mine

			// convertView is never reused here. Every call inflates a fresh row, so a recycled row
			// of the other layout is never shown.
			vi = inflater.inflate(R.layout.row_sender_message_view, null);
			
			CircularImageView imgView = (CircularImageView)vi.findViewById(R.id.SenderImageView);
			imgView.setImageBitmap(senderBitmap);
			
			TextView commentTextView = (TextView) vi.findViewById(R.id.CommentTextView);
			commentTextView.setText(obj.getString("text"));
			
	        TextView timeTextView = (TextView) vi.findViewById(R.id.TimeTextView); 
	        
	        // The time shown is the object's last update time, not its creation time.
	        String date = DateUtils.formatDateTime(act, obj.getUpdatedAt().getTime(), 
	                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
	        timeTextView.setText(date);
		}
		else {															// Others
			
			vi = inflater.inflate(R.layout.row_receiver_groupchat_message_view, null);

			Bitmap bmp;
			
			ParseFile currentUserImgFile = obj.getParseFile("sender_picture");
			
			if (currentUserImgFile != null) {
				// If getData throws, for example because the file cannot be fetched, the default
				// profile picture is shown instead.
				try {
					bmp = BitmapFactory.decodeByteArray(currentUserImgFile.getData(), 0, currentUserImgFile.getData().length);
				} catch (Exception e) {
					bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.userprofile);
				}
			}
			else {
				bmp = BitmapFactory.decodeResource(act.getResources(), R.drawable.userprofile);
			}
			
			CircularImageView receiverImgView = (CircularImageView)vi.findViewById(R.id.ReceiverImageView);
			receiverImgView.setImageBitmap(bmp);
			receiverImgView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The message carries no position. nSelectPosition must be stored before
					// sending, so the handler can read it back through getSelectedItemPos.
					Message msg = new Message();
					msg.what = 1;
					nSelectPosition = position;
					mHandler.sendMessage(msg);
				}
			});
			
			TextView txtReceiverName = (TextView) vi.findViewById(R.id.txtReceiverName);
			txtReceiverName.setText(obj.getString("sender_name"));
				
			TextView commentTextView = (TextView) vi.findViewById(R.id.CommentTextView);
			commentTextView.setText(obj.getString("text"));
			
			TextView timeTextView = (TextView) vi.findViewById(R.id.TimeTextView); 
		        
			String date = DateUtils.formatDateTime(act, obj.getUpdatedAt().getTime(), 
		                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
			timeTextView.setText(date);
		}
 
		 
        return vi;
    }

	public int getSelectedItemPos() {
		// Maps the stored display position back to a chatList index. With 10 messages, display
		// position 2 gives index 7.
		return (chatList.size()-nSelectPosition-1);
	}
}
