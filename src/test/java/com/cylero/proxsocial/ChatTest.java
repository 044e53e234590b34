package com.cylero.proxsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;


import com.melsanor.model.DataManager;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Conversations, contacts and the one-to-one chat, through the real backend. */
@Config(shadows = { TestSupport.RealTabHost.class, TestSupport.RealTabSpec.class, TestSupport.RealTabActivity.class,
		TestSupport.RealActivityGroup.class, TestSupport.TabActivities.class })
public class ChatTest extends TestSupport {

	ParseUser me, other;
	ParseObject room;
	ActivityController<ChatActivity> chat;
	// A short random tag keeps this run's texts apart from rows left by other runs in the same
	// backend.
	String tag = UUID.randomUUID().toString().substring(0, 6);

	@Before
	public void pair() throws Exception {
		// Cleared first so a flag left over from an earlier test cannot satisfy a later wait.
		DataManager.chatFlag = false;
		me = account("Ann", "Chat");
		other = account("Ben", "Talk");
		// Other follows me, and tapContact then expects other to be my only contact.
		other.put("following_string", ":" + me.getObjectId());
		other.save();
		// Signing in again after saving other leaves my session current for the rest of the test.
		me = signIn(me);
		// ChatActivity measures message age from DataManager.serverTime. Setting it to now keeps
		// every message recent unless a test moves it.
		DataManager.serverTime = new Date();
	}

	@After
	public void stopChat() {
		// Stops any chat the test left open, then clears the flag that chat set.
		if (chat != null)
			chat.pause().stop();
		DataManager.chatFlag = false;
	}

	/** Runs the main looper with its clock going, so that the chat's 100 ms polls run. */
	static void poll(BooleanSupplier condition) {
		waitFor(() -> {
			// idleFor moves the paused looper's clock forward, which runs delayed posts such as
			// the chat's polls. A plain idle would run only work that is already due.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return condition.getAsBoolean();
		});
	}

	static List<ParseObject> rows(String cls, String roomId) throws Exception {
		ParseQuery<ParseObject> q = ParseQuery.getQuery(cls);
		q.whereEqualTo("roomId", roomId);
		// This is a synchronous query, so it blocks until the server answers.
		return q.find();
	}

	/** Taps the first contact in ContactActivity, as the Chat tab's add button opens it. */
	ContactActivity tapContact(Intent intent) {
		ContactActivity c = (intent == null ? Robolectric.buildActivity(ContactActivity.class)
				: Robolectric.buildActivity(ContactActivity.class, intent)).setup().get();
		// The contact list loads in the background, so the test waits for exactly one user before
		// checking who it is.
		waitFor(() -> c.usersList.size() == 1);
		assertEquals(other.getObjectId(), c.usersList.get(0).getObjectId());
		// List positions are one past the usersList index, as the load-more test also shows with i
		// + 1.
		c.userListView.performItemClick(null, 1, 0);
		// The contact screen finishes once the room has been made or found.
		waitFor(c::isFinishing);
		return c;
	}

	/** Makes the room through ContactActivity and keeps the current user's row, as MessageActivity hands it on. */
	ParseObject makeRoom() throws Exception {
		tapContact(null);
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Messages");
		// Each room has one Messages row per participant, and the row whose user is me is the one
		// handed to ChatActivity.
		q.whereEqualTo("user", me);
		q.include("targetUser");
		room = q.getFirst();
		// The other participant's row is saved separately, so the test waits until both rows
		// exist.
		waitForServer(() -> rows("Messages", room.getString("roomId")).size() == 2);
		return room;
	}

	ChatActivity openChat() throws Exception {
		// ChatActivity reads its room from DataManager.messageObject, so the field must be set
		// before the activity is built.
		DataManager.messageObject = room;
		chat = Robolectric.buildActivity(ChatActivity.class).setup();
		return chat.get();
	}

	ParseObject message(ParseUser from, String text) throws Exception {
		// Built but not saved, so callers save it alone or in a batch.
		ParseObject o = new ParseObject("Chat");
		o.put("text", text);
		o.put("roomId", room.getString("roomId"));
		o.put("user", from);
		return o;
	}

	View bottomRow(ChatActivity a) {
		// The adapter shows the newest message last, so the last position holds the newest
		// message.
		return a.chatAdapter.getView(a.chatAdapter.getCount() - 1, null, a.chatListView);
	}

	@Test
	public void startConversationFromContactsAndListItInTheChatTab() throws Exception {
		TabBarActivity tabs = Robolectric.buildActivity(TabBarActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		// Tab 1 is the Chat tab, which hosts MessageActivity.
		host.setCurrentTab(1);
		MessageActivity m = (MessageActivity) tabs.getLocalActivityManager().getCurrentActivity();
		assertTrue(DataManager.messageFlag);
		m.findViewById(R.id.AddButton).performClick();
		Intent toContacts = shadowOf(m).getNextStartedActivity();
		assertEquals(ContactActivity.class.getName(), toContacts.getComponent().getClassName());

		tapContact(toContacts);
		ParseQuery<ParseObject> q = ParseQuery.getQuery("Messages");
		q.whereEqualTo("user", me);
		List<ParseObject> mine = q.find();
		assertEquals(1, mine.size());
		String roomId = mine.get(0).getString("roomId");
		waitForServer(() -> rows("Messages", roomId).size() == 2);
		// a second tap reuses the room
		tapContact(toContacts);
		// The pause gives a second room time to appear, if one were wrongly made, before the rows
		// are counted.
		settle(500);
		assertEquals(2, rows("Messages", roomId).size());

		// back on the Chat tab, the list reloads and shows the room under the other's name
		new android.app.Instrumentation().callActivityOnResume(m);
		waitFor(() -> m.messageList.size() == 1);
		assertTrue(texts(m.messageAdapter.getView(0, null, m.messagesListView)).contains("Ben Talk"));
		// Unlike the contact list, this list has no offset, so position 0 is the first room.
		m.messagesListView.performItemClick(null, 0, 0);
		assertEquals(roomId, DataManager.messageObject.getString("roomId"));
		assertEquals(ChatActivity.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendTextShowsAtTheBottomPushesAndBecomesTheLastMessage() throws Exception {
		makeRoom();
		ChatActivity a = openChat();
		a.messageEditText.setText("first " + tag);
		a.findViewById(R.id.SendButton).performClick();
		// Each send must show up before the next one, so the order of the two messages is fixed.
		poll(() -> a.chatArrayList.size() == 1);
		a.messageEditText.setText("second " + tag);
		a.findViewById(R.id.SendButton).performClick();
		poll(() -> a.chatArrayList.size() == 2);

		assertTrue(texts(bottomRow(a)).startsWith("second " + tag));
		assertTrue(texts(a.chatAdapter.getView(0, null, a.chatListView)).startsWith("first " + tag));
		assertNotNull(bottomRow(a).findViewById(R.id.SenderImageView));
		assertEquals(2, rows("Chat", room.getString("roomId")).size());
		// The push text is the sender's full name, " : ", then the message, and the receiver's id
		// must appear after it in the recorded pushes.
		waitForServer(() -> pushes().contains("Ann Chat : second " + tag));
		String push = pushes();
		assertTrue(push.substring(push.indexOf("Ann Chat : second " + tag)).contains(other.getObjectId()));
		// lastMessage is updated after the send, so the test keeps polling until the server row
		// catches up.
		poll(() -> { try { return ("second " + tag).equals(ParseQuery.getQuery("Messages").get(room.getObjectId()).getString("lastMessage")); } catch (Exception e) { return false; } });
	}

	@Test
	public void messageFromTheOtherSideAppearsThroughPolling() throws Exception {
		makeRoom();
		ChatActivity a = openChat();
		// Waiting for chatFlag first means the message is saved after the chat is running, so only
		// a poll can bring it in.
		poll(() -> DataManager.chatFlag);
		message(other, "hello from Ben " + tag).save();
		poll(() -> a.chatArrayList.size() == 1);
		View row = bottomRow(a);
		assertTrue(texts(row).startsWith("hello from Ben " + tag));
		assertNotNull(row.findViewById(R.id.ReceiverImageView));

		// a room of 50 (the poll's limit) still shows a new message
		List<ParseObject> more = new ArrayList<>();
		for (int i = 0; i < 49; i++)
			more.add(message(other, "more " + i));
		ParseObject.saveAll(more);
		// 1 + 49 = 50 messages, which is exactly the poll's limit.
		poll(() -> a.chatArrayList.size() == 50);
		ParseObject newest = message(other, "newest " + tag);
		newest.save();
		// The room now holds 51 rows, and the newest must still reach index 0 of chatArrayList,
		// which is kept newest first.
		poll(() -> newest.getObjectId().equals(a.chatArrayList.get(0).getObjectId()));
	}

	@Test
	public void sendPictureScaledToSquareAndRecordedAndGalleryVideosWithTheirThumbs() throws Exception {
		makeRoom();
		ChatActivity a = openChat();
		// The test sets Media's path, type and duration for each pick, and the chat reads them
		// through the "media" authority.
		Robolectric.setupContentProvider(Media.class, "media");
		File photo = new File(a.getCacheDir(), "photo.jpg");
		Files.write(photo.toPath(), jpeg(640, 480));
		Media.path = photo.getPath();
		Media.type = "image/jpeg";

		// Take Photo
		a.findViewById(R.id.AttachButton).performClick();
		// Item 0 of the attach dialog is Take Photo, 1 is Record Video and 2 is Choose from
		// Gallery.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/1")));
		poll(() -> a.chatArrayList.size() == 1);
		ParseObject pic = a.chatArrayList.get(0);
		assertEquals("[Picture message]", pic.getString("text"));
		byte[] data = pic.getParseFile("picture").getData();
		Bitmap sent = BitmapFactory.decodeByteArray(data, 0, data.length);
		// A 640 by 480 photo arrives as a 400 by 400 picture.
		assertEquals(400, sent.getWidth());
		assertEquals(400, sent.getHeight());
		assertEquals("", room.getString("lastMessage"));

		// Record Video
		a.findViewById(R.id.AttachButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ShadowActivity.IntentForResult record = shadowOf(a).getNextStartedActivityForResult();
		RecordChatVideoActivity rec = Robolectric.buildActivity(RecordChatVideoActivity.class, record.intent).setup().get();
		rec.findViewById(R.id.RecordButton).performClick();
		MediaRecorder recorder = rec.preview.recorder;
		String path = Environment.getExternalStorageDirectory() + "/SocialShare/videochat.mp4";
		// The recorder writes to SocialShare/videochat.mp4 on external storage, and that folder
		// must exist once recording starts.
		assertEquals(path, shadowOf(recorder).getOutputPath());
		assertTrue(new File(path).getParentFile().isDirectory());
		// The second tap stops recording and finishes the screen with RESULT_OK.
		rec.findViewById(R.id.RecordButton).performClick();
		assertTrue(rec.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rec).getResultCode());

		// Robolectric's recorder writes nothing: the test gives the file and its frame
		file("SocialShare/videochat.mp4", ("video " + tag).getBytes());
		videoFrame(path, 320, 240, 2000, 0);
		shadowOf(a).receiveResult(record.intent, Activity.RESULT_OK, null);
		poll(() -> a.chatArrayList.size() == 2);
		ParseObject video = a.chatArrayList.get(0);
		assertEquals("[Video message]", video.getString("text"));
		assertEquals("video " + tag, new String(video.getParseFile("video").getData()));
		assertNotNull(video.getParseFile("thumb"));
		// The bottom row is the newest message, and it shows the video's thumb.
		assertNotNull(((ImageView) bottomRow(a).findViewById(R.id.ContentImageView)).getDrawable());
		assertEquals("", room.getString("lastMessage"));

		// Choose from Gallery, a video: its file is sent with its thumb
		Media.path = file("DCIM/clip.mp4", ("gallery " + tag).getBytes());
		Media.type = "video/mp4";
		Media.duration = 3000;
		videoFrame(Media.path, 320, 240, 3000, 0);
		a.findViewById(R.id.AttachButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		ShadowActivity.IntentForResult gallery = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/video/media/5")));
		poll(() -> a.chatArrayList.size() == 3);
		assertEquals("gallery " + tag, new String(a.chatArrayList.get(0).getParseFile("video").getData()));
		assertNotNull(a.chatArrayList.get(0).getParseFile("thumb"));

		// Take Photo from a camera that gives no URI, only its small picture
		a.findViewById(R.id.AttachButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		camera = shadowOf(a).getNextStartedActivityForResult();
		// This camera returns no data URI, only a 160 by 120 bitmap in the "data" extra, which
		// must still be sent as a picture.
		shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", solid(160, 120, 0xff00ff00)));
		poll(() -> a.chatArrayList.size() == 4);
		assertNotNull(a.chatArrayList.get(0).getParseFile("picture"));

		// Choose from Gallery, a picture whose file cannot be read: the error shows, nothing is sent
		Media.path = new File(a.getCacheDir(), "gone.jpg").getPath();
		Media.type = "image/jpeg";
		a.findViewById(R.id.AttachButton).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		gallery = shadowOf(a).getNextStartedActivityForResult();
		shadowOf(a).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
		// The shown error names the file that could not be read.
		assertTrue(alertMessage().contains("gone.jpg"));
		settle(500);
		// The count is still four, because the failed pick sent nothing.
		assertEquals(4, a.chatArrayList.size());
	}

	@Test
	public void contactsLoadMoreBringsFurtherRowsAndAHalfMadeRoomFreesTheScreen() throws Exception {
		for (int i = 0; i < 30; i++) {
			ParseUser u = account("Cal" + i, "More");
			u.put("following_string", ":" + me.getObjectId());
			u.save();
		}
		me = signIn(me);
		ContactActivity c = Robolectric.buildActivity(ContactActivity.class).setup().get();
		// Other plus the 30 new followers make 31 contacts. The first load shows 30, and load more
		// brings the last one.
		waitFor(() -> c.usersList.size() == 30);
		c.getContactsForLoadMore();
		waitFor(() -> c.usersList.size() == 31);

		// a room that has only one of its two rows
		String x = other.getObjectId() + me.getObjectId(), y = me.getObjectId() + other.getObjectId();
		ParseObject half = new ParseObject("Messages");
		half.put("roomId", x.compareTo(y) < 0 ? x + y : y + x);
		half.put("user", me);
		half.save();
		for (int i = 0; i < c.usersList.size(); i++)
			if (c.usersList.get(i).getObjectId().equals(other.getObjectId()))
				c.userListView.performItemClick(null, i + 1, 0);
		// With only one of the room's two rows present, the progress dialog must still close while
		// the contact screen stays open.
		waitFor(() -> !c.mProgressHUD.isShowing());
		assertFalse(c.isFinishing());
	}

	@Test
	public void receivedPictureOpensAndIsDeletedOwnPictureStays() throws Exception {
		makeRoom();
		ParseObject own = message(me, "[Picture message]");
		own.put("picture", new ParseFile("upload.jpg", jpeg(40, 40)));
		own.save();
		ParseObject got = message(other, "[Picture message]");
		got.put("picture", new ParseFile("upload.jpg", jpeg(40, 40)));
		got.save();
		ChatActivity a = openChat();
		poll(() -> a.chatArrayList.size() == 2);

		// Position 0 is the oldest message, my own picture. Tapping it opens the picture dialog
		// and records the message, but it must not be deleted.
		a.chatAdapter.getView(0, null, a.chatListView).findViewById(R.id.ContentImageView).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.UserImageView) != null);
		assertEquals(own.getObjectId(), DataManager.selectedChatObject.getObjectId());
		ShadowDialog.getLatestDialog().dismiss();

		// The bottom row is the received picture. Once it is shown, it is deleted, leaving only my
		// own.
		bottomRow(a).findViewById(R.id.ContentImageView).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing());
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(((ImageView) shown.findViewById(R.id.UserImageView)).getDrawable() instanceof BitmapDrawable);
		poll(() -> { try { return rows("Chat", room.getString("roomId")).size() == 1; } catch (Exception e) { return false; } });
		assertEquals(own.getObjectId(), rows("Chat", room.getString("roomId")).get(0).getObjectId());
	}

	@Test
	public void receivedVideoPlayedToTheEndIsDeleted() throws Exception {
		makeRoom();
		ParseObject got = message(other, "[Video message]");
		got.put("video", new ParseFile("videochat.mp4", ("clip " + tag).getBytes()));
		got.put("thumb", new ParseFile("thumb.jpg", jpeg(40, 40)));
		got.save();
		ChatActivity a = openChat();
		poll(() -> a.chatArrayList.size() == 1);

		bottomRow(a).findViewById(R.id.ContentImageView).performClick();
		// idle runs the handler message posted by the tap, which is what starts the player.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult play = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(VideoPlayerActivity.class.getName(), play.intent.getComponent().getClassName());
		assertEquals(got.getParseFile("video").getUrl(), DataManager.videoUrl);
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play.intent).setup().get();
		// The completion listener is called directly, since the video view does not really play
		// under Robolectric.
		shadowOf(player.videoView).getOnCompletionListener().onCompletion(null);
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
		// Passing RESULT_OK back to the chat is what makes it delete the watched video.
		shadowOf(a).receiveResult(play.intent, Activity.RESULT_OK, null);
		poll(() -> { try { return rows("Chat", room.getString("roomId")).isEmpty(); } catch (Exception e) { return false; } });
	}

	@Test
	public void blockOnEitherSideShowsTheAlertAndSendsNothing() throws Exception {
		makeRoom();
		// the other blocked me
		other = signIn(other);
		// Other's block_string now contains my id, so other has blocked me.
		other.put("block_string", ":x:" + me.getObjectId());
		other.save();
		me = signIn(me);
		// The room's copy of targetUser is refetched so the chat sees the new block.
		room.getParseObject("targetUser").fetch();
		ChatActivity a = openChat();
		assertEquals("This user block you!", alertMessage());
		chat.pause().stop();

		// I blocked the other
		other = signIn(other);
		other.remove("block_string");
		other.save();
		me = signIn(me);
		room.getParseObject("targetUser").fetch();
		me.put("block_string", ":" + other.getObjectId());
		me.save();
		// The reset makes alertMessage read the second chat's dialog and not the first one's.
		ShadowAlertDialog.reset();
		ChatActivity b = openChat();
		assertEquals("This user block you!", alertMessage());
		((android.widget.EditText) b.findViewById(R.id.MessageEditText)).setText("blocked " + tag);
		b.findViewById(R.id.SendButton).performClick();
		// A second's wait shows that nothing reaches the server while blocked.
		settle(1000);
		assertTrue(rows("Chat", room.getString("roomId")).isEmpty());
	}

	@Test
	public void messagesOlderThanADayAreDeletedWhenTheRoomFirstOpens() throws Exception {
		makeRoom();
		ParseObject old = message(me, "old " + tag);
		old.save();
		Thread.sleep(1500);
		ParseObject recent = message(other, "recent " + tag);
		recent.save();
		// a day after just before the recent one was made
		DataManager.serverTime = new Date(recent.getCreatedAt().getTime() + 86400000L - 500);
		ChatActivity a = openChat();
		poll(() -> a.chatArrayList.size() == 1);
		assertEquals(recent.getObjectId(), a.chatArrayList.get(0).getObjectId());
		List<ParseObject> left = rows("Chat", room.getString("roomId"));
		assertEquals(1, left.size());
		assertEquals(recent.getObjectId(), left.get(0).getObjectId());

		// later starts of the same screen delete nothing
		DataManager.serverTime = new Date(System.currentTimeMillis() + 3 * 86400000L);
		// stop and restart reuse the same activity instead of building a new one.
		chat.stop().restart();
		settle(1000);
		assertEquals(1, rows("Chat", room.getString("roomId")).size());
	}
}
