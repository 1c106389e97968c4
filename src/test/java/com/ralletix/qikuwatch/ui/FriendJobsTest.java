/*
 * Drives the friend, contact, radar and letter screens through Robolectric, after building users
 * and server state with the FriendTestBase helpers (me, peer, befriend, act, poll, deliver). Each
 * test then checks both the views and the local tables through Query counts, and waits with until
 * for asynchronous work. Server failures come from swapping RequestWrapper's static request queue
 * with serving or answering, and online puts it back. Where input must arrive before loading ends,
 * a PausedExecutorService holds the AsyncTasks until runAll.
 */
package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Network;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.NoCache;
import com.ralletix.qikuwatch.FriendTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.model.Chat;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.Chats;
import com.ralletix.qikuwatch.model.ContactsModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.push.FriendRequestMessage;
import com.ralletix.qikuwatch.push.Utils;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.stubs.watch.W5Watch;
import com.ralletix.qikuwatch.widget.RadarChildView;
import com.ralletix.qikuwatch.widget.sorter.SideBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The friends and letters jobs, each from its own screen against the server replacement. */
public class FriendJobsTest extends FriendTestBase {

	/**
	 * A null extras argument gets a fresh intent, while setClass keeps any extras passed in. The
	 * 600 ms pump gives the screen's first load a chance to run before the caller inspects it.
	 */
	static Activity open(Class<? extends Activity> cls, Intent extras) throws Exception {
		Intent intent = extras == null ? new Intent() : extras;
		intent.setClass(RuntimeEnvironment.getApplication(), cls);
		Activity a = AppLauncher.startActivity(intent);
		pump(600);
		return a;
	}

	/**
	 * A null where counts every row of the table, as in count("tb_contact", null).
	 */
	static int count(String table, String where, String... args) {
		return new Query().queryCount(table, where, args);
	}

	@Test
	public void friendListComesFromServerThenCacheSortedSearchableWithRequestOnTop() throws Exception {
		final Peer me = me("我");
		Peer zhang = peer("张三"), li = peer("李四"), wang = peer("王五");
		// Two friends and one pending request from wang. The remark on li goes through the server,
		// and poll fetches it for me before the screen opens.
		befriend(zhang, me);
		befriend(li, me);
		act(me, "friend/setInfo", "friendId", li.uid, "markName", "老李");
		poll(me);
		act(wang, "friend/addFriend", "addUserId", me.uid);
		deliver(me);

		final FriendActivity screen = (FriendActivity) open(FriendActivity.class, null);
		// Only the two friends form the list, because the pending request from wang is not one of
		// them.
		until("friends shown", () -> items(screen.mListView).size() == 2);
		// pinyin order (L before Z), remark shown in place of the name
		assertEquals(ids(li, zhang), idsOf(screen.mListView));
		// The cache rows are keyed by toid = me.uid, one per friend.
		until("friends cached", () -> count("tb_firend", "toid = ?", me.uid) == 2);
		assertEquals("老李", text(row(screen.mListView, 0), R.id.tv_content_item_name));
		// the new request sits on top with its badge
		assertEquals(View.VISIBLE, screen.newFriendIcon.getVisibility());
		// side index: touching Z selects 张三's row
		touchLetter(screen.sideBar, "Z");
		// ListView positions include header rows, so the second data item sits at 1 plus the
		// header count. With one header, that is position 2.
		assertEquals(1 + screen.mListView.getHeaderViewsCount(), screen.mListView.getSelectedItemPosition());
		// search by pinyin prefix, by remark, by name
		screen.mSearchEditText.setText("zh");
		assertEquals(ids(zhang), idsOf(screen.mListView));
		screen.mSearchEditText.setText("老");
		assertEquals(ids(li), idsOf(screen.mListView));
		screen.mSearchEditText.setText("张");
		assertEquals(ids(zhang), idsOf(screen.mListView));
		// a remark saved on a friend opened from the search stays when the search is cleared
		screen.mListView.performItemClick(row(screen.mListView, 0), 1, 0);
		// A start for result is recorded in both queues. Popping the plain queue too keeps the
		// later check on the new-friend start from seeing this intent first.
		Intent info = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).getNextStartedActivity();
		// the page hands back its own copy, as a parcel does
		FirendModel edited = (FirendModel) ((FirendModel) info.getParcelableExtra("model")).clone();
		edited.setRemarkname("老张");
		shadowOf(screen).receiveResult(info, Activity.RESULT_OK, new Intent().putExtra("model", edited));
		screen.mSearchEditText.setText("");
		assertEquals(2, items(screen.mListView).size());
		// Finding zhang by the new remark after the search is cleared shows that the edit reached
		// the full list, not just the filtered rows.
		screen.mSearchEditText.setText("老张");
		assertEquals(ids(zhang), idsOf(screen.mListView));
		screen.mSearchEditText.setText("");
		// the new-friend row opens the requests (J24)
		click(screen.mNewFriendLayout);
		assertEquals(NewFirendActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

		// next visit: the cache is shown even though the server list changed
		act(zhang, "friend/removeFriend", "friendId", me.uid);
		final FriendActivity again = (FriendActivity) open(FriendActivity.class, null);
		until("cache shown", () -> again.mListView != null && items(again.mListView).size() == 2);
	}

	static List<String> ids(Peer... peers) {
		List<String> out = new ArrayList<String>();
		for (Peer p : peers) {
			out.add(p.uid);
		}
		return out;
	}

	/**
	 * Ids come out in list order, so comparing with ids(...) checks sorting as well as membership.
	 */
	static List<String> idsOf(ListView list) {
		List<String> out = new ArrayList<String>();
		for (FirendModel f : FriendTestBase.<FirendModel>items(list)) {
			out.add(f.getId());
		}
		return out;
	}

	static void touchLetter(View bar, String letter) {
		// If the letter is not in SideBar.LETTERS, indexOf gives -1 and y lands above the bar.
		int index = Arrays.asList(SideBar.LETTERS).indexOf(letter);
		// The bar is split into 27 equal bands, and y hits the middle of the chosen one. For
		// example, index 0 on a 540 px bar gives 0.5 * 540 / 27 = 10.
		float y = (index + 0.5f) * bar.getHeight() / 27f;
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, y, 0));
	}

	@Test
	public void acceptingRequestStoresAndGreetsFriend() throws Exception {
		Peer me = me("我");
		final Peer zhang = peer("张三");
		act(zhang, "friend/addFriend", "addUserId", me.uid);
		deliver(me);
		// Delivering the request sets the new-friend flag. Opening the requests screen must clear
		// it, as checked once the row shows.
		assertTrue(Utils.hasNewFriend(RuntimeEnvironment.getApplication()));

		final NewFirendActivity screen = (NewFirendActivity) open(NewFirendActivity.class, null);
		until("request shown", () -> row(screen.mListView, 0) != null);
		assertFalse(Utils.hasNewFriend(RuntimeEnvironment.getApplication()));
		View accept = row(screen.mListView, 0).findViewById(R.id.tv_content_item_add);
		assertEquals(View.VISIBLE, accept.getVisibility());
		click(accept);
		until("friend stored", () -> count("tb_firend", "id = ?", zhang.uid) == 1);

		assertEquals(View.VISIBLE, row(screen.mListView, 0).findViewById(R.id.tv_content_item_status).getVisibility());
		// After the accept, the stored request row must carry code 4040.
		assertEquals(4040, new Query().<FriendRequestMessage>querylist(FriendRequestMessage.class, "tb_frquest").get(0).code);
		// The friend's mobile is stored with the +86 prefix added to the server's number.
		assertEquals(1, count("tb_firend", "id = ? and toid = ? and mobile = ?", zhang.uid, me.uid, "+86" + zhang.mobile));
		// The acceptance also leaves one chat row from the new friend to me.
		assertEquals(1, count("tb_chat", "fromsubjid = ? and tosubjid = ?", zhang.uid, me.uid));
		assertEquals(zhang.uid, act(me, "friend/friendList").getJSONArray("data").getJSONObject(0).get("uid").toString());
		// Back must finish with RESULT_OK, so the screen that opened the requests knows something
		// changed.
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void contactsAreImportedMatchedAddedOrInvitedBySms() throws Exception {
		// The provider must be installed before the screen opens, so the import reads these rows.
		FriendContacts phone = FriendContacts.install();
		final Peer me = me("我");
		Peer chen = peer("陈七"), zhang = peer("张三");
		String stranger = mobile();
		befriend(chen, me);
		// chen is cached as a friend first, so the import can tell a friend from a user who is
		// only on the phone.
		FirendModel.getFriendList();
		until("friend cached", () -> count("tb_firend", "toid = ?", me.uid) == 1);
		// Six phone entries: three mobiles, one with no number, one type 1 landline and my own
		// mobile. Only the first three are imported, as counted below.
		phone.add("张三", "2:" + zhang.mobile);
		phone.add("赵六", "2:" + stranger);
		phone.add("陈七", "2:" + chen.mobile);
		phone.add("空号");
		phone.add("家里", "1:02088888888");
		phone.add("我自己", "2:" + me.mobile);

		final AddFirendFCActivity screen = (AddFirendFCActivity) open(AddFirendFCActivity.class, null);
		until("contacts shown", () -> row(screen.mListView, 2) != null);
		assertEquals(3, count("tb_contact", null));
		List<String> shown = new ArrayList<String>();
		for (ContactsModel c : FriendTestBase.<ContactsModel>items(screen.mListView)) {
			shown.add(c.getUsername());
		}
		// The order is pinyin: chen first, then zhang before zhao because "zhang" sorts before
		// "zhao".
		assertEquals(Arrays.asList("陈七", "张三", "赵六"), shown);
		// Row 0 is the existing friend, so it shows its status instead of the add button.
		assertEquals(View.VISIBLE, row(screen.mListView, 0).findViewById(R.id.tv_content_item_status).getVisibility());
		touchLetter(screen.sideBar, "Z");
		assertEquals(1 + screen.mListView.getHeaderViewsCount(), screen.mListView.getSelectedItemPosition());

		// a user: looked up by number, then asked
		click(row(screen.mListView, 1).findViewById(R.id.tv_content_item_add));
		// Adding zhang first looks up his number and then sends the request. The success toast
		// appears only once that request has gone.
		until("request sent", () -> screen.getString(R.string.friend_addfirends_send_succ).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(pushFrom(zhang, me.uid, 2, 4039));
		until("row waits", () -> row(screen.mListView, 1).findViewById(R.id.tv_content_item_status).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, row(screen.mListView, 1).findViewById(R.id.tv_content_item_add).getVisibility());
		assertEquals(1, count("tb_contact", "uid = ? and mobile = ?", zhang.uid, zhang.mobile));
		// not a user: the SMS composer opens with the invitation
		click(row(screen.mListView, 2).findViewById(R.id.tv_content_item_add));
		until("sms composer", () -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent sms = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:" + stranger, sms.getDataString());
		assertEquals(screen.getString(R.string.common_share_link), sms.getStringExtra("sms_body"));
		// the number check answers another code: the screen is not left blocked
		RequestQueue busy = answering("{\"_status\":{\"_code\":500,\"_message\":\"服务器繁忙\"}}");
		click(row(screen.mListView, 2).findViewById(R.id.tv_content_item_add));
		String sending = screen.getString(R.string.friend_addfirends_sending);
		until("dialog closed", () -> inDialogs(sending) == null);
		online(busy);
		// search by pinyin and by number
		screen.mSearchEditText.setText("zh");
		assertEquals(2, items(screen.mListView).size());
		// Searching by the full mobile number matches only zhang.
		screen.mSearchEditText.setText(zhang.mobile);
		assertEquals(1, items(screen.mListView).size());

		// next visit: only contacts added since are imported
		phone.add("孙八", "2:" + mobile());
		// Pausing the AsyncTasks lets both import queries be queued before either runs. runAll
		// then finishes them before the screen reads the cache.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		final AddFirendFCActivity again = (AddFirendFCActivity) AppLauncher.startActivity(new Intent(screen, AddFirendFCActivity.class));
		// both queries end before the screen takes the cached list
		background.runAll();
		// The default executor is restored, so the tasks started later run as usual.
		ShadowPausedAsyncTask.overrideExecutor(null);
		until("new contact imported", () -> items(again.mListView).size() == 4);
		// The three contacts imported before stay, and only the new one is added, giving 4 rows
		// and not 7.
		assertEquals(4, count("tb_contact", null));
	}

	@Test
	public void radarShowsNearbyUsersAndAddsOneOrAll() throws Exception {
		bluetoothOn();
		Peer me = me("我");
		final Peer zhang = peer("张三"), li = peer("李四");
		final AddFirendFGActivity screen = (AddFirendFGActivity) open(AddFirendFGActivity.class, null);
		// Four advertisements: zhang's uid twice under different addresses, my own uid, and li.
		// Exactly two children are expected, so my own entry and zhang's duplicate must not add
		// children.
		W5Watch.advertise("C0:00:00:00:11:01", zhang.uid, "W5用户");
		W5Watch.advertise("C0:00:00:00:11:02", me.uid, "我");
		W5Watch.advertise("C0:00:00:00:11:03", zhang.uid, "W5用户");
		W5Watch.advertise("C0:00:00:00:11:04", li.uid, "李四");
		// one child per other user, renamed from the user's profile
		until("profiles shown", () -> find(screen.radarView, "张三") != null && find(screen.radarView, "李四") != null);
		assertEquals(2, radarChildren(screen).size());
		// the sweep stops and starts again, as across a pause
		screen.radarView.stop();
		screen.radarView.start();
		assertTrue(screen.radarView.isstart);

		clickRadarChild(screen, "张三");
		// An asked user's child leaves the radar, so only li remains.
		until("zhang asked", () -> radarChildren(screen).size() == 1);
		until("request reached zhang", () -> pushFrom(zhang, me.uid, 2, 4039) != null);
		// The add-all button asks for confirmation first, and only after OK does li receive the
		// request.
		click(screen.findViewById(R.id.btn_addfriend_fg_all));
		clickInDialog(screen.getString(R.string.dialog_confirm_ok));
		until("request reached li", () -> pushFrom(li, me.uid, 2, 4039) != null);

		// the intro page
		click(screen.mTipText);
		Activity intro = AppLauncher.startActivity(shadowOf(screen).getNextStartedActivity());
		assertTrue(intro instanceof AddFirendFGIntroduceDialog);
		click(intro.findViewById(R.id.iv_finished));
		assertTrue(intro.isFinishing());
		// the watch ends the group search: the screen closes
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.ralletix.qikuwatch.action.closer")
				.setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("com.ralletix.qikuwatch.action.EXTRA_DATA", new byte[] { 1, 0 }));
		until("screen closed", () -> screen.isFinishing());
	}

	static List<RadarChildView> radarChildren(AddFirendFGActivity screen) {
		List<RadarChildView> out = new ArrayList<RadarChildView>();
		for (int i = 0; i < screen.radarView.getChildCount(); i++) {
			// The radar view can hold children of other types, so only RadarChildView instances
			// count.
			if (screen.radarView.getChildAt(i) instanceof RadarChildView) {
				out.add((RadarChildView) screen.radarView.getChildAt(i));
			}
		}
		return out;
	}

	static void clickRadarChild(AddFirendFGActivity screen, String name) {
		// Every child whose views show the name is clicked. If none match, nothing happens and the
		// caller's until fails.
		for (RadarChildView child : radarChildren(screen)) {
			if (find(child, name) != null) {
				click(child);
			}
		}
	}

	/** A stored letter between two users: received (from the peer) or sent. */
	static void letter(String from, String to, String text, long time, boolean received, boolean read) {
		// The sender's display name defaults to zhang's.
		letter(from, to, text, time, received, read, "张三");
	}

	static void letter(String from, String to, String text, long time, boolean received, boolean read, String name) {
		ChatModel m = new ChatModel();
		// Chats.nextID supplies the message id, and contenttype marks the direction as text
		// received or text sent.
		m.msgid = Chats.nextID();
		m.fromsubjid = from;
		m.tosubjid = to;
		m.content = text;
		m.msgtime = time;
		m.contenttype = received ? ChatModel.CONTENT_TYPE_TEXT_RECEIVE : ChatModel.CONTENT_TYPE_TEXT_SEND;
		m.readstatus = read ? 1 : 0;
		m.username = name;
		new Query().insert("tb_chat", m, new String[] { "_id" });
	}

	@Test
	public void friendPageSavesRemarksAddsToContactsWritesAndDeletes() throws Exception {
		// Needed because the page's add-to-contacts writes through the contacts provider.
		FriendContacts.install();
		final Peer me = me("我");
		final Peer zhang = peer("张三");
		befriend(zhang, me);
		// One stored letter, so deleting the friend has a chat row to remove, as checked by the
		// zero count later.
		letter(zhang.uid, me.uid, "早", 1000, true, true);
		final FriendActivity friends = (FriendActivity) open(FriendActivity.class, null);
		until("friend shown", () -> friends.mListView != null && row(friends.mListView, 0) != null);
		friends.mSearchEditText.setText("张");
		friends.mListView.performItemClick(row(friends.mListView, 0), 1, 0);
		// This intent both starts the page here and receives the page's result later. The
		// following pop clears the same start from the plain queue.
		Intent open = shadowOf(friends).getNextStartedActivityForResult().intent;
		shadowOf(friends).getNextStartedActivity();
		final FirendInfoActivity page = (FirendInfoActivity) AppLauncher.startActivity(open);

		// edit and save the remarks
		click(page.rightBtn);
		page.mRemarkEdit.setText("老张");
		page.mMobileEdit.setText("13900001111");
		click(page.mSaveBtn);
		until("remarks stored", () -> count("tb_firend", "id = ? and remarkname = ? and contactphone = ?", zhang.uid, "老张",
				"13900001111") == 1);
		// The server list must carry the saved remark name and phone as well as the local row.
		JSONObject item = act(me, "friend/friendList").getJSONArray("data").getJSONObject(0);
		assertEquals("老张", item.getString("remarkMarkName"));
		assertEquals("13900001111", item.getString("remarkPhone"));
		// add to the phone's contacts
		click(page.mAddToContactsBtn);
		// The button is disabled after one press. The Phone.CONTENT_URI query goes through the
		// provider's phones path, and must find the prefixed number in exactly one row.
		assertFalse(page.mAddToContactsBtn.isEnabled());
		Cursor c = page.getContentResolver().query(Phone.CONTENT_URI, null, "data1 = ?", new String[] { "+86" + zhang.mobile },
				null);
		assertEquals(1, c.getCount()); // its phone row (no e-mail here), once
		c.close();
		// write a letter
		click(page.mSendLetterBtn);
		Intent write = shadowOf(page).getNextStartedActivity();
		Chat chat = (Chat) write.getSerializableExtra("chat");
		assertEquals(LetterChatActivity.class.getName(), write.getComponent().getClassName());
		assertEquals(zhang.uid, chat.getToid());
		// The letter screen gets the remark as the friend's name, not the nick.
		assertEquals("老张", chat.getToname());
		// delete the friend: gone here, on the server and from the list
		click(page.rightBtn);
		click(page.rightBtn);
		// The delete is confirmed through the dialog's button text.
		clickInDialog(page.getString(R.string.friend_info_delete));
		until("page closed", () -> page.isFinishing());
		assertEquals(0, count("tb_firend", "id = ?", zhang.uid));
		assertEquals(0, count("tb_chat", null));
		// Deleting the friend pushes a message with type 2 and code 2001 to zhang.
		assertNotNull(pushFrom(zhang, me.uid, 2, 2001));
		assertEquals(0, act(me, "friend/friendList").getJSONArray("data").length());
		// The page was started separately through AppLauncher, so its result is handed to the list
		// screen by hand.
		shadowOf(friends).receiveResult(open, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
		assertEquals(0, items(friends.mListView).size());
		friends.mSearchEditText.setText("");
		// The list stays empty after the search is cleared, so the friend was removed from the
		// full list too.
		assertEquals(0, items(friends.mListView).size());
	}

	static Chat chatWith(Peer me, Peer friend) {
		Chat chat = new Chat();
		chat.setUid(me.uid);
		chat.setToid(friend.uid);
		// The friend's nick is used as the chat's display name.
		chat.setToname(friend.nick);
		return chat;
	}

	/** Scrolls a list so the data item shows, and gives its row. */
	static View shown(ListView list, int index) throws Exception {
		// setSelection counts header rows, so data item n is selected at n plus the header count.
		list.setSelection(index + list.getHeaderViewsCount());
		// The pump lets layout run, so the row exists before row reads it.
		pump(100);
		return row(list, index);
	}

	static void pullDown(ListView list) throws Exception {
		list.setSelection(0);
		pump(100);
		// Each step is 20 dp in pixels. At density 1.0 the moves reach y = 30, 50 … 210, and the
		// up lands 200 px below the down.
		float step = 20 * list.getResources().getDisplayMetrics().density;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, 10, 10 + i * step, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, 10, 10 + 10 * step, 0));
	}

	static void longPressMenu(View row, int item) {
		row.findViewById(R.id.txt_chatactivity_item_msg_text_chatcontent).performLongClick();
		// The long press opens a popup window. Its item is found and clicked through the latest
		// popup window that Robolectric recorded.
		click(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item));
	}

	static List<ChatModel> letters(LetterChatActivity screen) {
		return items(screen.mListView);
	}

	@Test
	public void lettersSendFailResendDeleteCopyPageAndArrive() throws Exception {
		final Peer me = me("我");
		final Peer zhang = peer("张三"), li = peer("李四");
		befriend(zhang, me);
		befriend(li, me);
		// The new avatar is set on the server before the friend list is fetched and cached, so
		// opening the chat can spread it to the letters.
		act(zhang, "user/update", "headimg", "http://img.example/zhang.jpg");
		FirendModel.getFriendList();
		until("friend cached", () -> count("tb_firend", "id = ?", zhang.uid) == 1);
		// Twelve received, read letters at 1000 … 12000 ms, numbered 1 to 12 in time order.
		for (int i = 1; i <= 12; i++) {
			letter(zhang.uid, me.uid, "旧" + i, i * 1000L, true, true);
		}
		final LetterChatActivity screen = (LetterChatActivity) open(LetterChatActivity.class,
				new Intent().putExtra("chat", chatWith(me, zhang)));
		until("latest page", () -> letters(screen).size() == 10);
		// The first page holds the 10 newest of the 12 letters, which are numbers 3 to 12, so
		// letter 3 comes first.
		assertEquals("旧3", letters(screen).get(0).content);
		// the friend's profile is refreshed
		until("logo refreshed", () -> count("tb_chat", "userlogo = ?", "http://img.example/zhang.jpg") == 12);
		assertEquals(1, count("tb_firend", "id = ? and img = ?", zhang.uid, "http://img.example/zhang.jpg"));
		// older letters on pull-down
		pullDown(screen.mListView);
		until("older page", () -> letters(screen).size() == 12);
		// The pull-down loads the remaining two, so letter 1 now comes first.
		assertEquals("旧1", letters(screen).get(0).content);

		// send: the sent mark
		screen.mContentEditText.setText("你好");
		click(screen.findViewById(R.id.btn_chat_sendmsg));
		// The new letter sits at index 12, after the 12 old ones.
		until("sent mark", () -> letters(screen).get(12).status == ChatModel.SEND_SUCCESS);
		assertEquals(1, count("tb_chat", "content = ? and status = 1", "你好"));
		assertEquals("你好", pushFrom(zhang, me.uid, 1, 0).getJSONObject("extra").getString("content"));
		// no network: the failed mark, then resend from the letter's menu
		RequestQueue offline = serving(request -> {
			throw new NoConnectionError();
		});
		screen.mContentEditText.setText("在吗");
		click(screen.findViewById(R.id.btn_chat_sendmsg));
		until("failed mark", () -> letters(screen).get(13).status == ChatModel.SEND_ERROR);
		assertEquals(1, count("tb_chat", "content = ? and status = -1", "在吗"));
		// The normal queue is restored before the resend, so the resend goes through.
		online(offline);
		longPressMenu(shown(screen.mListView, 13), R.id.tv_letterchat_pop_resend);
		until("resent", () -> count("tb_chat", "content = ? and status = 1", "在吗") == 1);
		until("resent mark", () -> letters(screen).get(13).status == ChatModel.SEND_SUCCESS);
		// copy an old letter, delete the one just sent
		longPressMenu(shown(screen.mListView, 0), R.id.tv_letterchat_pop_copy);
		assertEquals("旧1", ((ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
		// Deleting index 12, the first sent letter, leaves 13 letters. It also removes the
		// letter's row from tb_chat.
		longPressMenu(shown(screen.mListView, 12), R.id.tv_letterchat_pop_delete);
		assertEquals(13, letters(screen).size());
		assertEquals(0, count("tb_chat", "content = ?", "你好"));

		// the friend's letter arrives while the chat is open: shown and read
		act(zhang, "chat/sendMessage", "friendId", me.uid, "messageContent", "来了", "messageType", "1");
		deliver(me);
		// A letter pushed for the open chat is appended at the end and stored as read.
		until("arrived", () -> "来了".equals(letters(screen).get(letters(screen).size() - 1).content));
		until("read", () -> count("tb_chat", "content = ? and readstatus = 1", "来了") == 1);
		// another friend's letter stays out of this chat, unread
		act(li, "chat/sendMessage", "friendId", me.uid, "messageContent", "我是李四", "messageType", "1");
		deliver(me);
		// The pump gives li's letter time to reach the screen, so the unchanged last letter shows
		// it stayed out.
		pump(300);
		assertEquals("来了", letters(screen).get(letters(screen).size() - 1).content);
		assertEquals(1, count("tb_chat", "content = ? and readstatus = 0", "我是李四"));
	}

	@Test
	public void letterListShowsRowPerFriendSearchesSwipesOpensAndFollowsPushes() throws Exception {
		final Peer me = me("我");
		final Peer zhang = peer("张三"), li = peer("李四");
		befriend(zhang, me);
		befriend(li, me);
		letter(zhang.uid, me.uid, "z1", 1000, true, false);
		letter(zhang.uid, me.uid, "z2", 2000, true, false);
		// The letter to li is sent and already read, and carries li's name so his row can show it.
		letter(me.uid, li.uid, "l1", 3000, false, true, "李四");
		final LetterRecordsActivity screen = (LetterRecordsActivity) open(LetterRecordsActivity.class, null);
		until("rows", () -> row(screen.mXListView, 1) != null);
		View zhangRow = row(screen.mXListView, 1);
		assertEquals("张三", text(zhangRow, R.id.tv_speedletter_item_name));
		// zhang's row counts his two unread letters. li's row comes first, because its letter, at
		// 3000, is newer than zhang's, at 2000.
		assertEquals("2", text(zhangRow, R.id.tv_speedletter_item_count));
		assertEquals("l1", text(row(screen.mXListView, 0), R.id.tv_speedletter_item_extra));
		// search by name
		screen.mSearchContent.setText("zh");
		assertEquals(1, items(screen.mXListView).size());
		screen.mSearchContent.setText("");
		pump(100);
		// swipe a row found by a search and delete the conversation; it stays gone after the search
		screen.mSearchContent.setText("li");
		pump(100);
		swipeLeft(screen.mXListView, row(screen.mXListView, 0));
		click(find(row(screen.mXListView, 0), screen.getString(R.string.localservice_wclock_delete)));
		assertEquals(0, items(screen.mXListView).size());
		screen.mSearchContent.setText("");
		assertEquals(1, items(screen.mXListView).size());
		assertEquals(0, count("tb_chat", "tosubjid = ?", li.uid));
		// a letter arrives: the row follows
		act(zhang, "chat/sendMessage", "friendId", me.uid, "messageContent", "z3", "messageType", "1");
		deliver(me);
		until("row updated", () -> "z3".equals(text(row(screen.mXListView, 0), R.id.tv_speedletter_item_extra)));
		// The new letter moves zhang's row to the top and raises the unread count from 2 to 3.
		assertEquals("3", text(row(screen.mXListView, 0), R.id.tv_speedletter_item_count));
		// open: the chat starts and the letters are read
		screen.mXListView.performItemClick(row(screen.mXListView, 0), 1, 0);
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(zhang.uid, ((Chat) chat.getSerializableExtra("chat")).getToid());
		// Opening the row marks all letters read, not only the ones shown.
		assertEquals(0, count("tb_chat", "readstatus = 0"));
	}

	@Test
	public void listsTakeInputBeforeTheyLoadAndShowAFailedLoad() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		final Peer me = me("我");
		Peer zhang = peer("张三");
		act(zhang, "friend/addFriend", "addUserId", me.uid);
		deliver(me);
		letter(zhang.uid, me.uid, "z1", 1000, true, false);
		// Until runAll, no AsyncTask runs, so both screens are still unloaded while they take
		// input.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		// the request row brings the search and the index before any friend list is loaded
		final FriendActivity friends = (FriendActivity) AppLauncher.startActivity(new Intent(app, FriendActivity.class));
		// Typing and touching the index before the first load must not fail, since the request row
		// brings these views.
		friends.mSearchEditText.setText("z");
		touchLetter(friends.sideBar, "Z");
		// a letter pushed before the letter list's first query has ended
		final LetterRecordsActivity letters = (LetterRecordsActivity) AppLauncher.startActivity(
				new Intent(app, LetterRecordsActivity.class));
		// Passes a stored letter as if pushed while the letter list's first query is still queued.
		letters.onMessageReceive(new Query().query(ChatModel.class, "tb_chat", "content = ?", new String[] { "z1" }));
		// the server answers the friend list with an error code: the load error shows
		RequestQueue busy = answering("{\"_status\":{\"_code\":500,\"_message\":\"服务器繁忙\"}}");
		// The friend-list load runs while every request gets the error body, so the screen's
		// load-failure text must show.
		background.runAll();
		ShadowPausedAsyncTask.overrideExecutor(null);
		final View error = find(friends.progressLayout, "加载失败");
		until("load error shown", () -> error.getVisibility() == View.VISIBLE);
		online(busy);
		// The pushed letter and the loaded one belong to the same friend, so they form one row.
		until("letter row", () -> items(letters.mXListView).size() == 1);

		// a letter from another user on the push thread: the shown list changes on the UI thread
		ChatModel other = new ChatModel();
		other.fromsubjid = "20000009";
		other.tosubjid = me.uid;
		other.content = "w1";
		other.username = "王五";
		// Delivers the letter from a thread that is not the UI thread, as the push client would.
		Thread push = new Thread(() -> letters.onMessageReceive(other));
		push.start();
		push.join();
		// Just after join, the source list still holds one row, because the change is only posted
		// to the UI thread. The second row appears only when that post runs.
		assertEquals(1, letters.sourceList.size());
		until("new row", () -> items(letters.mXListView).size() == 2);
	}

	/** A request queue whose server answers every request with this body. */
	static RequestQueue answering(String body) throws Exception {
		// The body is encoded as UTF-8 because it contains Chinese text.
		byte[] data = body.getBytes("UTF-8");
		// The HTTP status is always 200, so any failure lies only in the body's own _status code.
		return serving(request -> new NetworkResponse(200, data, new HashMap<String, String>(), false));
	}

	/** The app's requests go through this network until online(queue). */
	static RequestQueue serving(Network network) throws Exception {
		// NoCache means no answer is served from a cache, so every request reaches this network.
		RequestQueue queue = new RequestQueue(new NoCache(), network);
		queue.start();
		// setStatic puts this queue in RequestWrapper's static field, so later app requests use
		// it.
		setStatic(RequestWrapper.class, "mRequestQueue", queue);
		return queue;
	}

	static void online(RequestQueue queue) throws Exception {
		// The queue's threads are stopped before the field is cleared, so none are left running.
		queue.stop();
		setStatic(RequestWrapper.class, "mRequestQueue", null);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void swipeLeft(ListView list, View row) throws Exception {
		// The swipe starts 10 px inside the right edge, at the row's middle height. Ten moves of
		// 40 px each lead to an up 400 px further left: on a 480 px list, from 470 to 70.
		float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x - i * 40, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(0, 120, MotionEvent.ACTION_UP, x - 400, y, 0));
		pump(500);
	}

	@Test
	public void pushesReachDatabaseScreenNotificationOrWatch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		W5Watch watch = new W5Watch("C0:FF:EE:00:20:01");
		bluetoothOn();
		// ActivityManager is made to report BluetoothLeService as running.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, BluetoothLeService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		final Peer me = peer("我");
		act(me, "watch/bindWatch", "watchId", "C0:FF:EE:00:20:01");
		signIn(me.mobile, PW);
		me.token = SmartWatchApplication.UserSession.User_Token;
		final Peer zhang = peer("张三"), li = peer("李四"), wang = peer("王五");
		befriend(zhang, me);
		FirendModel.getFriendList();
		until("friend cached", () -> count("tb_firend", "id = ?", zhang.uid) == 1);
		// My request to wang is left pending, so wang's acceptance further on has a request to
		// answer.
		act(me, "friend/addFriend", "addUserId", wang.uid);
		poll(me);
		// HomeActivity is kept alive for the whole test and torn down in the finally block, even
		// if a check fails.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class,
				new Intent(app, HomeActivity.class)).setup();
		try {
			watch.advertise();
			until("watch connected", () -> BluetoothLeServiceManager.getInstance().isConnected());
			// bound: the channel goes to the server, so a letter comes through the push client
			act(zhang, "chat/sendMessage", "friendId", me.uid, "messageContent", "在吗", "messageType", "1");
			// While the app is in the foreground, the letter is stored unread, and the
			// notification opens LetterRecordsActivity with isnotify set.
			until("letter stored", () -> count("tb_chat", "content = ? and readstatus = 0", "在吗") == 1);
			NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			Intent opens = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
			assertEquals(LetterRecordsActivity.class.getName(), opens.getComponent().getClassName());
			assertTrue(opens.getBooleanExtra("isnotify", false));
			// a request: stored and flagged
			act(li, "friend/addFriend", "addUserId", me.uid);
			until("request stored", () -> count("tb_frquest", "fromid = ? and code = ?", li.uid, "4039") == 1);
			assertTrue(Utils.hasNewFriend(app));
			// an acceptance: the new friend is fetched and stored
			act(wang, "friend/handleRequest", "requestUserId", me.uid, "handle", "1");
			// The acceptance from wang makes the app fetch and store him as my friend.
			until("friend stored", () -> count("tb_firend", "id = ? and toid = ?", wang.uid, me.uid) == 1);
			// a removal: the friend is dropped
			act(zhang, "friend/removeFriend", "friendId", me.uid);
			until("friend dropped", () -> count("tb_firend", "id = ?", zhang.uid) == 0);
			// in the background with the watch connected: the letter goes to the watch, read
			app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
			pump(100);
			act(wang, "chat/sendMessage", "friendId", me.uid, "messageContent", "到家了", "messageType", "1");
			until("letter read", () -> count("tb_chat", "content = ? and readstatus = 1", "到家了") == 1);
			// The watch frames are checked for the letter's GB2312 bytes.
			final byte[] text = "到家了".getBytes("GB2312");
			until("letter on the watch", () -> {
				// Iterates a copy of the watch's frames, so frames added while it runs do not
				// disturb the loop.
				for (byte[] f : new ArrayList<byte[]>(watch.frames)) {
					// Reading both byte arrays as ISO-8859-1 maps each byte to one char, so
					// contains works as a byte search. The frame's fifth byte must also be 0xB7.
					if ((f[4] & 0xFF) == 0xB7 && new String(f, "ISO-8859-1").contains(new String(text, "ISO-8859-1"))) {
						return true;
					}
				}
				return false;
			});
		} finally {
			// Pause, stop and destroy run in lifecycle order, so the home screen does not outlive
			// the test.
			home.pause().stop().destroy();
		}
	}
}
