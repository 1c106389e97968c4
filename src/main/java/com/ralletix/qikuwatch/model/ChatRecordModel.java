package com.ralletix.qikuwatch.model;

/**
 * One row of the conversation list: the peer and the last message exchanged with them.
 */
public class ChatRecordModel extends SortModel {
	String uid;// 自己的id
	String touid;// 对方的id
	String tousername;// 对方的名字
	String userlogo;// 对方的头像
	String content;
	long sendtime;
	int unreadcount;

	/**
	 * A received message (contenttype 1) came from the peer, so the peer is fromsubjid; otherwise
	 * it is tosubjid.
	 */
	public ChatRecordModel(ChatModel chat) {
		boolean received = chat.contenttype == ChatModel.CONTENT_TYPE_TEXT_RECEIVE;
		this.touid = received ? chat.fromsubjid : chat.tosubjid;
		this.uid = received ? chat.tosubjid : chat.fromsubjid;
		this.tousername = chat.username;
		this.userlogo = chat.userlogo;
		this.content = chat.content;
		this.sendtime = chat.msgtime;
	}

	@Override
	public String getSortLetters() {
		if (sortLetters == null) {
			sortLetters = getLetter(tousername == null ? "" : tousername);
		}
		return sortLetters;
	}

	public String getUid() {
		return uid;
	}

	public String getTouid() {
		return touid;
	}

	public String getTousername() {
		return tousername;
	}

	public void setTousername(String tousername) {
		this.tousername = tousername;
		this.sortLetters = null;
	}

	public String getUserlogo() {
		return userlogo;
	}

	public void setUserlogo(String userlogo) {
		this.userlogo = userlogo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getSendtime() {
		return sendtime;
	}

	public void setUnreadcount(int unreadcount) {
		this.unreadcount = unreadcount;
	}

}
