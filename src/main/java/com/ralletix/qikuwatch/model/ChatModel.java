/*
 * Message entity that can be stored as a tb_chat row or passed in a Parcel. The constants encode
 * content type (odd values receive, even values send), send status, read state and chat kind. The
 * constructors fill the fields for three cases: an incoming push message (unread, already
 * delivered), an outgoing Chat (read, still sending, new local id) and an empty message stamped
 * with the current time. Identity is the msgid string, and the nested comparator orders messages
 * by msgtime.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralletix.qikuwatch.push.ChatMessage;

import java.util.Comparator;

/*
 * 聊天的模型。可以保存为数据库的消息实体。
 */
public class ChatModel implements Parcelable {

	public static final int CONTENT_TYPE_TEXT_RECEIVE = 1;// 文字消息-接受
	public static final int CONTENT_TYPE_TEXT_SEND = 2;// 文字消息-发送
	public static final int CONTENT_TYPE_AUDIO_RECEIVE = 3;// 语音消息-接受
	public static final int CONTENT_TYPE_AUDIO_SEND = 4;// 语音消息-发送
	public static final int CONTENT_TYPE_PICTURE_RECEIVE = 5;// 图片消息-接受
	public static final int CONTENT_TYPE_PICTURE_SEND = 6;// 图片消息-发送
	public static final int CONTENT_TYPE_LOCATION_RECEIVE = 7;// 地理位置消息-接受
	public static final int CONTENT_TYPE_LOCATION_SEND = 8;// 地理位置消息-发送

	public static final int SEND_SENDING = 0;// 正在发送
	public static final int SEND_SUCCESS = 1;// 发送成功
	public static final int SEND_ERROR = -1;// 发送失败

	public static final int MESSAGE_STATE_UNREAD = 0;// 未读
	public static final int MESSAGE_STATE_READED = 1;// 已读

	public static final int MESSAGE_TYPE_PERSON = 0;// 与好友单聊的消息
	public static final int MESSAGE_TYPE_GROUP = 1;// 群聊的消息

	public int contenttype = CONTENT_TYPE_TEXT_RECEIVE;
	public int readstatus = MESSAGE_STATE_UNREAD;

	public String content;
	public String fromsubjid;
	public String tosubjid;
	public long msgtime;

	/**
	 * Row id in tb_chat; Chats.send fills it from the insert result.
	 */
	public int _id; // is used in android database

	/**
	 * Holds one of SEND_SENDING, SEND_SUCCESS or SEND_ERROR.
	 */
	public int status;

	public String userlogo;

	public String username;
	public String msgid;

	public ChatModel() {
		this.status = SEND_SUCCESS;
		this.msgtime = System.currentTimeMillis();
	}

	public ChatModel(ChatMessage chatMessage) {
		// A push message without an id gets a local one from Chats.nextID, so msgid, which equals
		// compares, is never null here.
		if (null == chatMessage.id) {
			this.msgid = Chats.nextID();
		} else {
			this.msgid = chatMessage.id;
		}
		this.content = chatMessage.content;

		// Keeps the sender's own send time instead of the time of arrival.
		this.msgtime = chatMessage.sendtime;
		this.readstatus = MESSAGE_STATE_UNREAD;
		this.status = SEND_SUCCESS;
		this.userlogo = chatMessage.userlogo;

		this.fromsubjid = chatMessage.formid;
		this.tosubjid = chatMessage.toid;

		this.username = chatMessage.username;
		this.contenttype = CONTENT_TYPE_TEXT_RECEIVE;
	}

	public ChatModel(Chat chat) {
		this.readstatus = MESSAGE_STATE_READED;
		// Starts as sending; Chats later sets SEND_SUCCESS or SEND_ERROR on the row by msgid when
		// the server answers.
		this.status = SEND_SENDING;

		this.msgid = Chats.nextID();
		this.content = chat.getContent();
		this.contenttype = CONTENT_TYPE_TEXT_SEND;
		this.fromsubjid = chat.getUid();
		this.tosubjid = chat.getToid();
		this.msgtime = System.currentTimeMillis();

		// For an outgoing message, logo and name are the recipient's, taken from the Chat's
		// to-fields.
		this.userlogo = chat.getTologo();
		this.username = chat.getToname();
	}

	public ChatModel(Parcel source) {
		// Must read in the same order that writeToParcel writes: msgid, content, msgtime,
		// readstatus, _id, status, userlogo, fromsubjid, tosubjid, username, contenttype.
		this.msgid = source.readString();
		this.content = source.readString();
		this.msgtime = source.readLong();
		this.readstatus = source.readInt();
		this._id = source.readInt();
		this.status = source.readInt();
		this.userlogo = source.readString();
		this.fromsubjid = source.readString();
		this.tosubjid = source.readString();
		this.username = source.readString();
		this.contenttype = source.readInt();
	}

	@Override
	public int describeContents() {

		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(msgid);
		dest.writeString(content);
		dest.writeLong(msgtime);
		dest.writeInt(readstatus);
		dest.writeInt(_id);
		dest.writeInt(status);
		dest.writeString(userlogo);
		dest.writeString(fromsubjid);
		dest.writeString(tosubjid);
		dest.writeString(username);
		dest.writeInt(contenttype);

	}

	@Override
	public boolean equals(Object o) {
		// Two messages are equal when their msgid strings match; content, time and status are
		// ignored.
		ChatModel xmppMsg = (ChatModel) o;
		return msgid.equals(xmppMsg.msgid);
	}

	public static final Parcelable.Creator<ChatModel> CREATOR = new Creator<ChatModel>() {
		@Override
		public ChatModel createFromParcel(Parcel source) {
			return new ChatModel(source);
		}

		@Override
		public ChatModel[] newArray(int size) {
			return new ChatModel[size];
		}
	};

	public static class UserComparatorImpl implements Comparator<ChatModel> {
		@Override
		public int compare(ChatModel lhs, ChatModel rhs) {
			// Sorts oldest first by msgtime. Explicit comparisons avoid casting a long difference
			// to int.
			return (lhs.msgtime > rhs.msgtime ? 1
					: (lhs.msgtime < rhs.msgtime ? -1 : 0));
		}
	}
}
