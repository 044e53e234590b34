/*
 * Runs one chat room screen between the current user and the room's target user, whose data comes
 * from the shared DataManager fields. Creating the screen checks block lists, wires the input
 * controls and builds the list adapter. Each start then runs DeleteAllChats, which on the first
 * start only removes the room's chats older than a day and then begins a polling loop. The loop
 * runs runnableCode, then loadMore, then a background query, then a reposting of runnableCode
 * every 100 ms while DataManager.chatFlag stays true; onStop and video deletion clear that flag to
 * stop it. Text, photo and video messages all go through sendMessage, which saves a Chat object
 * and pushes a notification to the target user.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanor.adapter.ChatListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.ProgressHUD;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParsePush;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Set when either user's block_string contains the other's object id; while true, onCreate
	 * stops early and polling is never posted.
	 */
	boolean blockFlag = false;
	
	TextView titleTextView;
	CircularImageView receiverImageView;
	ListView chatListView;
	
	Button attachButton;
	EditText messageEditText;
	Button sendButton;
	
	Button backButton;
	
	ProgressHUD mProgressHUD;
	
	/**
	 * Main-thread handler that carries the polling runnable; removing runnableCode from it
	 * together with clearing chatFlag halts the loop.
	 */
	Handler handler = new Handler();
	
	/**
	 * Holds the latest poll results in query order, newest first at index 0; the adapter reads
	 * this same list, so it is only replaced in place with clear and addAll.
	 */
	ArrayList<ParseObject> chatArrayList;
    ChatListAdapter chatAdapter;
	
	/**
	 * Last plain-text message of the room, written back to the room object when a poll finds a
	 * plain-text message as the newest.
	 */
	String lastMessage;
	ParseObject targetMessageObject;
	
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them, so each must
	 * stay distinct.
	 */
	private final int TAKE_PHOTO = 0;
	private final int RECORD_VIDEO = 2;
	private final int SELECT_GALLERY = 1;
	private final int PLAY_VIDEO = 3;
	
	/**
	 * Chosen by MessageHandler before the player starts, then read when PLAY_VIDEO returns to
	 * decide whether the played chat is deleted.
	 */
	private boolean bDeleteChat = false;
	/**
	 * Lets only the first onStart of this instance run the old-chat cleanup in DeleteAllChats.
	 */
	boolean bFirst = true;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        
        // Set receiver info
        titleTextView = (TextView)findViewById(R.id.TitleTextView);
        // The target user is read as an included object of the room, so it must already be fetched
        // before this screen opens.
        titleTextView.setText(DataManager.messageObject.getParseObject("targetUser").getString("name"));
        
        receiverImageView = (CircularImageView)findViewById(R.id.ReceiverImageView);
        Bitmap receiverBmp;
        
        ParseFile imgFile = DataManager.messageObject.getParseObject("targetUser").getParseFile("user_photo");
        if (imgFile != null)
		{
        	try {
				receiverBmp = BitmapFactory.decodeByteArray(imgFile.getData(), 0, imgFile.getData().length);
				receiverImageView.setImageBitmap(receiverBmp);
			} catch (ParseException e) {
				// On a failed fetch the adapter still gets the default picture as the receiver
				// bitmap.
				receiverBmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
			}
		}
        else
        {
        	receiverImageView.setImageResource(R.drawable.userprofile);
        	receiverBmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
        }
        
        // Check block
        String poster_blocks = DataManager.messageObject.getParseObject("targetUser").getString("block_string");
    	// Block strings are checked with plain substring search on object ids, first the target's
    	// list for the current user, then the current user's list for the target; a null list
    	// counts as no blocks.
    	if (poster_blocks != null)
    	{
    		if (poster_blocks.contains(DataManager.currentuser.getObjectId()))
    		{
    			blockFlag = true;
    			// The alert's OK button finishes the activity, so a blocked chat closes once the
    			// user confirms.
    			needShowAlert("This user block you!");
    		}
    		else
    		{
    			// check if user blocked this guy
    			String my_blocks = DataManager.currentuser.getString("block_string");
    			if (my_blocks != null)
    			{
    				if (my_blocks.contains(DataManager.messageObject.getParseObject("targetUser").getObjectId()))
    				{
    					blockFlag = true;
    					needShowAlert("This user block you!");
    				}
    				else
    					blockFlag = false;
    			}
    			else
    			{
    				blockFlag = false;
    			}
    		}
    	}
    	else
    	{
    		// check if user blocked this guy
			String my_blocks = DataManager.currentuser.getString("block_string");
			if (my_blocks != null)
			{
				if (my_blocks.contains(DataManager.messageObject.getParseObject("targetUser").getObjectId()))
				{
					blockFlag = true;
					needShowAlert("This user block you!");
				}
				else
					blockFlag = false;
			}
			else
			{
				blockFlag = false;
			}
    	}
    	// Returning here leaves the buttons, list and adapter unset; onStart still runs, but
    	// DeleteAllChats does not post polling while blockFlag is true.
    	if (blockFlag == true)
    		return;
		
    	attachButton = (Button)findViewById(R.id.AttachButton);
    	attachButton.setOnClickListener(this);
        
        sendButton = (Button)findViewById(R.id.SendButton);
        sendButton.setOnClickListener(this);
        
        backButton = (Button)findViewById(R.id.BackButton);
        backButton.setOnClickListener(this);
        
        
        chatArrayList = new ArrayList<ParseObject>();
		chatListView = (ListView)findViewById(R.id.ChatListView);
		
		Bitmap bmp;
		ParseFile currentUserImgFile = DataManager.currentuser.getParseFile("user_photo");
		if (currentUserImgFile != null)
		{
			try {
				bmp = BitmapFactory.decodeByteArray(currentUserImgFile.getData(), 0, currentUserImgFile.getData().length);
			} catch (Exception e) {
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
			}
		}
		else
		{
			bmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
		}
		
        // The adapter gets both avatars and playHandler, through which it can ask this activity to
        // play a video or show an image.
        chatAdapter = new ChatListAdapter(this, chatArrayList, DataManager.currentuser.getObjectId(), bmp, receiverBmp, playHandler);
        chatListView.setAdapter(chatAdapter);
        
        // Set input message
        messageEditText = (EditText)findViewById(R.id.MessageEditText);
        messageEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Every Enter key-down is consumed, even with an empty field, so Enter never
                // inserts a newline; only non-empty text is sent.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    // Process send message;
                	if (messageEditText.getText().toString().length() != 0)
                	{
                		sendMessage(messageEditText.getText().toString(), null, null);
                		messageEditText.setText("");
                	}
                    return true;
                }
                return false;
            }
        });
        
        // Start process
    	mProgressHUD = ProgressHUD.show(ChatActivity.this, "", true, false, null);
        // Looks up the room's Messages row addressed to the current user; the callback takes its
        // first result as targetMessageObject.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Messages");
        query.whereEqualTo("targetUser", DataManager.currentuser);
        query.whereEqualTo("roomId", DataManager.messageObject.getString("roomId"));
        query.include("lastUser");
        query.include("targetUser");
        query.findInBackground(new FindCallback<ParseObject>() {
        	@Override
        	public void done(List<ParseObject> objects, ParseException e) {
        		mProgressHUD.dismiss();
        		if (e == null)
        		{
        			targetMessageObject = objects.get(0);
        		}
        	}
        });
        
        lastMessage = DataManager.messageObject.getString("lastMessage");
    }
	
	@Override
	public void onClick(View v) {
		if (v == attachButton)
		{
			// Choices are matched by their label text in the listener, so renaming an entry here
			// requires the same change below.
			final CharSequence[] items = { "Take Photo", "Record Video", "Choose from Gallery", "Cancel" };
		 
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Add Photo!");
			
			builder.setItems(items, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {
			        if (items[item].equals("Take Photo")) {
			            Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			            startActivityForResult(takePicture, TAKE_PHOTO);
			        }
			        else if (items[item].equals("Choose from Gallery"))
			        {
			            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			            startActivityForResult(pickPhoto, SELECT_GALLERY);
			        }
			        else if (items[item].equals("Record Video"))
			        {
			        	Intent intent = new Intent(ChatActivity.this, RecordChatVideoActivity.class);
						startActivityForResult(intent, RECORD_VIDEO);
			        }
			        else if (items[item].equals("Cancel")) {
			            dialog.dismiss();
			        }
			    }
			});
			builder.show();
		}
		else if (v == sendButton)
		{
			if (messageEditText.getText().toString().length() != 0)
        	{
        		sendMessage(messageEditText.getText().toString(), null, null);
        		messageEditText.setText("");
        	}
		}
		else
		{
			// Any other clicked view, in practice the back button, closes the chat.
			finish();
		}
	}
	
	/**
	 * Exactly one payload is attached: a bitmap wins over a video path, and with neither the text
	 * alone is sent. The text is always stored, so media messages carry placeholder text such as
	 * "[Video message]", which loadMore uses to tell them from plain text.
	 */
	public void sendMessage(final String text, Bitmap bmp, String videoPath)
	{		
		ParseObject object = new ParseObject("Chat");
		
		if (bmp != null)
		{
			// Picture
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
	        byte[] byteArray = stream.toByteArray();
	        ParseFile pictureFile = new ParseFile("upload.jpg", byteArray);
	        object.put("picture", pictureFile);
		}
		else if (videoPath != null)
		{
			try {
				// The whole video file is read into memory before upload; a read failure alerts
				// and aborts the send, which also closes the screen via the alert.
				ParseFile videoFile = new ParseFile("videochat.mp4", readInFile(videoPath));
				object.put("video", videoFile);
				
				// video thumb
				Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				thumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
		        byte[] byteArray = stream.toByteArray();
		        ParseFile pictureFile = new ParseFile("thumb.jpg", byteArray);
		        object.put("thumb", pictureFile);
			} catch (IOException e) {
				e.printStackTrace();
				needShowAlert(e.getLocalizedMessage());
				return;
			}
		}
		else
		{
			// Only plain-text sends update lastMessage locally.
			lastMessage = text;
			
		}
		
		object.put("text", text );
        object.put("roomId", DataManager.messageObject.getString("roomId"));
        object.put("user", DataManager.currentuser);
        
        // Start process
    	mProgressHUD = ProgressHUD.show(ChatActivity.this, "Sending Message...", true, false, null);
        // The push notification goes out only after the save succeeds; its alert text is the
        // sender's name, " : " and the message text.
        object.saveInBackground(new SaveCallback() {
        	@Override
        	public void done(ParseException e) {
        		mProgressHUD.dismiss();
        		if (e == null)
        		{
        			// Success
        			// Send Push Notification
        			ParseUser targetUser = (ParseUser)DataManager.messageObject.getParseObject("targetUser");
        			sendPushNotification(DataManager.currentuser.getString("name") + " : " + text, targetUser);
        		}
        		else
        		{
        			needShowAlert(e.getLocalizedMessage());
        		}
        	}
        });
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	}
	
	// Video playing
	Handler playHandler = new MessageHandler();
	
	/**
	 * Dispatches requests by message code: 1 plays a video, 2 plays and then deletes it, 3 shows
	 * an image, 4 shows and then deletes it. The video player and image dialog both act on
	 * DataManager.selectedChatObject.
	 */
	public class MessageHandler extends Handler {
	    @Override
	    public void handleMessage(Message msg) {
	        if (msg.what == 1)
	        {
	        	// play video
	        	bDeleteChat = false;
	        	Intent intent = new Intent(ChatActivity.this, VideoPlayerActivity.class);
				startActivityForResult(intent, PLAY_VIDEO);
	        }
	        else if (msg.what == 2)
	        {
	        	// play video, then delete it
	        	bDeleteChat = true;
	        	Intent intent = new Intent(ChatActivity.this, VideoPlayerActivity.class);
				startActivityForResult(intent, PLAY_VIDEO);
	        }
	        else if (msg.what == 3)
	        {
	        	// show image
	        	ShowImage(false);
	        }
	        else if (msg.what == 4)
	        {
	        	// show image and delete
	        	ShowImage(true);
	        }
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
			// The camera returns a content URI when one is available; otherwise the small bitmap
			// in the "data" extra is sent directly without rotation or scaling.
			case TAKE_PHOTO:
				if (resultCode == RESULT_OK && data != null) {
		            Uri uri = data.getData();
		            // Without an output URI the camera returns only a small picture in "data".
		            if (uri != null)
		            	SendPhoto(uri);
		            else
		            	sendMessage("[Picture message]", (Bitmap) data.getParcelableExtra("data"), null);
		        }
				break;
			case RECORD_VIDEO:
				if (resultCode == RESULT_OK)
				{
					// Send Video
					String videopath = Environment.getExternalStorageDirectory() + "/SocialShare/videochat.mp4";
					Uri uri = Uri.parse(videopath);
					
					SendVideo(uri);
				}
				break;
			case SELECT_GALLERY:
			{
				if (data != null) 
				{			        	
		            Uri selectedImage = data.getData();
		            // The first five characters of the MIME type decide the kind, so "image/jpeg"
		            // goes to SendPhoto and any other type is handled as a video.
		            String x = getContentResolver().getType(selectedImage).substring(0, 5);
		            if (x.equals("image"))
		            {
		            	// Send Photo
		            	SendPhoto(selectedImage);
		            }
		            else
		            {
		            	// Video
		            	Uri selectedVideUri = data.getData();
			        	String filePath[] = { MediaStore.Video.VideoColumns.DURATION, MediaStore.Video.VideoColumns.DATA};
						Cursor c = this.getContentResolver().query(selectedVideUri, filePath, null, null, null);
						c.moveToFirst();
						int duration, columnIndex = c.getColumnIndex(filePath[0]);
						duration = c.getInt(columnIndex);		
						columnIndex = c.getColumnIndex(filePath[1]);
						String videopath = c.getString(columnIndex);
						c.close();
						
						// Duration is in milliseconds, so 10,999 ms passes and 11,000 ms is
						// rejected.
						if (duration < 11000)
						{
							// file size
							File file = new File(videopath);
							// Integer division truncates to whole mebibytes: a 9.9 MiB file gives
							// 9 and is accepted, a 10.2 MiB file gives 10 and is rejected.
							long file_size = file.length() / (1024 * 1024);
							
							if (file_size < 10)
							{
								SendVideo(Uri.fromFile(file));
							}
							else
							{
								String strAlertMsg = "file size must be below 10 Mb";
								needShowAlert(strAlertMsg);
							}
						}
						else
						{
							String strAlertMsg = "duration must be below 10 seconds";
							needShowAlert(strAlertMsg);
						}
		            }
		        }
				break;
			}
			case PLAY_VIDEO:
             // For a delete-after-play, polling is stopped first so a poll cannot run during the
             // delete, and it is restarted from the delete callback whether or not the delete
             // succeeded.
             if (resultCode == RESULT_OK){
            	 if (bDeleteChat == true)
            	 {
            		 if (DataManager.selectedChatObject != null)
            		 {
            			// delete this message
            			DataManager.chatFlag = false;
            			handler.removeCallbacks(runnableCode);
            			
            			DataManager.selectedChatObject.deleteInBackground(new DeleteCallback() {
							@Override
							public void done(ParseException e) {
								DataManager.chatFlag = true;
		            			if (blockFlag == false)
		            				handler.post(runnableCode);
							}
            			});
            		 }
            	 }
            }
				
			default:
				break;
		}
		 
	}
	
	public void SendVideo(Uri selectedVideo)
	{
		sendMessage("[Video message]", null, selectedVideo.getPath());
	}
	
	/**
	 * Copies the file into a byte array in 16 KiB chunks until read returns -1; the whole file
	 * ends up in memory.
	 */
	private byte[] readInFile(String path) throws IOException {
        // Open file
        File file = new File(path);

        InputStream input_stream = new BufferedInputStream(new FileInputStream(file));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        // Read it
        byte[] data = new byte[16384];

        int bytes_read;

        while ((bytes_read = input_stream.read(data, 0, data.length)) != -1) {
            buffer.write(data, 0, bytes_read);
        }

        input_stream.close();
        return buffer.toByteArray();
    }
	
	public void SendPhoto(Uri selectedImage)
	{
		// Resolves the content URI to a file path through the DATA column, then decodes the full
		// image from that path.
		String[] filePath = { MediaStore.Images.Media.DATA };
        Cursor c = this.getContentResolver().query(selectedImage,filePath, null, null, null);
        c.moveToFirst();
        int columnIndex = c.getColumnIndex(filePath[0]);
        String picturePath = c.getString(columnIndex);
        c.close();
        Bitmap thumbnail = (BitmapFactory.decodeFile(picturePath));
        ExifInterface ei = null;
        
        // rotate
		try {
			ei = new ExifInterface(picturePath);
		} catch (IOException e) {
			e.printStackTrace();
			needShowAlert(e.getLocalizedMessage());
			return;
		}
		// A missing orientation tag reads as normal, leaving degree at 0 and the image unrotated.
		int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

		int degree = 0;
        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
            	degree = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
            	degree = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
            	degree = 270;
                break;
        }
        
		Matrix matrix = new Matrix();
        if (degree != 0)
        {
    	    matrix.preRotate(degree);
    	}
        // With EXIF ROTATE_90, a 3000x4000 source becomes 4000x3000 after rotation here.
        Bitmap rotated = Bitmap.createBitmap(thumbnail, 0, 0, thumbnail.getWidth(), thumbnail.getHeight(), matrix, true);         
		// Scaling always outputs 400x400 regardless of the rotated aspect ratio, so non-square
		// photos are stretched.
		Bitmap bitmap = Bitmap.createScaledBitmap(rotated, 400, 400, true);
				
		// Send Photo for message
		sendMessage("[Picture message]", bitmap, null);
	}
	
	/**
	 * Draws an opaque rounded rectangle, then draws the bitmap with SRC_IN so its pixels are kept
	 * only inside that shape and the corners stay transparent.
	 */
	public Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels)
    {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);

		int color = 0xff424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		canvas.drawRoundRect(rectF, pixels, pixels, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return result;
    }
	
	public void sendPushNotification(String strMessage, ParseUser targetUser)
	{
		// send update notification
		ParseQuery<ParseInstallation> query = ParseInstallation.getQuery();
		query.whereEqualTo("user", targetUser);
		ParsePush parsePush = new ParsePush();
		parsePush.setQuery(query);
		JSONObject json = new JSONObject();
		try {
			json.put("alert", strMessage);
			json.put("badge", "Increment");
			json.put("content-available", "1");
			json.put("action", "com.melsanor.UPDATE_STATUS");
			json.put("userid", targetUser.getObjectId());
			json.put("type", "1");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		parsePush.setData(json);
		parsePush.sendInBackground();
	}
	
	/**
	 * One step of the polling loop; loadMore reposts this runnable itself while chatFlag is true.
	 */
	Runnable runnableCode = new Runnable() {
	    @Override
	    public void run() {
	        // Poll the chat room
	        loadMore();
	    }
	};
	
	@Override
	public void onStart()
	{
		super.onStart();
		DeleteAllChats();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();	
		// Clearing the flag stops an in-flight poll from rescheduling, and removeCallbacks drops a
		// step already queued.
		DataManager.chatFlag = false;
		handler.removeCallbacks(runnableCode);
	}
	
	public void loadMore()
	{
		// The query is built off the main thread, and all view updates are posted back with
		// runOnUiThread.
		new Thread(new Runnable() {
		    public void run() {
		        ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
				query.whereEqualTo("roomId", DataManager.messageObject.getString("roomId"));
				
				if (chatArrayList.size() > 0)
				{
				}
				
				query.include("user");
				// Newest 50 chats by updatedAt, so older messages in a busy room are not loaded.
				query.orderByDescending("updatedAt");
				query.setLimit(50);
				
				query.findInBackground(new FindCallback<ParseObject>() {
		            @Override
		            public void done(final List<ParseObject> avatars, ParseException e) {
		                // An error or empty result leaves the list unchanged but still reaches the
		                // rescheduling below, so the loop keeps running.
		                if (e == null && avatars.size() > 0) {
		               
		                	// The list is rebuilt when the number of results, the newest or the oldest
		                	// of them changes (the count stays at the limit of 50 in a full room).
		                	if (avatars.size() != chatArrayList.size()
		                			|| !avatars.get(0).getObjectId().equals(chatArrayList.get(0).getObjectId())
		                			|| !avatars.get(avatars.size() - 1).getObjectId().equals(chatArrayList.get(chatArrayList.size() - 1).getObjectId()))
		                	{
		                		chatArrayList.clear();
			                	
			                	int lastposition = chatListView.getLastVisiblePosition();
			                	if (lastposition == chatArrayList.size() - 1)
			                	{
			                		chatArrayList.addAll(0, avatars);
			                		
			                		runOnUiThread(new Runnable() {
			        		            @Override
			        		            public void run() {
			        		            	chatAdapter.notifyDataSetChanged();
			        		            	chatListView.setSelection(chatArrayList.size() - 1);
			        		            }
			        		        });
			                	}
			                	else
			                	{
			                		chatArrayList.addAll(0, avatars);
			                		runOnUiThread(new Runnable() {
			        		            @Override
			        		            public void run() {
			        		            	chatAdapter.notifyDataSetChanged();
			        		            	chatListView.setSelection(chatArrayList.size() - 1);
			        		            }
			        		        });
			                	}
			                	
			                	// Index 0 is the newest result because of the descending order.
			                	ParseObject obj = chatArrayList.get(0);
			                	if (!obj.getString("text").equalsIgnoreCase("[Picture message]")
			                			&& !obj.getString("text").equalsIgnoreCase("[Video message]"))
			                	{
			                		lastMessage = obj.getString("text");
				                	
				                	// Each change whose newest message is plain text resets the
				                	// room's counter to 0 and stores that text as its lastMessage.
				                	DataManager.messageObject.put("counter", 0);
				        			DataManager.messageObject.put("lastMessage", lastMessage);
				        			DataManager.messageObject.saveInBackground();
			                	}
		                	}
		                }
		                
		                // Rescheduling depends only on chatFlag, so clearing it stops the loop
		                // after this step.
		                runOnUiThread(new Runnable() {
    		            @Override
    		            public void run() {
    		            	if (DataManager.chatFlag == true)
    		            		handler.postDelayed(runnableCode, 100);
    		            }
    		        });
		            }
		        });

		    }
		}).start();
	}
    
	/**
	 * A null message shows nothing. Pressing OK finishes the activity, so every alert, including
	 * send errors, closes the chat; tapping outside only dismisses it.
	 */
	public void needShowAlert(String strAlertMsg)
	{
		// Show alert
		if(strAlertMsg != null)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Pro X");
			alertDialog.setMessage(strAlertMsg);
			
			// Setting OK Button
			alertDialog.setPositiveButton("Ok",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		
			// Showing Alert Message
			AlertDialog alert = alertDialog.show();
			alert.setCanceledOnTouchOutside(true);
		}
	}
	
	/**
	 * Only the first start of this activity deletes this room's chats created at or before one day
	 * ago, and polling starts only once that finishes, or at once if the query fails. Later starts
	 * resume polling at once. If the delete fails, polling is not started.
	 */
	public void DeleteAllChats()
	{
		if (bFirst == true)
		{
			bFirst = false;
			
			// Remove chats older than one day, then start polling
			ParseQuery<ParseObject> query = ParseQuery.getQuery("Chat");
			query.whereEqualTo("roomId", DataManager.messageObject.getString("roomId"));
			query.include("user");
			Date serverDate = DataManager.serverTime;
		    // 1000 * 60 * 60 * 24 is 86,400,000 ms and fits in an int; with serverTime at 12:00 on
		    // one day, chats created at or before 12:00 the previous day match.
		    Date lastDate = new Date(serverDate.getTime() - (1000 * 60 * 60 * 24));
		    query.whereLessThanOrEqualTo("createdAt", lastDate);
			query.orderByDescending("updatedAt");
			
			query.findInBackground(new FindCallback<ParseObject>() {
	            @Override
	            public void done(final List<ParseObject> objects, ParseException e) {
	                if (e == null)
	                {
	                	if (objects.size() == 0)
					    {
					    	DataManager.chatFlag = true;
					    	if (blockFlag == false)
					    		handler.post(runnableCode);
					    }
	                	else
	                	{
	                		// All old chats are deleted in one call; polling starts only if that
	                		// call succeeds.
	                		ParseObject.deleteAllInBackground(objects, new DeleteCallback() {
	                			public void done(ParseException e) {
	                				if (e == null)
	                				{
	                					DataManager.chatFlag = true;
	        					    	if (blockFlag == false)
	        					    		handler.post(runnableCode);
	                				}
	                	        }
	                		});
	                	}
	                }
	                else
	                {
	                	DataManager.chatFlag = true;
	                	if (blockFlag == false)
	                		handler.post(runnableCode);
	                }
	            }
			});
		}
		else
		{
			DataManager.chatFlag = true;
	    	if (blockFlag == false)
	    		handler.post(runnableCode);
		}
	}
	
	public void ShowImage(boolean bDelete)
	{
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.alert_imageview);
		
		Display display = getWindowManager().getDefaultDisplay(); 
		// The dialog is set to a square whose side is the display width.
		int width = display.getWidth();
		
		dialog.getWindow().setLayout(width, width);
		dialog.setTitle(null); 
		
		ImageView image = (ImageView) dialog.findViewById(R.id.UserImageView);
		ParseFile imgFile = DataManager.selectedChatObject.getParseFile("picture");
		
        // If the chat has no picture, no dialog is shown and nothing is deleted.
        if (imgFile != null)
		{
        	try {
				Bitmap bmp = BitmapFactory.decodeByteArray(imgFile.getData(), 0, imgFile.getData().length);		
				image.setImageBitmap(bmp);
				
				dialog.show();
				// The delete is started only after the dialog is shown. The decoded bitmap is
				// already in the view, so removing the server object does not clear it.
				if (bDelete == true)
				{
					DataManager.selectedChatObject.deleteInBackground();
				}
			} catch (ParseException e) {
				image.setImageResource(R.drawable.userprofile);
				e.printStackTrace();
			}
		}
	}
}
