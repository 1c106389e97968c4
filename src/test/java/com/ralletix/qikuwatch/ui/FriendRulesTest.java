/*
 * Drives the friend info page and the letter chat screen against a friendship the other side ends,
 * checking the local tables, the activity result and the dialogs. Both tests first make the friend
 * known locally through cachedFriend, which befriends, asks for the friend list and waits until
 * the row lands in tb_firend. Each then ends the friendship with a removeFriend call made as the
 * friend and checks what the screen refuses or reverts.
 */
package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.ralletix.qikuwatch.FriendTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.model.Chat;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.stubs.AppLauncher;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Rules of the friend page and the letters that the jobs rest on. */
public class FriendRulesTest extends FriendTestBase {

	/**
	 * Counts the rows of table that match where, with args bound to its placeholders in order.
	 */
	static int count(String table, String where, String... args) {
		return new Query().queryCount(table, where, args);
	}

	/**
	 * The friendship has to exist before getFriendList is asked; until then polls so the
	 * asynchronous fetch has written the row before it is read back.
	 */
	static FirendModel cachedFriend(Peer me, Peer friend) throws Exception {
		befriend(friend, me);
		FirendModel.getFriendList();
		until("friend cached", () -> count("tb_firend", "id = ?", friend.uid) == 1);
		return new Query().query(FirendModel.class, "tb_firend", "id = ?", new String[] { friend.uid });
	}

	/**
	 * FriendContacts.install runs before the launch, and the model is handed over under the
	 * "model" extra, the same key the result intent is read with below.
	 */
	static FirendInfoActivity page(FirendModel model) throws Exception {
		FriendContacts.install();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirendInfoActivity.class).putExtra("model", model);
		return (FirendInfoActivity) AppLauncher.startActivity(intent);
	}

	@Test
	public void friendPageAsksBeforeDroppingAPhoneEditAndRevertsWhenNoLongerAFriend() throws Exception {
		Peer me = me("我"), zhang = peer("张三");
		FirendModel model = cachedFriend(me, zhang);
		// only the phone edited: leaving asks, and saving hands the model back
		final FirendInfoActivity first = page(model);
		click(first.rightBtn);
		first.mMobileEdit.setText("13900002222");
		// Both halves of the back key go through dispatchKeyEvent; the page stays open because the
		// unsaved phone edit makes it ask first.
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(first.isFinishing());
		clickInDialog(first.getString(R.string.friend_info_dialog_save));
		until("saved and closed", () -> first.isFinishing());
		// The result carries the edited model, and the edit has also reached the local friend row.
		assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
		FirendModel saved = shadowOf(first).getResultIntent().getParcelableExtra("model");
		assertEquals("13900002222", saved.getContactphone());
		assertEquals(1, count("tb_firend", "id = ? and contactphone = ?", zhang.uid, "13900002222"));

		// no longer a friend: the save fails and the fields show the saved remarks again
		act(zhang, "friend/removeFriend", "friendId", me.uid);
		// The second page starts from the saved model, so what it reverts to is phone 13900002222
		// with an empty remark.
		final FirendInfoActivity second = page(saved);
		click(second.rightBtn);
		second.mRemarkEdit.setText("老张");
		second.mMobileEdit.setText("13900003333");
		click(second.mSaveBtn);
		// A refused save leaves edit mode, which hides the save button; the fields then show the
		// backup again and the model equals the backup.
		until("save refused", () -> !second.mSaveBtn.isShown());
		assertEquals("", second.mRemarkEdit.getText().toString());
		assertEquals("13900002222", second.mMobileEdit.getText().toString());
		assertTrue(second.firendModel.equals(second.firendModelBackup));
	}

	@Test
	public void letterToAFormerFriendIsRefusedAndTheTitleOffersToAddAgain() throws Exception {
		final Peer me = me("我"), zhang = peer("张三");
		cachedFriend(me, zhang);
		Chat chat = new Chat();
		chat.setUid(me.uid);
		chat.setToid(zhang.uid);
		chat.setToname("张三");
		final LetterChatActivity screen = (LetterChatActivity) AppLauncher.startActivity(
				new Intent(RuntimeEnvironment.getApplication(), LetterChatActivity.class).putExtra("chat", chat));
		// The friend ends the friendship after the chat screen is open, so sending still goes
		// ahead from the screen's side.
		act(zhang, "friend/removeFriend", "friendId", me.uid);
		screen.mContentEditText.setText("在吗");
		click(screen.findViewById(R.id.btn_chat_sendmsg));
		// The refused letter is stored with SEND_ERROR status, then taken off the list, and a
		// failure dialog is shown.
		until("refused", () -> count("tb_chat", "content = ? and status = ?", "在吗", "" + ChatModel.SEND_ERROR) == 1);
		until("letter taken off", () -> items(screen.mListView).isEmpty());
		assertNotNull(inDialogs(screen.getString(R.string.letter_chat_sendfailuer)));
		clickInDialog(screen.getString(R.string.dialog_confirm_ok));
		// the removal arrives; the title button now offers to add the user again
		deliver(me);
		// Once the removal is delivered, the friend row is gone from tb_firend.
		assertEquals(0, count("tb_firend", "id = ?", zhang.uid));
		click(screen.findViewById(3));
		clickInDialog(screen.getString(R.string.letter_chat_notfirend_add));
		// Asking to add again makes the friend receive a push from me; until waits for it.
		until("asked again", () -> pushFrom(zhang, me.uid, 2, 4039) != null);
	}
}
