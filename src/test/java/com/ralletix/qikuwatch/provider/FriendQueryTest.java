/*
 * Exercises the provider layer on the app's tables. Query maps model fields to tb_firend,
 * tb_frquest and tb_chat through insert, query, querylist and queryCount. ContactsProvider is
 * checked on one contact with two mobile numbers, and SQLitePageQuery on paging letters backward.
 * The last test checks how FirendModel.getFriendList replaces the stored friends while rows
 * belonging to other users survive.
 */
package com.ralletix.qikuwatch.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralletix.qikuwatch.FriendTestBase;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.ContactsModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.push.FriendRequestMessage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The reflective Query on the real tables, the backward pages of letters and the friend cache. */
public class FriendQueryTest extends FriendTestBase {

	/**
	 * The text doubles as msgid and content so rows can be told apart; time becomes msgtime, which
	 * orders pages.
	 */
	static ChatModel letter(String text, long time) {
		ChatModel m = new ChatModel();
		m.msgid = text;
		m.content = text;
		m.msgtime = time;
		m.fromsubjid = "20000002";
		m.tosubjid = "20000001";
		return m;
	}

	@Test
	public void friendsRequestsAndLettersRoundTripThroughTheTables() throws Exception {
		// The signed-in uid is set first; the friend's toid comes back as this uid, although the
		// JSON names none.
		SmartWatchApplication.UserSession.Uid = "20000001";
		Query q = new Query();
		FirendModel f = new FirendModel(new JSONObject().put("name", "张三").put("phone", "8613800000000")
				.put("uid", 20000002).put("headimg", "h.jpg").put("remarkCompany", "公司").put("remarkEmail", "z@x.cn")
				.put("remarkPhone", "139").put("remarkMarkName", "老张").put("remarkPosition", "经理")
				.put("remarkWechat", "wx"));
		assertTrue(q.insert("tb_firend", f) > 0);
		// The uid from the JSON is stored in the id column. The mobile gains a leading +. The sort
		// letter L matches the remark name 老张 rather than 张三.
		FirendModel back = q.query(FirendModel.class, "tb_firend", "id = ?", new String[] { "20000002" });
		assertEquals("20000001 张三 +8613800000000 h.jpg", back.getToid() + " " + back.getName() + " " + back.getMobile()
				+ " " + back.getImg());
		assertTrue(back.equals(f));
		assertEquals("L", back.getSortLetters());
		// A missing row gives null, not an empty model.
		assertNull(q.query(FirendModel.class, "tb_firend", "id = ?", new String[] { "1" }));

		FriendRequestMessage r = new FriendRequestMessage();
		r.fromid = "20000003";
		r.toid = "20000001";
		r.code = 4039;
		r.sendtime = 1500000000000L;
		q.insert("tb_frquest", r);
		// The code and the millisecond sendtime come back unchanged.
		FriendRequestMessage rb = q.query(FriendRequestMessage.class, "tb_frquest", "fromid = ?", new String[] { "20000003" });
		assertEquals(4039, rb.code);
		assertEquals(1500000000000L, rb.sendtime);

		// With _id named in the third argument, the rows get _id 1 and 2 in insert order, as the
		// check below shows.
		q.insert("tb_chat", letter("a", 1), new String[] { "_id" });
		q.insert("tb_chat", letter("b", 2), new String[] { "_id" });
		List<ChatModel> chats = q.querylist(ChatModel.class, "tb_chat", "msgtime desc");
		assertEquals("2 b 1 a", chats.get(0)._id + " " + chats.get(0).content + " " + chats.get(1)._id + " "
				+ chats.get(1).content);
		assertEquals(2, q.queryCount("tb_chat", "fromsubjid = ?", new String[] { "20000002" }));
	}

	@Test
	public void contactWithTwoMobilesGivesOneEntryPerNumberUnderItsName() throws Exception {
		me("我");
		// The install helper adds one contact 王五 with two mobile entries.
		com.ralletix.qikuwatch.ui.FriendContacts.install().add("王五", "2:13800000001", "2:13800000002");
		List<String> shown = new ArrayList<String>();
		for (ContactsModel c : ContactsProvider.getContacts(RuntimeEnvironment.getApplication(), 0L)) {
			shown.add(c.getUsername() + " " + c.getMobile());
		}
		// Each number becomes its own entry under the same name, without the prefix given to add.
		assertEquals("[王五 13800000001, 王五 13800000002]", shown.toString());
	}

	@Test
	public void letterPagesGoBackwardFromTheNewest() throws Exception {
		Query q = new Query();
		for (int i = 1; i <= 25; i++) {
			q.insert("tb_chat", letter("m" + i, i), new String[] { "_id" });
		}
		// The page size is 10. Each call returns the next older block in ascending order and null
		// once nothing is left: 25 letters give 16..25, 6..15, then 1..5.
		SQLitePageQuery pages = new SQLitePageQuery(q, ChatModel.class, "tb_chat", 10, 0);
		List<String> seen = new ArrayList<String>();
		for (List<ChatModel> page; (page = pages.queryWithPage("tosubjid = ?", new String[] { "20000001" },
				"msgtime asc")) != null;) {
			seen.add(page.get(0).content + ".." + page.get(page.size() - 1).content);
		}
		assertEquals("[m16..m25, m6..m15, m1..m5]", seen.toString());
	}

	@Test
	public void friendCacheIsReplacedForTheSignedInUserOnly() throws Exception {
		final Peer me = me("我");
		final Peer zhang = peer("张三");
		befriend(zhang, me);
		Query q = new Query();
		// gone gets no toid and still counts as the signed-in user's friend; others belongs to
		// user 20000007.
		FirendModel gone = new FirendModel(), others = new FirendModel();
		gone.setId("20000009");
		others.setId("20000008");
		others.setToid("20000007");
		q.insert("tb_firend", gone);
		q.insert("tb_firend", others);
		assertTrue(FirendModel.isMyFirend("20000009"));
		FirendModel.getFriendList();
		// The cache is replaced away from this thread, so until polls for zhang's arrival.
		until("cache replaced", () -> FirendModel.isMyFirend(zhang.uid));
		assertFalse(FirendModel.isMyFirend("20000009"));
		// Only zhang is left for me, and the other user's row is untouched.
		assertEquals(1, q.queryCount("tb_firend", "toid = ?", new String[] { me.uid }));
		assertEquals(1, q.queryCount("tb_firend", "toid = ?", new String[] { "20000007" }));
	}
}
