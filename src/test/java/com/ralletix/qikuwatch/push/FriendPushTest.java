/*
 * Builds JSON push messages and feeds them to PushMessageProvider.parseMessage or
 * BaiduPushMessageReceiver.onMessage. It then checks the rows in tb_chat, tb_frquest and tb_firend
 * and the notifications posted. notifyType 1 is a letter and notifyType 2 a friend notice whose
 * code chooses the effect: 4039, 4040, 2001 and 4041 appear below. The notification test moves the
 * app through four situations: not running, a screen in front, a chat open and the background.
 */
package com.ralletix.qikuwatch.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralletix.qikuwatch.FriendTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.ui.LetterChatActivity;
import com.ralletix.qikuwatch.ui.LetterRecordsActivity;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The push rules: parsing, what each message does to the database, and where it is shown. */
public class FriendPushTest extends FriendTestBase {
	static final String ME = "20000001", FRIEND = "20000002", ASKER = "20000003", OTHER = "20000004";

	/**
	 * A letter push; sendTime is given in seconds and the sender's uid as a number.
	 */
	static String chat(String from, String text) throws Exception {
		return new JSONObject().put("notifyType", 1).put("notifyBody", "张三").put("extra", new JSONObject()
				.put("content", text).put("fromId", Integer.parseInt(from)).put("toId", Integer.parseInt(ME))
				.put("sendTime", 1500000000).put("name", "张三").put("log", "http://img.example/z.jpg").put("type", 1))
				.toString();
	}

	/**
	 * A friend notice; only sender, code and name vary between calls.
	 */
	static String request(String from, int code, String name) throws Exception {
		return new JSONObject().put("notifyType", 2).put("notifyBody", "好友通知").put("extra", new JSONObject()
				.put("fromId", Integer.parseInt(from)).put("toId", Integer.parseInt(ME)).put("sendTime", 1500000000)
				.put("name", name).put("log", "").put("code", code).put("fromsource", "radar")).toString();
	}

	static int count(String table, String where, String... args) {
		return new Query().queryCount(table, where, args);
	}

	/**
	 * Gives "code name" for exactly one row and otherwise the row count, so a duplicate or a
	 * removed row shows in the string.
	 */
	static String code(String from) {
		List<FriendRequestMessage> rows = new Query().querylist(FriendRequestMessage.class, "tb_frquest", "fromid = ?",
				new String[] { from }, null);
		return rows.size() == 1 ? rows.get(0).code + " " + rows.get(0).name : rows.size() + " rows";
	}

	@Test
	public void chatPushIsStoredUnreadInMillisAndOtherMessagesAreDropped() throws Exception {
		SmartWatchApplication.UserSession.Uid = ME;
		// Parsing also stores the letter: sendTime 1500000000 s becomes 1500000000000 ms.
		ChatMessage m = (ChatMessage) PushMessageProvider.parseMessage(chat(FRIEND, "你好"));
		assertEquals(FRIEND, m.formid);
		assertEquals(1500000000000L, m.sendtime);
		ChatModel row = new Query().query(ChatModel.class, "tb_chat", "msgid = ?", new String[] { m.id });
		assertEquals("你好", row.content);
		assertEquals(FRIEND + ">" + ME, row.fromsubjid + ">" + row.tosubjid);
		assertEquals(1500000000000L, row.msgtime);
		assertEquals(ChatModel.MESSAGE_STATE_UNREAD, row.readstatus);
		assertEquals(ChatModel.CONTENT_TYPE_TEXT_RECEIVE, row.contenttype);
		// Neither an unknown notifyType nor text that is not JSON is parsed or stored; the count
		// of 1 below proves only the first letter was stored.
		assertNull(PushMessageProvider.parseMessage("{\"notifyType\":3,\"notifyBody\":\"x\",\"extra\":{}}"));
		assertNull(PushMessageProvider.parseMessage("not json"));
		assertEquals(1, count("tb_chat", null));
	}

	@Test
	public void requestCodesKeepOneRowPerAskerAndFollowFriendship() throws Exception {
		SmartWatchApplication.UserSession.Uid = ME;
		// A stored friend row makes the later request from FRIEND take the already-a-friend path.
		FirendModel friend = new FirendModel();
		friend.setId(FRIEND);
		friend.setName("张三");
		new Query().insert("tb_firend", friend);
		// a request, then the same again with a new name: one row, refreshed
		PushMessageProvider.parseMessage(request(ASKER, 4039, "李四"));
		PushMessageProvider.parseMessage(request(ASKER, 4039, "李老四"));
		assertEquals("4039 李老四", code(ASKER));
		// a request from someone already a friend counts as added
		PushMessageProvider.parseMessage(request(FRIEND, 4039, "张三"));
		// A 4039 request from an existing friend is stored as 4041.
		assertEquals("4041 张三", code(FRIEND));
		// acceptance of a stored request: code updated and the greeting stored
		PushMessageProvider.parseMessage(request(ASKER, 4040, "李老四"));
		assertEquals("4040 李老四", code(ASKER));
		String greeting = RuntimeEnvironment.getApplication().getString(R.string.friend_chat_firended);
		// Exactly one greeting, using the friend_chat_firended string, is stored as a letter from
		// ASKER to ME.
		assertEquals(1, count("tb_chat", "fromsubjid = ? and tosubjid = ? and content = ?", ASKER, ME, greeting));
		// acceptance without a stored request: stored, no greeting
		PushMessageProvider.parseMessage(request(OTHER, 4040, "王五"));
		assertEquals("4040 王五", code(OTHER));
		assertEquals(0, count("tb_chat", "fromsubjid = ?", OTHER));
		// removal: the friend and the friend's request go, the others stay
		PushMessageProvider.parseMessage(request(FRIEND, 2001, "张三"));
		assertEquals(0, count("tb_firend", "id = ?", FRIEND));
		assertEquals("0 rows", code(FRIEND));
		// Two rows remain: those of ASKER and OTHER.
		assertEquals(2, count("tb_frquest", null));
	}

	static List<Notification> shown() {
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// These are the notifications the shadow NotificationManager currently holds.
		return shadowOf(nm).getAllNotifications();
	}

	static String opens(Notification n) {
		// This is the intent the notification's PendingIntent would start; its class name is
		// marked when the isnotify extra is true.
		Intent intent = shadowOf(n.contentIntent).getSavedIntent();
		return intent.getComponent().getClassName() + (intent.getBooleanExtra("isnotify", false) ? " isnotify" : "");
	}

	static void receive(String message) throws Exception {
		// The receiver gets no third argument; pumping afterwards lets work posted by it run
		// before the checks.
		new BaiduPushMessageReceiver().onMessage(RuntimeEnvironment.getApplication(), message, null);
		pump(200);
	}

	@Test
	public void notificationsFollowWhetherTheAppRunsIsInFrontOrChats() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// not running: the letter opens the app from its start
		SmartWatchApplication.UserSession.Uid = ME;
		receive(chat(FRIEND, "一"));
		assertEquals("com.ralletix.qikuwatch.ui.SplashActivity", opens(shown().get(0)));
		// The letter notification is not ongoing, so it can be swiped away.
		assertEquals(0, shown().get(0).flags & Notification.FLAG_ONGOING_EVENT);
		receive(request(ASKER, 4039, "李四"));
		// While the app is not running, a request notifies as well, giving two notifications.
		assertEquals(2, shown().size());
		// Clearing here lets each later phase count from zero.
		PushMessageManager.getInstance().cancelAllNotification();

		// running, a screen in front: letters notify and open the letter list, requests do not notify
		Peer me = me("我"), zhang = peer("张三");
		befriend(zhang, me);
		// Starting a screen is what makes the app count as running in front.
		AppLauncher.startActivity(new Intent(app, LetterRecordsActivity.class));
		receive(chat(zhang.uid, "二"));
		assertEquals(LetterRecordsActivity.class.getName() + " isnotify", opens(shown().get(0)));
		PushMessageManager.getInstance().cancelAllNotification();
		receive(request(ASKER, 4039, "李四"));
		// In front, a request posts nothing and sets the new-friend flag instead.
		assertEquals(0, shown().size());
		assertTrue(Utils.hasNewFriend(app));
		// chatting: a letter only vibrates
		com.ralletix.qikuwatch.model.Chat chat = new com.ralletix.qikuwatch.model.Chat();
		chat.setUid(me.uid);
		chat.setToid(zhang.uid);
		// The open chat is with zhang, the sender of the next letter.
		AppLauncher.startActivity(new Intent(app, LetterChatActivity.class).putExtra("chat", chat));
		receive(chat(zhang.uid, "三"));
		assertEquals(0, shown().size());
		// in the background: a request notifies and opens the friend list; a removal sets no flag
		app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		pump(100);
		// Clearing the flag first shows that the removal does not set it.
		Utils.setHasNewFriend(app, false);
		receive(request(zhang.uid, 2001, "张三"));
		assertFalse(Utils.hasNewFriend(app));
		receive(request(OTHER, 4039, "王五"));
		// The request from OTHER posts the newest notification, which opens FriendActivity.
		assertEquals("com.ralletix.qikuwatch.ui.FriendActivity isnotify", opens(shown().get(shown().size() - 1)));
	}
}
