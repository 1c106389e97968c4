/*
 * Shows a one-to-one chat with the peer described by the Intent's "chat" extra. initView builds
 * the title bar and injects the views, and initData then uses those views to load the first page
 * of history from tb_chat, attach the adapter and refresh the peer's profile over the network.
 * initEvent registers for pushed messages. Sent messages go through Chats, whose callback updates
 * each message's status in the adapter by msgid. Pulling down loads older pages below the first
 * loaded _id, and friend changes (remark name, deletion, refreshed profile) are passed back to the
 * caller with setResult.
 */
package com.ralletix.qikuwatch.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.adapter.MessageAdapter;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.Chat;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.Chats;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.provider.SQLitePageQuery;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.push.PushMessageManager;
import com.ralletix.qikuwatch.widget.XListView;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LetterChatActivity extends BaseActivity implements XListView.IXListViewListener, Chats.ChatCallbackListener,
		PushMessageManager.OnMessageReceiveListener {
	// 内容输入框
	@InjectView(R.id.edit_chat_edittext)
	EditText mContentEditText;
	/** 聊天内容列表 */
	@InjectView(R.id.xlist_chat_listview)
	XListView mListView;
	/** 聊天内容列表适配器 */
	MessageAdapter adapter = null;
	SQLitePageQuery mPageQuery;
	Query dbProcesstor;
	Chats chats;
	/** 聊天对象信息 */
	Chat chat;
	/** 标题头 */
	TextView titleView;
	private boolean isFirstQuery = true;
	private int _firstid = 0;
	String uid;
	private RequestWrapper mRequestWrapper;
	private boolean mUpdatedFirendInfo = false;

	@Override
	public void initView() {
		// Every later method dereferences chat, so without the extra the screen closes instead of
		// loading.
		chat = (Chat) getIntent().getSerializableExtra("chat");
		if (chat == null) {
			finish();
		} else {
			setContentView(R.layout.letter_chat);
			// 注入者模式
			ButterKnife.inject(this);
			uid = chat.getUid();
			CommonTitleBar
					.addLeftBackAndMidTitleAndRightImg(this, 0, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The title-bar back button reports friend changes the same way
							// onBackPressed does, so the caller gets the updated name and logo
							// whichever way the user leaves.
							if (mUpdatedFirendInfo) {
								Intent intent = getIntent();
								intent.putExtra("firendid", chat.getToid());
								intent.putExtra("firendname", chat.getToname());
								intent.putExtra("firendlogo", chat.getTologo());
								setResult(RESULT_OK, intent);
							}
							finish();
						}
					}, chat.getToname(), R.drawable.selector_chat_personal, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// For a non-friend the right icon offers to send a friend request. For
							// a friend it loads the tb_firend row and opens FirendInfoActivity,
							// whose result is handled in onActivityResult.
							if (!FirendModel.isMyFirend(chat.getToid())) {
								showNotFirendDialog();
							} else {
								FirendModel firendModel = dbProcesstor.query(
										FirendModel.class, "tb_firend", " id = ?",
										new String[] { chat.getToid() });
								Intent infoIntent = new Intent();
								infoIntent.setClass(getApplicationContext(),
										FirendInfoActivity.class);
								infoIntent.putExtra("model", firendModel);
								infoIntent.putExtra("isfromchat", true);
								startActivityForResult(infoIntent, RESULT_FRIEND_INFO);
							}
						}
					});
			titleView = (TextView) findViewById(CommonTitleBar.midId);
		}
	}

	@Override
	public void initData() {
		dbProcesstor = new Query();
		chats = new Chats(this, dbProcesstor);
		chats.setChatCallbackListener(this);

		// Reads tb_chat in pages of 10 rows starting at offset 0; queryWithPage limits the rows to
		// the conversation between uid and the peer.
		mPageQuery = new SQLitePageQuery(dbProcesstor, ChatModel.class, "tb_chat",
				10, 0);
		List<ChatModel> mChatModels = queryWithPage();
		// No history still yields an empty adapter, so sending and receiving can append rows.
		if (mChatModels == null) {
			mChatModels = new ArrayList<ChatModel>();
		}
		adapter = new MessageAdapter(this, mChatModels, mListView);
		adapter.setFirendLogo(chat.getTologo());
		mListView.setAdapter(adapter);
		// 互联网刷新联系人信息
		refreshFirendInfo(chat.getToid());
		// The scroll is posted with a short delay so that it runs after the adapter has been
		// attached; adapter.getCount() is used as the last position.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 使选项始终保持在底部
				mListView.smoothScrollToPosition(adapter.getCount());
			}
		}, 5);
	}

	@Override
	public void initEvent() {
		// Only pull-down refresh is used: onLoadMore is empty, and onRefresh loads older messages.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		// 添加监听消息（msg_type = 1）
		PushMessageManager.getInstance().addMessageReceiveListener(this);
		// 清除消息通知
		PushMessageManager.getInstance().cancelChatMsgNotification();
	}
	/**
	 * Request code used when opening FirendInfoActivity and matched in onActivityResult.
	 */
	private static final int RESULT_FRIEND_INFO = 1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so data is read only when the child returned RESULT_OK.
		if(resultCode != RESULT_OK) {
			return;
		}
		switch (requestCode) {
		case RESULT_FRIEND_INFO:
			// If the friend was deleted, the chat closes and tells the caller through "isDelete"
			// and the friend id. Otherwise, a non-empty remark name replaces the title and is
			// flagged so it is reported back on exit.
			boolean isDeleted = data.getBooleanExtra("isdelete", false);
			if (isDeleted) {
				Intent intent = getIntent();
				intent.putExtra("isDelete", true);
				intent.putExtra("firendid", chat.getToid());
				setResult(RESULT_OK, intent);
				finish();
			} else {
				FirendModel model = data
						.getParcelableExtra("model");
				if (!TextUtils.isEmpty(model.getRemarkname())) {
					mUpdatedFirendInfo = true;
					chat.setToname(model.getRemarkname());
					titleView.setText(chat.getToname());
				}
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		if (mUpdatedFirendInfo) {
			Intent intent = getIntent();
			intent.putExtra("firendid", chat.getToid());
			intent.putExtra("firendname", chat.getToname());
			intent.putExtra("firendlogo", chat.getTologo());
			setResult(RESULT_OK, intent);
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 删除特定的监听消息
		PushMessageManager.getInstance().removeMessageReceiveListener(this);
		if (chats != null) {
			chats.close();
			chats = null;
		}
		if(mRequestWrapper != null) {
			mRequestWrapper.stopRequest();
			mRequestWrapper = null;
		}
	}

	// 点击发送按钮
	@Optional
	@OnClick(R.id.btn_chat_sendmsg)
	public void onSendMsg() {
		// Empty input is ignored. The text is copied into the shared chat object before the field
		// is cleared. The ChatModel returned by send is shown at once, and its delivery status
		// arrives later through onChatCallback, keyed by msgid.
		if (!TextUtils.isEmpty(mContentEditText.getText())) {
			chat.setContent(mContentEditText.getText().toString());
			mContentEditText.setText("");
			ChatModel chatModel = chats.send(chat);
			// 刷新界面
			adapter.refreshList(chatModel);
		}
	}

	// 重新发送该条信息
	public void resendChat(ChatModel model) {
		// Puts the old content back into the shared chat and resends under the existing msgid. No
		// new row is added here, and the status update in onChatCallback targets that same msgid.
		chat.setContent(model.content);
		chats.resend(chat, model.msgid);
	}

	@Override
	public void onRefresh() {
		// After 500 ms the next older page is fetched. A null result means there is no more
		// history, so only the refresh indicator is stopped. Otherwise the rows and their count go
		// to refreshList.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				List<ChatModel> chatModels = queryWithPage();
				if (chatModels == null) {
					mListView.stopRefresh();
				} else {
					adapter.refreshList(chatModels, chatModels.size());
					mListView.stopRefresh();
				}
			}
		}, 500);
	}

	@Override
	public void onLoadMore() {
	}

	@Override
	public void onChatCallback(final Chats.ChatCallabck callabck) {
		final int status = callabck.statuscode;
		// Adapter changes are made on the UI thread. Ok marks the message as sent, status 4043
		// removes it and shows the failure dialog, and any other code marks it as a send error.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (status == ResponseResultCode.Ok) {
					adapter.updateLocalReceiptValue(callabck.msgid, ChatModel.SEND_SUCCESS);
				} else if (status == 4043) {
					adapter.deleteRecord(callabck.msgid);
					showSendTextFailuerDialog();
				} else {
					adapter.updateLocalReceiptValue(callabck.msgid, ChatModel.SEND_ERROR);
				}
			}
		});
	}

	/**
	 * The left button sends a friend request through addFriend. No listener is set here for the
	 * middle button.
	 */
	public void showNotFirendDialog() {
		AnimationDialog dialog = DialogFactory.createConfirmDialog(this);
		dialog.setTitle(getString(R.string.letter_chat_notfirend_title));
		dialog.setContentText(getString(R.string.letter_chat_notfirend_content, chat.getToname()));
		dialog.setLeftBtnText(getString(R.string.letter_chat_notfirend_add));
		dialog.setMidBtnText(getString(R.string.letter_chat_notfirend_cancel));
		dialog .setLeftListener(new AnimationDialogClickListener() {
					@Override
					public void onAnimationDialogClick(Object oj) {
						addFriend(chat.getToid());
					}
				});
		dialog.show();
	}
	
	/**
	 * 对方给自己已经发过信息，自己并不是对方好友，自己向对方发信息时提示
	 */
	private void showSendTextFailuerDialog() {
		AnimationDialog dialog = DialogFactory.createSimpleConfirmDialog(this);
		dialog.setTitle(getString(R.string.dialog_confirm_title));
		dialog.setContentText(getString(R.string.letter_chat_sendfailuer));
		dialog.setLeftBtnText(getString(R.string.dialog_confirm_ok));
		dialog.show();
	}
	
	/**
	 * 异步请求加好友API
	 * 
	 * @param firendId
	 */
	private void addFriend(final String firendId) {
		// mRequestWrapper is shared with refreshFirendInfo and created by whichever runs first;
		// onDestroy stops it.
		if (mRequestWrapper == null) {
			mRequestWrapper = new RequestWrapper(getApplicationContext());
		}
		showLoadingDialog(getString(R.string.friend_addfirends_sending));
		Map<String, String> params = new HashMap<String, String>();
		params.put("addUserId", firendId);
		String request_url = ApiBuilder.buildParaMapToRequestURL("friend/addFriend", params);
		int timeOutMilles = 5000;
		mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				Debugger.d(BluetoothLeService.TAG, "get addfriend response:" + response.toString());
				hideLoadingDialog();
				// Ok and 8009 each show their own toast. Any other code only hides the loading
				// dialog.
				int code = ResponseResult.buildResponse(response)._code;
				if (code == ResponseResultCode.Ok) {
					showTipToast(getString(R.string.friend_addfirends_send_succ), Toast.LENGTH_SHORT);
				} else if (code == 8009) {
					showTipToast(getString(R.string.friend_addfirends_send_again), Toast.LENGTH_SHORT);
				}
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String jsonError) {
				hideLoadingDialog();
				Debugger.d(BluetoothLeService.TAG, "get addfriend network error!");
				showTipToast(getString(R.string.friend_addfirends_send_failuer), Toast.LENGTH_SHORT);
			}
		}, timeOutMilles);
	}
	
	/**
	 * 互联网刷新联系人
	 * 
	 * @param firendid
	 */
	private void refreshFirendInfo(final String firendid) {
		if (mRequestWrapper == null) {
			mRequestWrapper = new RequestWrapper(getApplicationContext());
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", firendid);
		String request_url = ApiBuilder.buildParaMapToRequestURL("user/get", params);
		// On success the peer's image and name are written to tb_firend, the image to every
		// tb_chat row where the peer is sender or receiver, and the image to tb_contact. The
		// adapter then redraws with the new logo. mUpdatedFirendInfo is set first so that leaving
		// the screen reports the refresh to the caller. No error listener is given.
		mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				int code = ResponseResult.buildResponse(response)._code;
				if (code == ResponseResultCode.Ok) {
					try {
						mUpdatedFirendInfo = true;
						FirendModel firend = new FirendModel(response.getJSONObject("data"));
						ContentValues cv1 = new ContentValues();
						cv1.put("img", firend.getImg());
						cv1.put("name", firend.getName());
						dbProcesstor.update("tb_firend", cv1, "id = ? ",
								new String[] { firend.getId() });
						ContentValues cv2 = new ContentValues();
						cv2.put("userlogo", firend.getImg());
						dbProcesstor.update(
								"tb_chat",
								cv2,
								"fromsubjid = ? or tosubjid = ? ",
								new String[] { firend.getId(), firend.getId() });
						ContentValues cv3 = new ContentValues();
						cv3.put("img", firend.getImg());
						dbProcesstor.update("tb_contact", cv3, "uid = ? ",
								new String[] { firend.getId() });
						titleView.setText(chat.getToname());
						chat.setTologo(firend.getImg());
						adapter.setFirendLogo(firend.getImg());
						adapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}, null);
	}

	// 分页查询
	private List<ChatModel> queryWithPage() {
		// The first call loads the first page of the conversation and remembers the _id of its
		// first row, then clears mPageQuery. Later calls only fetch rows with _id below that
		// anchor; for example, a first page starting at _id 120 makes refresh query _id < 120. A
		// null first page sets _firstid to -1, and every later call returns null.
		List<ChatModel> chatModels = null;
		if (isFirstQuery) {
			// Both directions are matched, so messages sent by either side are included.
			String selection = "(fromsubjid = ? and tosubjid = ?) or (fromsubjid = ? and tosubjid = ?)";
			String[] selectionArgs = new String[] {
					chat.getToid(), chat.getUid(), chat.getUid(), chat.getToid() };
			chatModels = mPageQuery
					.queryWithPage(selection, selectionArgs, "msgtime asc");
			if (chatModels == null) {
				_firstid = -1;
			} else {
				_firstid = chatModels.get(0)._id;
			}
			mPageQuery.clear();
			isFirstQuery = false;
		} else {
			if (_firstid != -1) {
				String selection = "((fromsubjid = ? and tosubjid = ?) or (fromsubjid = ? and tosubjid = ?)) and _id < ?";
				String[] selectionArgs = new String[] {
						chat.getToid(), chat.getUid(), chat.getUid(), chat.getToid(), _firstid + "" };
				chatModels = mPageQuery.queryWithPage(selection, selectionArgs,
						"msgtime asc");
			}

		}
		return chatModels;
	}

	@Override
	public boolean onMessageReceive(final ChatModel message) {
		// Only contenttype 1 from this chat's peer is handled. It is marked read in the database
		// before it is shown.
		if (message.contenttype == ChatModel.CONTENT_TYPE_TEXT_RECEIVE && chat.getToid().equals(message.fromsubjid)) {
			updateMessageReaded(message.msgid);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.refreshList(message);
				}
			});
		}
		return false;
	}

	@Override
	public boolean onMessageDeleteReceive(String jid, int _id) {
		return false;
	}
	
	/**
	 * Marks every tb_chat row with this msgid as read, before the message is shown in
	 * onMessageReceive.
	 */
	private synchronized void updateMessageReaded(final String msgid) {
		final ContentValues cv = new ContentValues();
		cv.put("readstatus", ChatModel.MESSAGE_STATE_READED);
		dbProcesstor.update(
				"tb_chat",
				cv,
				" msgid = ? ",
				new String[] { msgid });
	}
	
}
