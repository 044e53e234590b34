/*
 * Keeps application-wide state in public static fields, so any code that reads or writes
 * DataManager shares one copy. It holds the current and selected Parse users and objects,
 * references to screen activities, flags, media paths and bitmaps, and working lists. No instance
 * state exists: creating an object only resets three of the static fields. Fields not given a
 * value here start as null, false or 0 until some caller assigns them.
 */
package com.melsanor.model;

import android.graphics.Bitmap;

import com.cylero.proxsocial.AlertActivity;
import com.cylero.proxsocial.DiscoveryActivity;
import com.cylero.proxsocial.HomeActivity;
import com.cylero.proxsocial.ProfileActivity;
import com.cylero.proxsocial.RecordActivity;
import com.cylero.proxsocial.RecordChatVideoActivity;
import com.cylero.proxsocial.TabBarActivity;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.Date;

public class DataManager {
	public static ArrayList<ParseUser> userList;
	public static Date serverTime;
	public static int timeline = 5;
	public static ParseUser currentuser =null, selectedUser;  //main tabbar's current user (owner)
	public static ParseObject selectedPostObject;
	public static String functype;
	public static TabBarActivity tabBarActivity =null;
	public static HomeActivity homeActivity;
	public static AlertActivity alertActivity;
	public static ProfileActivity profileActivity;
	public static DiscoveryActivity discoveryActivity;
	public static DiscoveryActivity searcyActivity;
	public static RecordActivity recordActivity;
	public static RecordChatVideoActivity recordChatVideoActivity;
	public static String videoPath;
	public static Bitmap bitmap = null, photo = null;
	public static boolean galleryFlag, messageFlag, alertFlag, tabBarActivityFlag, chatFlag;
	public static int nTimeLine = 86400000, nPostType = 0;
	public static String descriptionText;
	public static ArrayList<Integer> userChkList;
	public static ArrayList<ParseObject> objectList;
	public static boolean bRepost = false;
	public static ParseUser showFollowerUser, showFollowingUser; // for showing following/follower user
	public static ParseObject selectedChatObject, selectedCommentObject;
	public static boolean bCurrentUserProfile;
	public static int selectedpostIndex, selectedCommentIndex, selectedUserIndex;

	/**
	 * This is the only list built when the class loads; userList, userChkList and objectList stay
	 * null until assigned, so reading them earlier throws.
	 */
	public static ArrayList<GroupChatUserListInfo> lstUserInfo = new ArrayList<GroupChatUserListInfo>();
	
		public static ParseObject messageObject;
		public static boolean showAlertVideoFlag = false;
		public static ParseObject alertVideoObject;
		public static ParseObject savingObject;
		public static String videoUrl;
		public static boolean isTablet = false;

	/**
	 * Because the fields are static, each new DataManager clears currentuser, tabBarActivity and
	 * bitmap for every user of the class and leaves all other fields as they were.
	 */
	public DataManager(){
		currentuser = null;
		tabBarActivity = null;
		bitmap = null;
	}
}
