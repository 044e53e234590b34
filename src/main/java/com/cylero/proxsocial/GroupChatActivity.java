/*
 * Runs a group chat room for the country and room number passed in the launching intent, by
 * polling the Parse "groupchat" class for messages and a user query for room members. onStart
 * calls DeleteAllChats, which on the first start deletes messages older than a day and then posts
 * runnableCode. Each loadMore fetches messages newer than the latest seen and reposts itself after
 * 100 ms while DataManager.chatFlag is true, and every 21st poll is replaced by getUserList(true),
 * which resumes the loop. Members live in the shared DataManager.lstUserInfo, whose per-user mute
 * and chat flags filter incoming messages and are toggled from ShowDialog. onStop clears chatFlag
 * and removes queued callbacks to end the loop; leaving through the back button or back key resets
 * the user's "chatroom" field to 0 and clears the shared list.
 */
package com.cylero.proxsocial;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanor.adapter.GroupChatListAdapter;
import com.melsanor.adapter.GroupChatUserListAdapter;
import com.melsanor.model.DataManager;
import com.melsanor.model.GroupChatUserListInfo;
import com.melsanor.model.ProgressHUD;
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

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupChatActivity extends Activity implements View.OnClickListener
{
	TextView titleTextView;
	
	EditText messageEditText;
	Button	 sendButton;
	Button   backButton;
	ImageView imgUserList;
	 /**
	  * When true, DeleteAllChats still sets DataManager.chatFlag but does not post the first poll,
	  * so message polling does not start.
	  */
	 boolean blockFlag = false;
	
	/**
	 * Messages shown by chatAdapter, newest first; loadMore fills it from its query callback and
	 * getMaxTime reads it to build the next query's lower bound.
	 */
	ArrayList<ParseObject> chatArrayList;
	ListView chatListView;
	GroupChatListAdapter chatAdapter;
	 /**
	  * Created with the activity on the main thread, so runnableCode posted here runs loadMore
	  * from the UI thread; onStop removes its queued callbacks.
	  */
	 Handler handler = new Handler();
	
	ListView	lstUser;
	
	/**
	 * Country and room number together key every query here: messages match "country"/"chatroom",
	 * users match "chatcountry"/"chatroom".
	 */
	private String countryName;
	private int    nChatRoomNumber;
	ParseObject    targetMessageObject;
	
	ProgressHUD mProgressHUD;
	String lastMessage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
	    super.onCreate(savedInstanceState);
	    
	    setContentView(R.layout.group_chat_activity);
	    
	    Intent intent    = getIntent();
	    Bundle    bundle = intent.getExtras();
	    
	    // A missing "chatroom" extra reads as 0, since Bundle.getInt defaults to 0.
	    countryName = bundle.getString("country");
	    nChatRoomNumber = bundle.getInt("chatroom");
	    
	    
	    titleTextView = (TextView)findViewById(R.id.TitleTextView);
	    titleTextView.setText("ChatRoom" + nChatRoomNumber);
	    
	    imgUserList = (ImageView)findViewById(R.id.imgUserList);
	    imgUserList.setOnClickListener(this);
	    
	    sendButton = (Button)findViewById(R.id.SendButton);
	    sendButton.setOnClickListener(this);
	    
	    backButton = (Button)findViewById(R.id.BackButton);
	    backButton.setOnClickListener(this);
	    
	    chatArrayList = new ArrayList<ParseObject>();
	    chatListView = (ListView)findViewById(R.id.ChatListView);
	    Bitmap bmp;
	    // The user's own photo is decoded once and handed to the adapter; a missing file or any
	    // exception while decoding falls back to the bundled userprofile drawable.
	    ParseFile currentUserImgFile = DataManager.currentuser.getParseFile("user_photo");
	    if(currentUserImgFile != null)
	    {
		    try {
		    	
		    	bmp =  BitmapFactory.decodeByteArray(currentUserImgFile.getData(), 0, currentUserImgFile.getData().length);
		    	
			} catch (Exception e) {
				bmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
			} 
	    }
	    else
	    {
	    	 bmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
	    }
	    
	    
	    
	    // playHandler lets the adapter report a selected row back to MessageHandler, which opens
	    // the user dialog for that message's sender.
	    chatAdapter = new GroupChatListAdapter(this, chatArrayList,DataManager.currentuser.getObjectId(),bmp,playHandler);
	    chatListView.setAdapter(chatAdapter);
	    messageEditText = (EditText)findViewById(R.id.MessageEditText);
	    // Enter on key-down sends the text only when it is non-empty, then clears the field;
	    // returning true consumes the key even when nothing was sent, so no newline is typed.
	    messageEditText.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                	if(messageEditText.getText().toString().length() != 0){
	                	sendMessage(messageEditText.getText().toString());
	                	messageEditText.setText("");
                	}
                  return true;
                }
                return false;
            }
        });
	    
	    lstUser = (ListView)findViewById(R.id.lstUser);
	    lstUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {

	        @Override
	        public void onItemClick(AdapterView<?> parent, View view,
	                int position, long id) {
	        	
	        	// The position indexes straight into DataManager.lstUserInfo, the same list
	        	// mAdapter was built over in getUserList.
	        	GroupChatUserListInfo item = DataManager.lstUserInfo.get(position);
	        	ShowDialog(item);
	        }

	    });
	    
	    int display_mode = getResources().getConfiguration().orientation;
	    
		// 1 is Configuration.ORIENTATION_PORTRAIT: in portrait the member list starts hidden
		// behind the imgUserList toggle; otherwise it is shown and the toggle is hidden.
		if(display_mode == 1)
		{
			lstUser.setVisibility(View.GONE);
			imgUserList.setVisibility(View.VISIBLE);
		}
		else
		{
			lstUser.setVisibility(View.VISIBLE);
			imgUserList.setVisibility(View.GONE);
			
		}
	
	}
	
	 @Override 
	 public void onResume() 
	 {
	     super.onResume();  // Always call the superclass method first
	     
	     // Passing false refreshes members without posting another poll, because polling is
	     // started separately by onStart through DeleteAllChats.
	     getUserList(false);
	 }
	 
	 
	 
	/**
	 * On save with non-empty text, stores an "Alert" row of type "alertrequest" addressed by the
	 * user's object id, with description "name:text", and pushes the same string to that user's
	 * installations. Empty text only closes the dialog.
	 */
	public void ShowAlertMessage(final ParseUser item)
	{
		  
		 final Dialog dialog = new Dialog(this);
		 dialog.setContentView(R.layout.product_comment_dialog);
		 dialog.setTitle("Add Alert Message");
		
		 final EditText editTextComment = (EditText) dialog.findViewById(R.id.editTextComment);
		 Button buttonSaveComment    = (Button)dialog.findViewById(R.id.buttonSaveComment);
		 Button buttonCancelComment   = (Button)dialog.findViewById(R.id.buttonCancelComment);
		 
		 buttonSaveComment.setOnClickListener(new View.OnClickListener() {
	
				public void onClick(View v) {
					
					dialog.dismiss();
					
					if(editTextComment.getText().toString().length() > 0)
					{
						ParseObject alertObj = new ParseObject("Alert");
						alertObj.put("receiverId", item.getObjectId());
						alertObj.put("sender",ParseObject.createWithoutData("_User",DataManager.currentuser.getObjectId()));
						alertObj.put("type", "alertrequest");
						alertObj.put("description", DataManager.currentuser.getString("name") + ":" + editTextComment.getText().toString());
						alertObj.saveInBackground();
						
						sendPushNotification(DataManager.currentuser.getString("name") + ":" +editTextComment.getText().toString(), item);
						
										
					}
		
				}	
				
			});
			
			buttonCancelComment.setOnClickListener(new View.OnClickListener() {
		
				public void onClick(View v) {
					
					dialog.dismiss();
		
				}	
				
			});
	 
		 dialog.show();
		 
	}
	
	
	
	/**
	 * The dialog starts with the entry's chat and mute flags. The mute and chat buttons change
	 * flags on the shared GroupChatUserListInfo itself, so isMute and getReceiverList see the
	 * change at once. Follow asks for confirmation, then records the follow and notifies the user;
	 * profile checks blocks before opening UserProfileActivity.
	 */
	public void ShowDialog(final GroupChatUserListInfo item)
	{
		  final GroupChatTypeDialog  dlg = new GroupChatTypeDialog(this);
		  dlg.setCanceledOnTouchOutside(false);
		  
		  dlg.setChat(item.getChat());
		  dlg.setMute(item.getMute()); 
		
		  Button btnChat     = (Button)dlg.findViewById(R.id.btnChat);
		  Button btnUnChat   = (Button)dlg.findViewById(R.id.btnUnChat);
		  Button btnSendMessage    = (Button)dlg.findViewById(R.id.btnSendMessage);
		  Button btnFollow   = (Button)dlg.findViewById(R.id.btnFollow);
		  Button btnGotoProfile = (Button)dlg.findViewById(R.id.btnGotoProfile);
		  Button btnMute = (Button)dlg.findViewById(R.id.btnMute);
		  Button btnUnMute = (Button)dlg.findViewById(R.id.btnUnMute);
		  
		  btnSendMessage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
		
					ShowAlertMessage(item.getParseUser());
				}	
				
			});
		  
		  btnFollow.setOnClickListener(new View.OnClickListener() {
			
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					
					AlertDialog.Builder builder = new AlertDialog.Builder(GroupChatActivity.this);
					
					builder.setTitle("Pro X");
					builder.setMessage("The notification sent. The other user must follow you to continue the chat in private");
					builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// The follow is kept twice: as the "following" id list and as a
							// ":"-joined "following_string". For example, following A and then B
							// gives ":A:B". Neither branch checks whether the id is already
							// present. A "following" Alert row and a push are sent either way.
							List<String> myFollowingList = DataManager.currentuser.getList("following");
							
		
					    	if(myFollowingList == null)
					    	{
					    		ArrayList<String> list = new ArrayList<String>();
					    		list.add(item.getParseUser().getObjectId());
					    		
					    		DataManager.currentuser.put("following", list);
					    		
					    		DataManager.currentuser.put("following_string",":" +item.getParseUser().getObjectId());
					    		
					    		DataManager.currentuser.saveInBackground();
					    	}
					    	else
					    	{
					    		myFollowingList.add(item.getParseUser().getObjectId());
					    		DataManager.currentuser.put("following_string", DataManager.currentuser.getString("following_string") + ":" + item.getParseUser().getObjectId());
					    		
					    		DataManager.currentuser.saveInBackground();
					    	}
							
		        			
		        			ParseObject alertObj = new ParseObject("Alert");
		        			alertObj.put("receiverId", item.getParseUser().getObjectId());
		        			alertObj.put("sender",ParseObject.createWithoutData("_User",DataManager.currentuser.getObjectId()));
		        			alertObj.put("type", "following");
		        			alertObj.put("description", "");
		        			alertObj.saveInBackground();
		        			
		        			
		        			sendPushNotification(DataManager.currentuser.getString("name") + " followed you!", item.getParseUser());
		        			
					        dialog.dismiss();
		
		        		}});
					Dialog d = builder.show();
					d.setCanceledOnTouchOutside(true);
					
				}	
				
			});
		  
		  btnGotoProfile.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dlg.dismiss();
					
					 ParseUser receiver    = item.getParseUser();
	        		 
	    	    	
	    	    	// "block_string" is matched with a plain substring test. A block in either
	    	    	// direction (their string holding my id, or mine holding theirs) shows an
	    	    	// alert instead of opening the profile.
	    	    	String poster_blocks = receiver.getString("block_string");
	    			if(poster_blocks != null)
	    			{
	    				if(poster_blocks.contains(DataManager.currentuser.getObjectId()))
	    				{
	    					needShowAlert("This is blocked user.");
	    					return;
	    				}
	    				
	    			}
	    			
	    			String my_blocks = DataManager.currentuser.getString("block_string");
	    			if(my_blocks != null)
	    			{
	    				if(my_blocks.contains(receiver.getObjectId()))
	    				{
	    					needShowAlert("This is blocked user.");
	    					return;
	    				}
	    				
	    			}
					
					
					
					// The target user is passed through the shared DataManager.selectedUser rather
					// than through intent extras, and is set before the activity starts.
					DataManager.selectedUser = item.getParseUser();
					Intent newIntent = new Intent(GroupChatActivity.this, UserProfileActivity.class);
					
					
					startActivity(newIntent);
					
					
		
				}	
				
			});
		  
		  btnMute.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// mAdapter is assigned only in getUserList's callback. The flag lives on the
					// shared list entry, and the notify redraws the member list with it.
					item.setMute(true);
		            mAdapter.notifyDataSetChanged();
					
					dlg.dismiss();
					
		
				}	
				
			});
			
		  btnUnMute.setOnClickListener(new View.OnClickListener() {
					
	    			public void onClick(View v) {
	    					
	    					item.setMute(false);
	    		            mAdapter.notifyDataSetChanged();
	        				
	    					
	    					dlg.dismiss();
	    		
	    				}	
	    				
	    			});
			
		  btnChat.setOnClickListener(new View.OnClickListener() {
						
			  		public void onClick(View v) {
						
							item.setChat(true);
			  		        mAdapter.notifyDataSetChanged();
							
			  		    	
							dlg.dismiss();
							
				
						}	
						
					});
			
		  btnUnChat.setOnClickListener(new View.OnClickListener() {
							
			  		public void onClick(View v) {
							
								item.setChat(false);
				  		        mAdapter.notifyDataSetChanged();
								
								dlg.dismiss();
								
					
							}	
							
						});
		  
					
		  dlg.show();
		
	}
	
	
	
	public void onClick(View v) 
	{
		// Only the send button and the list toggle are tested by identity; any other clicked view
		// is treated as the back button.
		if(v == sendButton)
		{
			if(messageEditText.getText().toString().length() != 0){
				sendMessage(messageEditText.getText().toString());
				messageEditText.setText("");
			}
		}
		else if(v == imgUserList)
		{
			if(lstUser.getVisibility() == View.VISIBLE)
			{
				lstUser.setVisibility(View.GONE);
			}
			else
			{
				lstUser.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// With "chatroom" set to 0, for a nonzero room the other members' getUserList queries,
			// which match on room number, stop returning this user. Clearing the shared list means
			// the next room starts with no members or flags.
			DataManager.currentuser.put("chatroom",0);
	    	DataManager.currentuser.saveInBackground();
	    	
	    	DataManager.lstUserInfo.clear();
	    	
			finish();
		}
		
	}
	
	/**
	 * Collects members with the chat flag set and skips anyone blocked in either direction, using
	 * the same substring test on "block_string".
	 */
	public ArrayList<ParseUser> getReceiverList()
	{
		ArrayList<ParseUser> res = new ArrayList<ParseUser>();
    	for(int i = 0; i < DataManager.lstUserInfo.size(); i++)
    	{
    		GroupChatUserListInfo  item = DataManager.lstUserInfo.get(i);
    		
    		ParseUser receiver    = item.getParseUser();
        		 
	    	    	
	    	String poster_blocks = receiver.getString("block_string");
	    	if(poster_blocks != null)
	    	{
	    		if(poster_blocks.contains(DataManager.currentuser.getObjectId()))
	    		{
	    					continue;
	    		}
	    	}
	    			
	    	String my_blocks = DataManager.currentuser.getString("block_string");
	    	if(my_blocks != null)
	    	{
	    		if(my_blocks.contains(receiver.getObjectId()))
	    		{
	    					continue;
	    		}
    				
	    	}
    		
    		
    		if(item.getChat() == true)
    		{
	    		res.add(item.getParseUser());
    		}
    	}
    	
    	return res;
		
	}
	
	/**
	 * Linear scan by object id; getUserList uses it to avoid listing a member twice.
	 */
	public boolean isExist(ParseUser item)
	{
		boolean res = false;
		for(int i = 0; i < DataManager.lstUserInfo.size(); i++)
    	{
			ParseUser lstItem = DataManager.lstUserInfo.get(i).getParseUser();
			if(lstItem.getObjectId().equals(item.getObjectId()))
			{
				res = true;
				break;
			}
    	}
		
		return res;
	}
	
	private GroupChatUserListAdapter mAdapter;
	/**
	 * Fetches up to 100 users whose chatcountry and chatroom match this room, newest createdAt
	 * first, and reconciles DataManager.lstUserInfo with them, so entries that stay keep their
	 * mute and chat flags. With bRunnable true it also resumes message polling after success or
	 * failure, as long as chatFlag is still set.
	 */
	public void   getUserList(final boolean bRunnable)
	{
		
		ParseQuery<ParseUser> query = ParseUser.getQuery();
	    
    	query.whereEqualTo("chatcountry", countryName);
    	query.whereEqualTo("chatroom", nChatRoomNumber);
    	
    	query.orderByDescending("createdAt");
    	
    	query.setLimit(100);
    	query.findInBackground(new FindCallback<ParseUser>() {

			@Override
			public void done(List<ParseUser> users, ParseException e) {
				if(e == null)
				{
					int nLen = DataManager.lstUserInfo.size();
					
					// Drop users who have left the room
					for(int i = nLen-1; i >= 0; i--)
					{
						int j = 0;
						for( j = 0; j < users.size(); j++)
						{
							ParseUser item = users.get(j);
					    	
					    	if(item.getObjectId().equals(DataManager.lstUserInfo.get(i).getParseUser().getObjectId()) )
					    	{
					    		break;
					    	}
							
					    	
						}
						
						if(j == users.size())
						{
							DataManager.lstUserInfo.remove(i);
						}
					}
					
					
					for(int i = 0; i < users.size(); i++)
					{
						ParseUser item = users.get(i);
				    	
				    	// The current user and anyone already listed are skipped, so only
				    	// newcomers get fresh entries with default flags.
				    	if(item.getObjectId().equals(DataManager.currentuser.getObjectId())|| isExist(item) == true)
				    	{
				    		continue;
				    	}
				    	
				    	GroupChatUserListInfo infoItem = new GroupChatUserListInfo();
				    	infoItem.setParseUser(item);
				    	
				    	DataManager.lstUserInfo.add(infoItem);
				    	
					}
					 // A new adapter is built on each refresh over the same shared list.
					 mAdapter = new GroupChatUserListAdapter(GroupChatActivity.this, DataManager.lstUserInfo);
					 lstUser.setAdapter(mAdapter);
					 
					 // Resetting the counter restarts loadMore's 20-poll cycle.
					 nUserRefreshCount = 0;
					 
					 if(bRunnable)
					 {
						  runOnUiThread(new Runnable() {
						    public void run() {
						    	
						    	 if(DataManager.chatFlag == true)
							     {
						    		 handler.postDelayed(runnableCode, 100);
							     }
						    }
						});
					 }
					 
				}
				else
				{
					// On failure the counter is not reset, so the next completed poll still
					// exceeds 20 and calls this method again instead of merging messages.
					if(bRunnable)
					{
					  runOnUiThread(new Runnable() {
							    public void run() {
							    	
							    	 if(DataManager.chatFlag == true)
								     {
							    		 handler.postDelayed(runnableCode, 100);
								     }
							    }
					  });
					}
				}
			}
    		
		});
	}
	
	
	/**
	 * Saves one "groupchat" row with the text, room key, sender pointer, sender name and a PNG of
	 * the sender's photo (the default drawable if the photo is absent or fails to decode), stored
	 * under the file name "upload.jpg". The message is not added to chatArrayList here; it appears
	 * when a later loadMore fetches it.
	 */
	public void sendMessage(final String text)
	{
		
		 List<ParseObject> listObject = new ArrayList<ParseObject>();
	     // The loop body runs once, so listObject holds a single object.
	     for(int i = 0; i < 1; i++)
		 {
	    	 ParseObject object = new ParseObject("groupchat");
	    	 object.put("text",text);
	    	 object.put("country",countryName);
	    	 object.put("chatroom",nChatRoomNumber);
		   	 object.put("sender",DataManager.currentuser);
		   	
		   	 
		   	 Bitmap bmp;
		   	ParseFile currentUserImgFile = DataManager.currentuser.getParseFile("user_photo");
		    if(currentUserImgFile != null)
		    {
			    try {
			    	
			    	bmp =  BitmapFactory.decodeByteArray(currentUserImgFile.getData(), 0, currentUserImgFile.getData().length);
			    	
				} catch (Exception e) {
					bmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
				} 
		    }
		    else
		    {
		    	 bmp = BitmapFactory.decodeResource(getResources(), R.drawable.userprofile);
		    }
		   	
		   	
		   	ByteArrayOutputStream stream = new ByteArrayOutputStream();
			// The quality argument is ignored for PNG, which is lossless.
			bmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
			byte[] byteArray = stream.toByteArray();
				    		
	    		
			ParseFile pictureFile = new ParseFile("upload.jpg", byteArray);
			object.put("sender_picture", pictureFile);
			
			object.put("sender_name",DataManager.currentuser.getString("name"));
			
		    listObject.add(object);
		    
		 }
		 
		 
		 // The HUD stays up during the save and is dismissed in the callback whether or not the
		 // save failed; errors go to needShowAlert.
		 mProgressHUD = ProgressHUD.show(this, "Sending Message...", true, false, null);
		 ParseObject.saveAllInBackground(listObject, new SaveCallback(){

			@Override
			public void done(ParseException e) {
				
				mProgressHUD.dismiss();
				
				if(e != null)
				{
					needShowAlert(e.getLocalizedMessage());
				}
				
			}
		   
			
			 
		 }); 
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	   
	}
	
	private boolean bDeleteChat = false;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		 super.onActivityResult(requestCode, resultCode, data);
		 switch (requestCode)
		 {
		 default:
			 break;
		 }
		 
		 
	}
	
	private final int TAKE_PHOTO = 0;
	private final int RECORD_VIDEO = 2;
	private final int SELECT_GALLERY = 1;
	private final int PLAY_VIDEO = 3;
	
    
    
    
 /**
  * Targets every installation whose "user" field points to the given user. If building the JSON
  * throws, the push is still sent with whatever keys were added before the failure.
  */
 public void sendPushNotification(String text, ParseUser user)
 {
   ParseQuery<ParseInstallation> pushQuery = ParseInstallation.getQuery();
   pushQuery.whereEqualTo("user", user);

   // Send push notification to query
   ParsePush push = new ParsePush();
   
   JSONObject data = new JSONObject();
   
   try {
	   data.put("alert", text);
	   // "Increment" asks the receiving device to raise its app badge by one.
	   data.put("badge","Increment");
	   data.put("content-available", "1");
	   data.put("action","com.melsanor.UPDATE_STATUS");
	   data.put( "userid",user.getObjectId() );
	   data.put("type","1");
   } catch (JSONException e) {
	   e.printStackTrace();
   }
	   
   push.setQuery(pushQuery); // Set our Installation query
   push.setData(data);
   
   push.sendInBackground();
 }
 
 
 
 
@Override
public void onStart() {
	
	super.onStart();
	
	// Every start goes through DeleteAllChats, which starts the poll loop; onStop ends it.
	DeleteAllChats();
}

@Override
public void onStop() {

    super.onStop();
    
    // Clearing chatFlag stops a query already in flight from rescheduling, and removeCallbacks
    // drops a poll already queued; ending the loop needs both.
    DataManager.chatFlag = false;
    
    handler.removeCallbacks(runnableCode);
    
}


@Override
public boolean onKeyDown(int keyCode, KeyEvent event) 
{

    if (keyCode == KeyEvent.KEYCODE_BACK) 
    {
    	// Same exit path as the back button.
    	DataManager.currentuser.put("chatroom",0);
    	DataManager.currentuser.saveInBackground();
    	
    	DataManager.lstUserInfo.clear();
    	
        finish();
        return true;
    }
    return super.onKeyDown(keyCode, event);

}

/**
 * Counts completed message polls since the last user refresh; loadMore hands over to getUserList
 * once the count passes 20.
 */
int nUserRefreshCount = 0;
/**
 * True until the first onStart has run the old-message cleanup in DeleteAllChats.
 */
boolean bFirst = true;
/**
 * One poll step. On a new thread it queries the room's messages, newest first, up to 1000. After
 * the first load it keeps only those created after getMaxTime. The callback merges them into
 * chatArrayList and reposts runnableCode after 100 ms while chatFlag is set.
 */
public void loadMore()
{
	
	new Thread(new Runnable() {
		   public void run() {
			   
			   final ParseQuery<ParseObject> query = ParseQuery.getQuery("groupchat");
				query.whereEqualTo("country", countryName);
				query.whereEqualTo("chatroom", nChatRoomNumber);
			    
				query.orderByDescending("createdAt");
				
				// The first load fetches everything; later loads only fetch
				// messages newer than the latest one already seen.
				if(chatArrayList.size() > 0)
				{
					query.whereGreaterThan("createdAt",getMaxTime());
				}
				
				// Reset before the query so the UI step redraws only when this batch added a
				// message.
				bRefresh = false;
				
				
				query.setLimit(1000);
				query.findInBackground(new FindCallback<ParseObject>() {
					
					@Override
					public void done(List<ParseObject> objects, ParseException e) {
						
						// getUserList resets the count to 0, so the 21st completed poll sees 21 >
						// 20. It discards its result and refreshes the users. Because the lower
						// bound has not moved, the next poll fetches the same messages again.
						nUserRefreshCount++;
						
						// Every 20 polls refresh the user list, which resumes polling afterwards
						if(nUserRefreshCount > 20)
						{
							getUserList(true);
					   		return;
						}
						
						if(e == null)
						{
							int nNew = 0;
							for(int i = 0; i < objects.size(); i++)
							{
								ParseObject obj = objects.get(i);
								
								ParseUser senderUser = (ParseUser)obj.getParseObject("sender");
								
								
								if(isMute(senderUser) == false)
								{
									// The list runs newest first. The first batch is appended in
									// query order; a later batch goes in front of it, keeping its
									// own order.
									if(bChatListInit)
									{
										chatArrayList.add(obj);
									}
									else
									{
										chatArrayList.add(nNew++, obj);
									}
									
									bRefresh = true;
								}
								else
								{
									// Muted messages, and messages with no sender, are not listed.
									// Their time still raises maxDate, so getMaxTime starts after
									// them and they are not fetched again.
									if(maxDate == null)
									{
										maxDate = obj.getCreatedAt();
									}
									else if(maxDate.compareTo(obj.getCreatedAt()) < 0)
									{
										maxDate = obj.getCreatedAt();
									}
								}
									
								
							}
							
							// Once the first successful batch is merged, every later batch is
							// prepended.
							bChatListInit = false;
							
							
							runOnUiThread(new Runnable() {
							    public void run() {
							    	if(bRefresh)
							    	{
							    		
										chatAdapter.notifyDataSetChanged();
										
										chatListView.setSelection(chatArrayList.size()-1);
									  
							    	}
							    	
							    	
							    	
							    }
							});
							
							
						}
						
						// Runs after success and failure alike, so a failed query is simply
						// retried 100 ms later.
						runOnUiThread(new Runnable() {
						    public void run() {
						    	
						    	if(DataManager.chatFlag == true)
							     {
						    		 handler.postDelayed(runnableCode, 100);
							     }
						    }
						});
						
							
						
					}
					
				});
				
	   }
	}).start();
	 
	
}

/**
 * Chooses between append and prepend in loadMore; it stays true until the first successful batch.
 */
boolean bChatListInit = true;
/**
 * Set by loadMore's callback when a batch added a message; read on the UI thread to decide whether
 * to redraw.
 */
boolean bRefresh      = false;

/**
 * A null sender counts as muted, so its messages are dropped. A sender missing from
 * DataManager.lstUserInfo counts as not muted.
 */
public boolean isMute(ParseUser receiverUser)
{
	boolean res = false;
	
	if(receiverUser == null)
	{
		res = true;
	}
	else
	{
		for(int i = 0; i < DataManager.lstUserInfo.size(); i++)
    	{
			GroupChatUserListInfo item = DataManager.lstUserInfo.get(i);
			
			if(item.getParseUser().getObjectId().equals(receiverUser.getObjectId()))
			{
				res = item.getMute();
				break;
			}
			
		}
	}
	
	return res;
}

/**
 * Latest createdAt that loadMore has seen, including muted messages that never enter
 * chatArrayList.
 */
Date maxDate = null;

/**
 * Returns the later of maxDate and the newest createdAt in chatArrayList, and stores it back into
 * maxDate. When maxDate is null the list must be non-empty; loadMore calls this only when it has
 * items. Example: maxDate 10:05 from a muted message and listed times 10:01 and 10:03 give 10:05.
 */
public Date getMaxTime()
{
	Date res;
	
	if(maxDate == null)
	{
		res = chatArrayList.get(0).getCreatedAt();
	}
	else
	{
		res = maxDate;
	}
	
	
	for(int i = 0; i < chatArrayList.size(); i++)
	{
		ParseObject obj = chatArrayList.get(i);
		
		if(res.compareTo(obj.getCreatedAt()) < 0)
		{
			
			res = obj.getCreatedAt();
		}
	}
	
	maxDate = res;
	
	return res;
	
}

/**
 * Body of the poll loop. DeleteAllChats posts it on handler first, and loadMore and getUserList
 * repost it.
 */
Runnable runnableCode = new Runnable() {
	    @Override
	    public void run() {
	    	
	    	loadMore();
	    	
	    }
	};


/**
 * A null message shows nothing; it is used for save errors and block notices.
 */
public void   needShowAlert(String message)
{
	 	if(message != null)
		{
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	        builder.setTitle("Pro X");
			builder.setMessage(message);
			builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					
					dialog.dismiss();
		
				}});
			Dialog d = builder.show();
			d.setCanceledOnTouchOutside(true);
		}
}

// On the first start removes chats older than a day, then starts polling for messages
public void  DeleteAllChats()
{
	
	// On later starts the cleanup is skipped and polling resumes at once, still subject to
	// blockFlag.
	if(bFirst == false)
	{
		DataManager.chatFlag = true;
		if(blockFlag == false)
		{
			handler.post(runnableCode);
		}
		
		return;
	}
	
	bFirst = false;
	
	 ParseQuery<ParseObject> query = ParseQuery.getQuery("groupchat");
	 query.whereEqualTo("country", countryName);
	 query.whereEqualTo("chatroom", nChatRoomNumber);
	 
	 // The cutoff comes from DataManager.serverTime, not the device clock. 86400000 ms is 24
	 // hours, so a server time of noon removes messages created at or before noon the previous
	 // day.
	 Date serverDate = DataManager.serverTime;
	 Date yesterday    = new Date (serverDate.getTime()-86400000);
	 query.whereLessThanOrEqualTo("createdAt",  yesterday);
	 query.orderByDescending("updatedAt");
	 query.findInBackground(new FindCallback<ParseObject>() {
		  public void done(List<ParseObject> objects, ParseException e) {
		    // Polling starts once the old-chat query fails or, if it succeeds, once there were no
		    // matches or the delete finishes. A non-null delete error still starts it.
		    if (e == null) {
		    	// Every outcome posts the first poll, including an empty result, a finished delete
		    	// whatever its error, and a failed query.
		    	if(objects.size() == 0)
		    	{
		    		DataManager.chatFlag = true;
		    		if(blockFlag == false)
		    		{
		    			handler.post(runnableCode);
		    		}
		    		
		    	}
		    	else
		    	{
		    		
		    		ParseObject.deleteAllInBackground(objects, new DeleteCallback(){

						@Override
						public void done(ParseException e) {
							
							DataManager.chatFlag = true;
							if(blockFlag == false)
							{
								handler.post(runnableCode);
							}
							
						}});
		    		
		    	}
		    }
		    else
		    {
		    	DataManager.chatFlag = true;
		    	if(blockFlag == false)
		    	{
		    		handler.post(runnableCode);
		    	}
		    }
		  }
		});
	 
}

/**
 * Shows the selected chat object's "picture" in an untitled dialog sized to the display width on
 * both sides. With bDelete true the object is deleted in the background right after the image is
 * shown. If loading the file throws, the view gets the default drawable but the dialog is not
 * shown and nothing is deleted. Without a picture, nothing happens.
 */
public void ShowImage(final boolean bDelete)
{
	  
	   Dialog dialog = new Dialog(this);
       dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
       dialog.setContentView(R.layout.alert_imageview);
       
       
 
       Display display = getWindowManager().getDefaultDisplay();
       
       
       
       dialog.getWindow().setLayout(display.getWidth(),display.getWidth());
       dialog.setTitle(null);	
         
       ImageView image = (ImageView)dialog.findViewById(R.id.UserImageView);
       
       Bitmap bmp;
       
       ParseFile imgFile = DataManager.selectedChatObject.getParseFile("picture");
       if(imgFile != null)
       {
    	   try {
			    	
    		    bmp =  BitmapFactory.decodeByteArray(imgFile.getData(), 0, imgFile.getData().length);
			    	
			    image.setImageBitmap(bmp);
			    dialog.show();
			    
			    if(bDelete)
			    {
			    	DataManager.selectedChatObject.deleteInBackground();
			    }
			    
			} catch (ParseException e) {
				image.setImageResource(R.drawable.userprofile);
				e.printStackTrace();
			} 
       }
       
      
}
 
 
 /**
  * On what == 1 from chatAdapter, takes the sender of the message at the adapter's selected
  * position and opens ShowDialog for the matching member; a sender missing from
  * DataManager.lstUserInfo opens nothing.
  */
 public class MessageHandler extends Handler 
 {  
		
	@Override
	public void handleMessage(Message msg) 
	{
		if (msg.what == 1) 
		{
			ParseUser sender = (ParseUser)chatArrayList.get(chatAdapter.getSelectedItemPos()).getParseObject("sender");
			
			
			for(int i = 0; i < DataManager.lstUserInfo.size(); i++)
	    	{
				GroupChatUserListInfo item = DataManager.lstUserInfo.get(i);
				
				if(item.getParseUser().getObjectId().equals(sender.getObjectId()))
				{
					ShowDialog(item);
				}
				
			}
			
			
		}
		
		
	}
 }
 
 /**
  * Field initializers run at construction, so this handler is bound to the main thread and already
  * exists when onCreate passes it to the adapter.
  */
 Handler playHandler = new MessageHandler();
}
