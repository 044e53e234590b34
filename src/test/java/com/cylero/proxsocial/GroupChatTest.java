/*
 * Drives the group chat screens under Robolectric against the server. Each test seeds accounts and
 * groupchat rows through the helpers, opens an activity with an intent carrying the country and
 * room, and waits for asynchronous queries to fill list adapters before asserting. Static state in
 * DataManager (lstUserInfo, serverTime, currentuser, selectedUser) outlives each activity, so it
 * is reset before every test. poll keeps the main looper's clock moving so the room's repeating
 * fetch runs, rows reads an adapter as text, and options opens a user's dialog by finding that
 * user's objectId in lstUserInfo.
 */
package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melsanor.model.DataManager;
import com.melsanor.model.GroupChatUserListInfo;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Group chat: countries, rooms, a room's chat and its users' options, on the real backend. */
public class GroupChatTest extends TestSupport {

	/**
	 * JUnit builds a new instance per test, so each test gets its own country; room counts such as
	 * 30/30 then count only users this test put there.
	 */
	String country = "Testland " + UUID.randomUUID().toString().substring(0, 8);

	@Before
	public void clearRoom() {
		// indexOf and options take row positions from this static list, so entries left by an
		// earlier test would shift every index.
		DataManager.lstUserInfo.clear();
		// Sets the shared server clock to now, so a clock moved by the day-old deletion test does
		// not carry into the next room opened.
		DataManager.serverTime = new Date();
	}

	/**
	 * Puts the account in a room by saving its chatcountry and chatroom fields, which is what the
	 * room counts and user lists in these tests reflect.
	 */
	static ParseUser member(String first, String last, String country, int room) throws Exception {
		ParseUser u = account(first, last);
		u.put("chatcountry", country);
		u.put("chatroom", room);
		u.save();
		return u;
	}

	/** Idles the main looper with its clock running, so the room's 100 ms polls go on. */
	static void poll(BooleanSupplier condition) {
		// Each try advances the looper clock by 200 ms, so two polling intervals pass between
		// checks of the condition.
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.getAsBoolean();
		});
	}

	/**
	 * Builds every row with getView instead of reading visible children, so rows off screen count
	 * too; a null adapter yields an empty result. Two users give "Ivy Moe\nLou Ng\n".
	 */
	static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			out.append(texts(adapter.getView(i, null, list)));
		return out.toString();
	}

	/**
	 * Writes a groupchat row as another member would post it, with sender_name copied from the
	 * user's name so the chat list can show "Ivy Moe" above the text.
	 */
	static ParseObject message(ParseUser sender, String country, int room, String text) throws Exception {
		ParseObject o = new ParseObject("groupchat");
		o.put("text", text);
		o.put("country", country);
		o.put("chatroom", room);
		o.put("sender", sender);
		o.put("sender_name", sender.getString("name"));
		o.save();
		return o;
	}

	/**
	 * setup() runs create, start and resume, so polling begins at once; tests end with
	 * pause().stop() on the returned controller.
	 */
	ActivityController<GroupChatActivity> openRoom(int room) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), GroupChatActivity.class);
		i.putExtra("country", country);
		i.putExtra("chatroom", room);
		return Robolectric.buildActivity(GroupChatActivity.class, i).setup();
	}

	/**
	 * The match is by objectId, because the list holds different ParseUser instances than the ones
	 * the test created; -1 means the user is not in the room.
	 */
	static int indexOf(ParseUser u) {
		for (int i = 0; i < DataManager.lstUserInfo.size(); i++)
			if (DataManager.lstUserInfo.get(i).getParseUser().getObjectId().equals(u.getObjectId()))
				return i;
		return -1;
	}

	/** Taps the user's row in the list and hands back the options dialog. */
	static Dialog options(ListView users, ParseUser u) {
		int i = indexOf(u);
		// A null view is enough for the list's item listener, which shows the options dialog that
		// getLatestDialog then returns.
		users.performItemClick(null, i, i);
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dlg, int id) {
		dlg.findViewById(id).performClick();
	}

	static boolean shown(Dialog dlg, int id) {
		// GONE and INVISIBLE both count as not shown.
		return dlg.findViewById(id).getVisibility() == View.VISIBLE;
	}

	static void send(GroupChatActivity a, String text) {
		((EditText) a.findViewById(R.id.MessageEditText)).setText(text);
		// Goes through the same edit box and send button a user taps, so the activity builds and
		// saves the message itself.
		a.findViewById(R.id.SendButton).performClick();
	}

	@Test
	public void countriesListWithFlagsAndATapOpensTheTenRooms() throws Exception {
		account("Fay", "Lin");
		GroupChatMainActivity main = Robolectric.buildActivity(GroupChatMainActivity.class).setup().get();
		main.findViewById(R.id.btnChoose).performClick();
		assertEquals(GroupChatCountryActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		GroupChatCountryActivity c = Robolectric.buildActivity(GroupChatCountryActivity.class).setup().get();
		ListView list = (ListView) c.findViewById(R.id.lstCountry);
		// The country list is expected to hold 251 rows, alphabetical from Afghanistan at 0 to
		// Zimbabwe at 250, each with a flag background.
		assertEquals(251, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("Afghanistan\n", texts(first));
		assertNotNull(first.findViewById(R.id.imageFlag).getBackground());
		assertEquals("Zimbabwe\n", texts(list.getAdapter().getView(250, null, list)));

		// Tapping row 0 should start the room list with the country's name and its lower-case
		// filename, which the room screen uses for its flag.
		list.performItemClick(null, 0, 0);
		Intent open = shadowOf(c).getNextStartedActivity();
		assertEquals(GroupChatRoomActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("Afghanistan", open.getStringExtra("country"));
		assertEquals("afghanistan", open.getStringExtra("filename"));

		GroupChatRoomActivity r = Robolectric.buildActivity(GroupChatRoomActivity.class, open).setup().get();
		ListView rooms = (ListView) r.findViewById(R.id.lstRoom);
		// The room list gets its adapter only after a server count, so the test waits before
		// reading it.
		waitFor(() -> rooms.getAdapter() != null);
		assertEquals(10, rooms.getAdapter().getCount());
		assertTrue(rows(rooms).startsWith("ChatRoom1\n"));
		assertTrue(rows(rooms).contains("ChatRoom10\n"));
		assertNotNull(r.findViewById(R.id.imageFlag).getBackground());
	}

	@Test
	public void fullRoomIsRefusedAndAFreeOneIsJoined() throws Exception {
		// Thirty members fill room 1, one sits in room 2 and room 3 is empty, giving the rows
		// 30/30, 1/30 and 0/30.
		for (int i = 0; i < 30; i++)
			member("Gus", "Full" + i, country, 1);
		member("Hal", "One", country, 2);
		ParseUser me = account("Ida", "Joy");
		Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupChatRoomActivity.class);
		open.putExtra("country", country);
		open.putExtra("filename", "usa");
		GroupChatRoomActivity r = Robolectric.buildActivity(GroupChatRoomActivity.class, open).setup().get();
		ListView rooms = (ListView) r.findViewById(R.id.lstRoom);
		waitFor(() -> rooms.getAdapter() != null);
		assertTrue(rows(rooms).startsWith("ChatRoom1\n30/30\nChatRoom2\n1/30\nChatRoom3\n0/30\n"));

		rooms.performItemClick(null, 0, 0);
		// A full room only shows the alert; no chat activity is started.
		assertEquals("This ChatRoom is full!!!.", alertMessage());
		assertNull(shadowOf(r).getNextStartedActivity());

		// Room 2 shows 1/30, so it opens with chatroom 2 in the intent and saves the current user
		// into that room, which brings the room's count to two (Hal and Ida).
		rooms.performItemClick(null, 1, 1);
		Intent chat = shadowOf(r).getNextStartedActivity();
		assertEquals(GroupChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(country, chat.getStringExtra("country"));
		assertEquals(2, chat.getIntExtra("chatroom", 0));
		ParseQuery<ParseUser> q = ParseUser.getQuery();
		q.whereEqualTo("chatcountry", country);
		q.whereEqualTo("chatroom", 2);
		waitForServer(() -> q.count() == 2);
		// Adding an objectId condition to the same query narrows it to the current user, proving
		// the joined user is this one.
		q.whereEqualTo("objectId", me.getObjectId());
		assertEquals(1, q.count());
	}

	@Test
	public void sentAndPolledMessagesShowAndTheUserListShowsTheOthers() throws Exception {
		ParseUser other = member("Ivy", "Moe", country, 1);
		member("Jay", "Poe", country, 2);
		// Kai is made last and is the current user; Jay is in room 2.
		ParseUser me = member("Kai", "Poe", country, 1);
		ActivityController<GroupChatActivity> ctl = openRoom(1);
		GroupChatActivity a = ctl.get();
		assertEquals("ChatRoom1", ((TextView) a.findViewById(R.id.TitleTextView)).getText().toString());
		ListView users = (ListView) a.findViewById(R.id.lstUser);
		waitFor(() -> users.getAdapter() != null);
		// The list leaves out the current user and users of other rooms, so only Ivy is listed.
		assertEquals("Ivy Moe\n", rows(users));
		assertEquals(View.GONE, users.getVisibility());
		// The user list starts GONE, and the imgUserList button shows it.
		a.findViewById(R.id.imgUserList).performClick();
		assertEquals(View.VISIBLE, users.getVisibility());

		String mine = "hello " + UUID.randomUUID();
		send(a, mine);
		ListView chat = (ListView) a.findViewById(R.id.ChatListView);
		poll(() -> rows(chat).contains(mine));
		ParseQuery<ParseObject> q = ParseQuery.getQuery("groupchat");
		q.whereEqualTo("text", mine);
		ParseObject saved = q.getFirst();
		assertEquals("Kai Poe", saved.getString("sender_name"));
		assertEquals(me.getObjectId(), saved.getParseObject("sender").getObjectId());
		// The saved row also carries the sender's picture file, set by the activity rather than by
		// this test.
		assertNotNull(saved.getParseFile("sender_picture"));
		assertEquals(country, saved.getString("country"));
		assertEquals(1, saved.getInt("chatroom"));

		String theirs = "hi from Ivy " + UUID.randomUUID();
		// Saved straight to the server, this message can reach the chat list only through the
		// activity's polling.
		message(other, country, 1, theirs);
		poll(() -> rows(chat).contains(theirs));
		assertTrue(rows(chat).contains("Ivy Moe\n" + theirs));

		// back in the room, two messages polled together show oldest first, newest at the bottom
		ctl.pause().stop();
		// Lets work left by the stopped activity finish before the two messages are written, so
		// both arrive in the same poll after resume.
		settle(1000);
		String first = "first " + UUID.randomUUID(), second = "second " + UUID.randomUUID();
		message(other, country, 1, first);
		message(other, country, 1, second);
		ctl.start().resume();
		poll(() -> rows(chat).contains(first) && rows(chat).contains(second));
		assertTrue(rows(chat).indexOf(first) < rows(chat).indexOf(second));
		ctl.pause().stop();
	}

	@Test
	public void muteHidesAUsersMessagesAndUnmuteShowsThemAgain() throws Exception {
		ParseUser other = member("Lou", "Ng", country, 1);
		// Max is made last and is the current user, so only Lou is listed.
		member("Max", "Ng", country, 1);
		ActivityController<GroupChatActivity> ctl = openRoom(1);
		GroupChatActivity a = ctl.get();
		ListView users = (ListView) a.findViewById(R.id.lstUser);
		ListView chat = (ListView) a.findViewById(R.id.ChatListView);
		waitFor(() -> users.getAdapter() != null);

		Dialog dlg = options(users, other);
		assertTrue(shown(dlg, R.id.btnMute));
		assertFalse(shown(dlg, R.id.btnUnMute));
		click(dlg, R.id.btnMute);
		// Muting sets the flag on the shared list item, and the user's row gains a "Mute" line.
		assertTrue(DataManager.lstUserInfo.get(indexOf(other)).getMute());
		assertEquals("Lou Ng\nMute\n", rows(users));
		String muted = "muted " + UUID.randomUUID();
		message(other, country, 1, muted);
		String mine = "mine " + UUID.randomUUID();
		// Once the own message shows, the poll that also covered the muted message has run, so its
		// absence shows it was filtered rather than not yet fetched.
		send(a, mine);
		poll(() -> rows(chat).contains(mine));
		assertFalse(rows(chat).contains(muted));

		dlg = options(users, other);
		assertTrue(shown(dlg, R.id.btnUnMute));
		click(dlg, R.id.btnUnMute);
		String again = "again " + UUID.randomUUID();
		message(other, country, 1, again);
		poll(() -> rows(chat).contains(again));
		// After unmuting, the "Mute" line is gone and Lou's new message is shown.
		assertEquals("Lou Ng\n", rows(users));
		ctl.pause().stop();
	}

	@Test
	public void userOptionsChatFollowSendMessageAndProfile() throws Exception {
		ParseUser me = member("Ned", "Oz", country, 1);
		ParseUser blocker = member("Oli", "Oz", country, 1);
		// block_string is a list of objectIds, each after a colon; Oli now blocks Ned.
		blocker.put("block_string", ":" + me.getObjectId());
		blocker.save();
		ParseUser friend = member("Pia", "Oz", country, 1);
		// Ned becomes the current user again, since the later accounts were made after him.
		signIn(me);
		ActivityController<GroupChatActivity> ctl = openRoom(1);
		GroupChatActivity a = ctl.get();
		ListView users = (ListView) a.findViewById(R.id.lstUser);
		waitFor(() -> users.getAdapter() != null);
		// Kept to check the chat flag after each dialog, since the flag lives on this shared item.
		GroupChatUserListInfo item = DataManager.lstUserInfo.get(indexOf(friend));

		Dialog dlg = options(users, friend);
		assertTrue(shown(dlg, R.id.btnChat));
		assertFalse(shown(dlg, R.id.btnUnChat));
		click(dlg, R.id.btnChat);
		assertTrue(item.getChat());
		dlg = options(users, friend);
		assertFalse(shown(dlg, R.id.btnChat));
		assertTrue(shown(dlg, R.id.btnUnChat));
		click(dlg, R.id.btnUnChat);
		assertFalse(item.getChat());

		// Follow shows a notice whose positive button leads to the "following" Alert row, the
		// ":"-prefixed following_string, the following list and a push reading "Ned Oz followed
		// you!".
		click(options(users, friend), R.id.btnFollow);
		AlertDialog follow = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alertMessage().startsWith("The notification sent."));
		follow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ParseQuery<ParseObject> alerts = ParseQuery.getQuery("Alert");
		alerts.whereEqualTo("receiverId", friend.getObjectId());
		alerts.whereEqualTo("type", "following");
		waitForServer(() -> alerts.count() == 1);
		ParseUser saved = ParseUser.getQuery().get(me.getObjectId());
		assertEquals(":" + friend.getObjectId(), saved.getString("following_string"));
		assertTrue(((List<?>) saved.getList("following")).contains(friend.getObjectId()));
		waitForServer(() -> pushes().contains("Ned Oz followed you!") && pushes().contains(friend.getObjectId()));

		click(options(users, friend), R.id.btnSendMessage);
		Dialog write = ShadowDialog.getLatestDialog();
		String text = "see you " + UUID.randomUUID();
		((EditText) write.findViewById(R.id.editTextComment)).setText(text);
		// Sending through the dialog saves an "alertrequest" Alert whose description is the
		// sender's name, a colon, then the text, and pushes the same text.
		click(write, R.id.buttonSaveComment);
		ParseQuery<ParseObject> request = ParseQuery.getQuery("Alert");
		request.whereEqualTo("receiverId", friend.getObjectId());
		request.whereEqualTo("type", "alertrequest");
		request.whereEqualTo("description", "Ned Oz:" + text);
		waitForServer(() -> request.count() == 1 && pushes().contains("Ned Oz:" + text));

		// Oli's block_string holds Ned's id, so the profile is refused and nothing is started.
		click(options(users, blocker), R.id.btnGotoProfile);
		assertEquals("This is blocked user.", alertMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
		click(options(users, friend), R.id.btnGotoProfile);
		// An unblocked user's profile opens with DataManager.selectedUser set to that user.
		assertEquals(UserProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(friend.getObjectId(), DataManager.selectedUser.getObjectId());
		// my own block of them refuses it as well
		DataManager.currentuser.put("block_string", ":" + friend.getObjectId());
		// Clears the last alert dialog so the next check reads the new refusal, not the earlier
		// one.
		ShadowAlertDialog.reset();
		click(options(users, friend), R.id.btnGotoProfile);
		assertEquals("This is blocked user.", alertMessage());
		assertNull(shadowOf(a).getNextStartedActivity());
		ctl.pause().stop();
	}

	@Test
	public void leavingResetsTheRoomAndBackInTheRoomListClearsTheCountry() throws Exception {
		ParseUser me = member("Quinn", "Ray", country, 4);
		ActivityController<GroupChatActivity> ctl = openRoom(4);
		GroupChatActivity a = ctl.get();
		// The back button finishes the chat and sets the user's chatroom to 0 on the server.
		a.findViewById(R.id.BackButton).performClick();
		assertTrue(a.isFinishing());
		waitForServer(() -> fetch(me).getInt("chatroom") == 0);
		ctl.pause().stop();

		// The user is put into room 5 so the second exit path, the hardware back key, can be
		// checked.
		me.put("chatroom", 5);
		me.save();
		ctl = openRoom(5);
		GroupChatActivity b = ctl.get();
		// onKeyDown returns true for back, finishes the activity and empties the shared user list.
		assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(b.isFinishing());
		assertTrue(DataManager.lstUserInfo.isEmpty());
		waitForServer(() -> fetch(me).getInt("chatroom") == 0);
		ctl.pause().stop();

		Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupChatRoomActivity.class);
		open.putExtra("country", country);
		open.putExtra("filename", "usa");
		GroupChatRoomActivity r = Robolectric.buildActivity(GroupChatRoomActivity.class, open).setup().get();
		// Leaving the room list clears the user's chatcountry on the server.
		r.onClickBack(null);
		assertTrue(r.isFinishing());
		waitForServer(() -> "".equals(fetch(me).getString("chatcountry")));
	}

	@Test
	public void messagesOlderThanADayAreDeletedWhenTheRoomFirstOpens() throws Exception {
		ParseUser me = member("Rex", "Sol", country, 1);
		// old and fresh are in room 1 and otherRoom in room 2; old is saved first.
		ParseObject old = message(me, country, 1, "old one");
		ParseObject otherRoom = message(me, country, 2, "other room");
		ParseObject fresh = message(me, country, 1, "fresh one");
		// the server's time a day and a millisecond after the old message was written
		DataManager.serverTime = new Date(old.getCreatedAt().getTime() + 86400001L);
		ActivityController<GroupChatActivity> ctl = openRoom(1);
		ListView chat = (ListView) ctl.get().findViewById(R.id.ChatListView);
		// Waiting for fresh to show ensures the opening load, and the deletion with it, has run.
		poll(() -> rows(chat).contains("fresh one"));
		assertFalse(rows(chat).contains("old one"));
		ParseQuery<ParseObject> q = ParseQuery.getQuery("groupchat");
		q.whereEqualTo("country", country);
		List<ParseObject> left = q.find();
		// Only the old room-1 row is gone; the other room's row and the fresh one are left.
		assertEquals(2, left.size());
		for (ParseObject o : left)
			assertTrue(o.getObjectId().equals(otherRoom.getObjectId()) || o.getObjectId().equals(fresh.getObjectId()));
		ctl.pause().stop();
	}

	@Test
	public void userListScreenListsTheRoomAndOpensTheOptions() throws Exception {
		ParseUser other = member("Sam", "Tey", country, 3);
		// Tia is the current user, so the list shows only Sam.
		ParseUser me = member("Tia", "Tey", country, 3);
		Intent open = new Intent(RuntimeEnvironment.getApplication(), GroupChatUserListActivity.class);
		open.putExtra("country", country);
		open.putExtra("chatroom", 3);
		GroupChatUserListActivity a = Robolectric.buildActivity(GroupChatUserListActivity.class, open).setup().get();
		ListView users = (ListView) a.findViewById(R.id.lstUser);
		waitFor(() -> users.getAdapter() != null);
		assertEquals("Sam Tey\n", rows(users));

		Dialog dlg = options(users, other);
		assertTrue(shown(dlg, R.id.btnChat));
		click(dlg, R.id.btnChat);
		dlg = options(users, other);
		assertTrue(shown(dlg, R.id.btnUnChat));
		// The mute button is also in the dialog that shows Un Chat.
		click(dlg, R.id.btnMute);
		assertEquals("Sam Tey\nMute\n", rows(users));
		click(options(users, other), R.id.btnGotoProfile);
		assertEquals(UserProfileActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(other.getObjectId(), DataManager.selectedUser.getObjectId());
		// A block by the current user also refuses the profile from this screen.
		DataManager.currentuser.put("block_string", ":" + other.getObjectId());
		click(options(users, other), R.id.btnGotoProfile);
		assertEquals("This is blocked user.", alertMessage());
		// The current user is still Tia, so the refusal comes from her own block_string.
		assertEquals(me.getObjectId(), DataManager.currentuser.getObjectId());
	}
}
