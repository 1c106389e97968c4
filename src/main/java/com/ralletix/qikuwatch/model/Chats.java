/*
 * Sends text chat messages to the server and tracks their delivery in the tb_chat table. send
 * stores the outgoing ChatModel and fires an HTTP GET. The response or error listener wraps the
 * msgid and a status code in a ChatCallabck and puts it on a bounded blocking queue. The
 * ConsumeThread started by each constructor drains that queue, marks the row SEND_SUCCESS or
 * SEND_ERROR and passes the callback to the listener. close drops the listener at once but stops
 * the thread and the request wrapper only after about eight seconds, so replies arriving in that
 * window still update the table.
 */
package com.ralletix.qikuwatch.model;

import android.content.ContentValues;
import android.content.Context;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.push.PushMessageManager;
import com.ralletix.qikuwatch.toolbox.StringUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * 发送聊天消息 (chat/sendMessage)
 */
public class Chats {
	public static final String CHAT_OBJECT = "chat";

	/**
	 * Together with prefix, the counter makes ids such as "Xy3Qa-0", then "Xy3Qa-1". The prefix
	 * comes from StringUtils.randomString(5) once, when the class loads.
	 */
	private static long id = 0;
	private static String prefix = StringUtils.randomString(5) + "-";
	/**
	 * The static mQuery serves the static status updates; dbProcesstor is the per-instance Query
	 * used for inserts.
	 */
	private static Query mQuery = new Query();
	private Query dbProcesstor;
	private RequestWrapper mRequestWrapper;

	/**
	 * Synchronized so that concurrent callers never read the same counter value.
	 */
	public static synchronized String nextID() {
		return prefix + Long.toString(id++);
	}
	
	private ChatCallbackListener chatCallbackListener;
	private boolean canRunning = true;
	private Context mContext;
	private BlockingQueue<ChatCallabck> blockingQueue;

	public Chats(Context context) {
		mContext = context;
		dbProcesstor = new Query();
		// Capacity 100: once 100 callbacks are pending, put in the listeners blocks until the
		// consumer takes one.
		blockingQueue = new LinkedBlockingQueue<ChatCallabck>(100);
		mRequestWrapper = new RequestWrapper(mContext);
		ConsumeThread listenerThread = new ConsumeThread();
		listenerThread.setName("Chat ConsumeThread");
		listenerThread.start();
 	}

	/**
	 * Lets the caller supply the Query used for inserts; status updates still go through the
	 * static mQuery.
	 */
	public Chats(Context context, Query dbProcesstor) {
		mContext = context;
		this.dbProcesstor = dbProcesstor;
		blockingQueue = new LinkedBlockingQueue<ChatCallabck>(100);
		mRequestWrapper = new RequestWrapper(mContext);
		ConsumeThread listenerThread = new ConsumeThread();
		listenerThread.setName("Chat ConsumeThread");
		listenerThread.start();
	}

	/**
	 * Queues the request, inserts the message row (which fills _id) and then notifies push
	 * listeners, so the sender sees their own message.
	 */
	public final synchronized ChatModel send(Chat chat) {
		ChatModel msg = new ChatModel(chat);
		final String msgid = msg.msgid;
		addToQueue(chat,msgid);
		/* 自己可以看到自己发送的信息 */
		msg._id = dbProcesstor.insert("tb_chat", msg, new String[]{"_id"});
		PushMessageManager.getInstance().triggerMessageReceive(msg);
		return msg;
	}
	
	/**
	 * Reuses the existing msgid, so the callback updates the original row; no new row is inserted.
	 */
	public final synchronized void resend(Chat chat,String msgid) {
		addToQueue(chat,msgid);
	}

	public void close() {
		chatCallbackListener = null;
		delayCloseQueue();
	}
	
	/**
	 * 延迟关闭线程
	 * 约8秒后停止 Consume Thread 
	 */
	private void delayCloseQueue(){
		Thread thread = new Thread(){
			@Override
			public void run() {
				super.run();
				// Eight sleeps of 1020 ms each, about 8.2 seconds in all, before shutdown.
				int time = 8;
				while (time>0) {
					time --;
					try {
						Thread.sleep(1020);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Clearing canRunning and then calling notifyAll under the queue lock wakes a
				// consumer blocked in nextCallback, so both of its loops exit.
				canRunning = false;
				mRequestWrapper.stopRequest();
				mRequestWrapper = null;
				synchronized (blockingQueue) {
					Debugger.d("chat", "notify All");
					blockingQueue.notifyAll();
				}
			}
		};
		// Daemon, so the pending delay does not keep the process alive.
		thread.setDaemon(true);
		thread.setName("Delay Close Chat Queue Thread");
		thread.start();
	}

	private void addToQueue(Chat chat,final String msgid) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("friendId", chat.getToid());
		params.put("messageContent", chat.getContent());
		// The server's messageType; 1 marks a text message.
		params.put("messageType", "1");//1、文字    
		//请求URL
		String request_url = ApiBuilder.buildParaMapToRequestURL("chat/sendMessage", params);
		Debugger.d("chat","set request url:"+request_url);
		mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject jsonObject) {
				ResponseResult responseResult = ResponseResult.buildResponse(jsonObject);
				// The server's result code; the consumer compares it with ResponseResultCode.Ok.
				final int statuscode = responseResult._code;
				ChatCallabck callabck = new ChatCallabck();
				 callabck.msgid = msgid;
				 callabck.statuscode = statuscode;
				 try {
					 // put may block while the queue is full. notifyAll must be called while
					 // holding the queue's monitor, and it wakes the consumer waiting there.
					 blockingQueue.put(callabck);
					 Debugger.d("chat", "put callback");
					 synchronized (blockingQueue) {
						 blockingQueue.notifyAll();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String jsonError) {
				ChatCallabck callabck = new ChatCallabck();
				callabck.msgid = msgid;
				// Any transport error is recorded as 400, which is not Ok, so the row becomes
				// SEND_ERROR.
				callabck.statuscode = 400;
				try {
					Debugger.d("chat", "put callback");
					blockingQueue.put(callabck);
					synchronized (blockingQueue) {
						blockingQueue.notifyAll();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}, 8000);
	}

	/**
	 * 消费者线程
	 */
	private class ConsumeThread extends Thread {
		@Override
		public void run() {
			super.run();
			while (canRunning) {
				try {
					ChatCallabck callabck = nextCallback();
					if (null != callabck) {
						// Holds the queue lock while updating the row and calling the listener, so
						// producers reaching their notifyAll wait until this finishes.
						synchronized (blockingQueue) {
							Debugger.d("chat", "get response chat msgid:"+ callabck.msgid);
							Debugger.d("chat", "get response chat statuscode:"+ callabck.statuscode);
							int sendstatus = ChatModel.SEND_SUCCESS;
							// Any code other than Ok, including the 400 used for errors, marks the
							// message SEND_ERROR.
							if (callabck.statuscode == ResponseResultCode.Ok) {
								sendstatus = ChatModel.SEND_SUCCESS;
								updateMessageSendStatus(callabck.msgid,sendstatus);
							}else {
								sendstatus = ChatModel.SEND_ERROR;
								updateMessageSendStatus(callabck.msgid,sendstatus);
							}
							// The listener runs on this consumer thread, and close may clear it at
							// any time, so it is checked for null on each callback.
							if (null != chatCallbackListener) {
								chatCallbackListener.onChatCallback(callabck);
							}
						}
					}
					Thread.sleep(5);
					Debugger.d("chat", "isRunning 1:"+canRunning);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		
		/**
		 * Returns a callback when one is queued, or null once canRunning turns false; the caller
		 * checks for null.
		 */
		private ChatCallabck nextCallback(){
			ChatCallabck callabck  = null;
			while (canRunning) {
				// poll does not block; the thread sleeps in wait below instead, and each notifyAll
				// wakes it again.
				callabck = blockingQueue.poll();
				if (null != callabck) {						
					break;
				}else{
					try {
						synchronized (blockingQueue) {
							Debugger.d("chat", "isRunning:"+canRunning);
							Debugger.d("chat", "waitting....");
							// Checked again under the lock: a callback put (or a stop) after the
							// poll above has already notified, and would not wake this wait.
							if (canRunning && blockingQueue.isEmpty()) {
								blockingQueue.wait();
							}
						}
					} catch (InterruptedException e) {
					}
				}
			}
			return callabck;
		}
	}
	
	/**
	 * The callback is invoked on the consume thread, not on the caller's thread.
	 */
	public void setChatCallbackListener(ChatCallbackListener chatCallbackListener) {
		this.chatCallbackListener = chatCallbackListener;
	}

	/**
	 * 更新消息的发送状态
	 * @param msgId
	 * @param status
	 */
	public static void updateMessageSendStatus(String msgId, int status) {
		// Updates by msgid through the shared static Query; no row changes if no row has that
		// msgid.
		ContentValues cv = new ContentValues();
		cv.put("status", status);
		mQuery.update("tb_chat", cv, "msgid = ? ", new String[]{msgId});
	}
	
	public class ChatCallabck{
		public String msgid;
		public int statuscode;
	}
	
	public interface ChatCallbackListener{
		/**
		 * 发送消息后的回调
		 */
		void onChatCallback(ChatCallabck callabck);
	}

	/**
	 * 自动添加一个聊天记录
	 * @param fromid
	 * @param toid
	 * @param toname
	 * @param log 
	 */
	public static void AutoSendChat(final String fromid, final String toid, final String toname, final String log) {
		// Inserts a received text row with the friend-added message from resources and notifies
		// push listeners. No network request is made.
		Query dbProcesstor = new Query();
		ChatModel msg = new ChatModel();
		msg.content = SmartWatchApplication.getAppContext().getString(R.string.friend_chat_firended);
		msg.contenttype = ChatModel.CONTENT_TYPE_TEXT_RECEIVE;
		msg.fromsubjid = fromid;
		msg.msgid = nextID();
		msg.status = ChatModel.MESSAGE_STATE_READED;
		msg.tosubjid = toid;
		msg.userlogo = log;
		msg.username = toname;
		dbProcesstor.insert("tb_chat", msg, new String[]{"_id"});
		PushMessageManager.getInstance().triggerMessageReceive(msg);
	}

	public enum Type {
		TEXT;

		@Override
		public String toString() {
			// Lower-cases the constant name with the default locale, so TEXT becomes "text".
			String name = super.toString();

			return name.toLowerCase(Locale.getDefault());
		}
	}
}
