/*
 * Holds the sender id, the recipient's id, name and logo, and the text of one outgoing chat
 * message; ChatModel and Chats read it through the getters.
 */
package com.ralletix.qikuwatch.model;

import android.text.TextUtils;

import com.ralletix.qikuwatch.SmartWatchApplication;

import java.io.Serializable;

public class Chat implements Serializable {
	String uid ;//自己的id
	String toid;//对方的id
	String toname ;//对方的名字
	String tologo;//对方的logo
	String content;//发送条的内容
	
	public Chat() {
		super();
		
	}
	
	/**
	 * Copies the addressing from a chat record; content stays null until setContent is called.
	 */
	public Chat(ChatRecordModel c) {
		super();
		this.uid = c.uid ;
		this.toid= c.touid;
		this.toname = c.tousername ;
		this.tologo = c.userlogo;
		
	}
	
	/**
	 * The sender is the logged-in session uid. The shown name prefers the friend's remark name and
	 * falls back to name when that is null or empty.
	 */
	public Chat(FirendModel f) {
		super();
		this.uid =SmartWatchApplication.UserSession.Uid ;
		this.toid= f.id ;
		this.toname = TextUtils.isEmpty(f.remarkname)?f.name:f.remarkname;
		this.tologo = f.img;
		
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getToid() {
		return toid;
	}

	public void setToid(String toid) {
		this.toid = toid;
	}

	public String getToname() {
		return toname;
	}

	public void setToname(String toname) {
		this.toname = toname;
	}

	public String getTologo() {
		return tologo;
	}

	public void setTologo(String tologo) {
		this.tologo = tologo;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

}
