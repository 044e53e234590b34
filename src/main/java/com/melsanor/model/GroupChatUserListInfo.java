/*
 * Pairs a ParseUser with chat and mute flags for a group chat user list; both flags are false
 * until set, and nothing is validated.
 */
package com.melsanor.model;

import com.parse.ParseUser;

public class GroupChatUserListInfo {
	private ParseUser userItem; // Parse User Info
	private boolean bChat; // for feedback list , chat button
	private boolean bMute; // mute => off
	
	public void setMute(boolean bMute) {
		this.bMute = bMute;
	}
	public boolean getMute(){
		return bMute;
	}
	public void setChat(boolean bChat){
		this.bChat = bChat;
	}
	public boolean getChat(){
		return bChat;
	}
	public void setParseUser(ParseUser userItem){
		this.userItem = userItem;
	}
	public ParseUser getParseUser(){
		return userItem;
	}

}
