/*
 * Renders a one-to-one chat using one of four row layouts, chosen by whether the message is the
 * current user's and whether it carries a media file. Rows are read in reverse, so with three
 * messages, position 0 shows index 2 and position 2 shows index 0. The constructor receives both
 * avatar bitmaps already decoded, and row() gives each row its side's bitmap. Tapping media stores
 * the message, and for a video its URL, in DataManager before posting a coded Message to
 * playHandler, which then reads those fields.
 */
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
import android.widget.ImageView;
import android.widget.TextView;

import com.cylero.proxsocial.R;
import com.melsanor.model.DataManager;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;

import java.util.ArrayList;

/**
 * Adapter for one-to-one chat messages. chatList holds the newest first, so rows are read from its
 * end and the newest message is shown last. A picture or video message shows its picture or
 * thumb, and tapping it hands the message to playHandler.
 */
public class ChatListAdapter extends BaseAdapter {

	Activity act;
	
	ArrayList<ParseObject> chatList;
	String currentUserId;
	Bitmap senderBitmap;
	Bitmap receiverBitmap;
	LayoutInflater inflater;
	
	Handler playHandler;
	
	public ChatListAdapter(Activity act, ArrayList<ParseObject> chatList, String currentUserId, Bitmap senderBitmap, Bitmap receiverBitmap, Handler playHandler) {
		this.act = act;
		this.chatList = chatList;
		this.currentUserId = currentUserId;
		this.senderBitmap = senderBitmap;
		this.receiverBitmap = receiverBitmap;
		this.playHandler = playHandler;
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
		 
		View vi;
		
		// Newest message is shown last, so the list is read in reverse order
		final ParseObject obj = chatList.get(chatList.size()-position-1);
		
		// A message is counted as mine when its user's objectId equals currentUserId, ignoring
		// case. Every message must carry a "user" pointer, or this line throws.
		final boolean bMine = obj.getParseObject("user").getObjectId().equalsIgnoreCase(currentUserId);
		final ParseFile videoFile = obj.getParseFile("video");
		// A video row shows its thumb, and any other message shows its picture. A video without a
		// thumb still gets the media layout, just with an empty image.
		ParseFile imgFile = (videoFile != null) ? obj.getParseFile("thumb") : obj.getParseFile("picture");
		
		// convertView is never reused, since the four row layouts differ.
		if (videoFile == null && imgFile == null) {						// Text
			
			// For example, bMine true inflates row_sender_message_view, with senderBitmap as the
			// avatar.
			vi = row(bMine, R.layout.row_sender_message_view, R.layout.row_receiver_message_view);
			
			TextView commentTextView = (TextView) vi.findViewById(R.id.CommentTextView);
			commentTextView.setText(obj.getString("text"));
		}
		else {																// Picture or video
			
			vi = row(bMine, R.layout.row_sender_picture_view, R.layout.row_receiver_picture_view);
			
			ImageView contentImageView = (ImageView)vi.findViewById(R.id.ContentImageView);
			if (imgFile != null) {
				// If getData throws, the picture is left empty.
				try {
					// The bytes are decoded each time the row is built. If they are not an image,
					// decodeByteArray returns null and the view is left empty.
					Bitmap bmp = BitmapFactory.decodeByteArray(imgFile.getData(), 0, imgFile.getData().length);
					contentImageView.setImageBitmap(bmp);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			// The listener keeps obj, videoFile and bMine for this row, so a tap always refers to
			// the message that was bound here.
			contentImageView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The codes of ChatActivity.MessageHandler: 1 plays an own video, 2 plays a
					// received one and deletes it, 3 shows an own picture, 4 shows a received one
					// and deletes it.
					DataManager.selectedChatObject = obj;
					Message msg = new Message();
					if (videoFile != null) {
						// The URL is set before the message is sent, because the handler reads it
						// from DataManager rather than from the Message.
						DataManager.videoUrl = videoFile.getUrl();
						msg.what = bMine ? 1 : 2;
					}
					else {
						msg.what = bMine ? 3 : 4;
					}
					playHandler.sendMessage(msg);
				}
			});
		}
		
		// All four layouts must contain a TimeTextView, since the lookup here does not depend on
		// the row type.
		TextView timeTextView = (TextView) vi.findViewById(R.id.TimeTextView); 
		
		// The time shown is the object's last update time, not its creation time.
		String date = DateUtils.formatDateTime(act, obj.getUpdatedAt().getTime(), 
				DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME);
		timeTextView.setText(date);
		
		return vi;
	}

	// An own or a received row of the given layouts, with its side's picture.
	View row(boolean bMine, int senderLayout, int receiverLayout) {
		// Inflated with a null parent, so the root's layout_ parameters from XML are not applied
		// by the list.
		View vi = inflater.inflate(bMine ? senderLayout : receiverLayout, null);
		CircularImageView imgView = (CircularImageView)vi.findViewById(bMine ? R.id.SenderImageView : R.id.ReceiverImageView);
		imgView.setImageBitmap(bMine ? senderBitmap : receiverBitmap);
		return vi;
	}
}
