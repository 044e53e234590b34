/*
 * Plain holder for one chat room's list data: an int index, defaulting to 0 until set, plus a
 * name, a maximum limit and a user count, all kept as strings.
 */
package com.melsanor.model;

public class ChatRoomListInfo{
	private int nChatRoomIdx; //ChatRoomIndex	
	private String chatRoomName;
    private String chatRoomMaxLimit;
    private String chatRoomUserCount;
    
    public void setChatRoomIdx(int idx) {
    	nChatRoomIdx = idx;
    }
    public int getChatRoomIdx(){
		return nChatRoomIdx;
	}
	public void setChatRoomName(String name) {
		chatRoomName = name;
	}
	public String getChatRoomName(){
		return chatRoomName;
	}
	/**
	 * The limit and the user count are stored exactly as given, with no numeric parsing or range
	 * check, so callers convert them themselves.
	 */
	public void setChatRoomLimit(String limit) {
		chatRoomMaxLimit = limit;
	}
	public String getChatRoomLimit(){
		return chatRoomMaxLimit;
	}
	public void setChatRoomUserCount(String userCount) {
		chatRoomUserCount = userCount;
	}
	public String getChatRoomUserCount(){
		return chatRoomUserCount;
	}
}
