/*
 * Shows one row per conversation that the current user has in the local tb_chat table, and lets
 * the user search, open or swipe-delete those rows. Push messages keep the rows current. initData
 * registers the activity as a push listener, then starts getRecords. getRecords builds sourceList
 * on a query task, and its completion creates the adapter from that list. Item clicks, search,
 * delete, chat-screen results and push callbacks then edit sourceList or the adapter's data, and
 * each refreshes the adapter afterwards. onMessageReceive returns early until the first query has
 * set sourceList. Each row reads its unread count from the database every time it is drawn.
 */
package com.ralletix.qikuwatch.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.AppManager;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.adapter.SorterAdapter;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.model.Chat;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.ChatRecordModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.push.PushMessageManager;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.IntentUtils;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.sorter.CharacterParser;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenu;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuListView;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuUtils;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

import java.util.ArrayList;
import java.util.List;

public class LetterRecordsActivity extends BaseActivity implements PushMessageManager.OnMessageReceiveListener {

	@InjectView(R.id.xlist_common_list)
	XSwipeMenuListView mXListView;

	@InjectView(R.id.edit_letter_search)
	EditText mSearchContent;

	/**
	 * Database helper for every read, update and delete on tb_chat. It is created in initData
	 * before the first query runs.
	 */
	Query dbProcesstor;
	CharacterParser characterParser;
	String uid;

	RecordsAdapter recordsAdapter;
	/**
	 * Full list of conversation rows from the last load. It is passed to the adapter when the
	 * adapter is created, and filterData always searches this list.
	 */
	List<ChatRecordModel> sourceList;

	/**
	 * Set by filterData. While true, rows show only the name and the logo.
	 */
	boolean isSearching = false;
	/**
	 * Taken from the "isnotify" extra and checked again in onDestroy.
	 */
	boolean isNotify = false;
	/**
	 * True between onResume and onStop. onMessageReceive refreshes the list only while this is
	 * true.
	 */
	boolean isVisibity = false;

	@Override
	public void initView() {
		setContentView(R.layout.letter_main);
		ButterKnife.inject(this);
		CommonTitleBar.addLeftBackAndMidTitle(this, getString(R.string.home_wechat));
	}

	@Override
	public void initData() {
		PushMessageManager.getInstance().addMessageReceiveListener(this);
		dbProcesstor = new Query();
		uid = SmartWatchApplication.UserSession.Uid;
		characterParser = CharacterParser.getInstance();
		isNotify = getIntent().getBooleanExtra("isnotify", false);
		// This call comes last because its query needs dbProcesstor and uid to be set first.
		getRecords();
	}

	@Override
	protected void onResume() {
		super.onResume();
		isVisibity = true;
		// The adapter stays null until the first query finishes. The refresh here shows messages
		// and read-status changes that arrived while the screen was hidden.
		if (recordsAdapter != null) {
			recordsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		isVisibity = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When the screen was opened with isnotify and the app manager reports an empty stack,
		// HomeActivity is started so the app does not simply close.
		if (isNotify && AppManager.getAppManager().getCurrentStackSize() == 0) {
			IntentUtils.startActivity(this, HomeActivity.class);
		}
		// Unregistering stops push callbacks from reaching this destroyed activity.
		PushMessageManager.getInstance().removeMessageReceiveListener(this);
	}

	@Override
	public void initEvent() {
		mXListView.setPullRefreshEnable(false);

		mXListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				// The click position is shifted down by one before it is used, so list position 1
				// maps to adapter item 0.
				ChatRecordModel recordModel = recordsAdapter.getItem(position - 1);
				Intent intent = new Intent();
				intent.setClass(getApplicationContext(), LetterChatActivity.class);
				Chat chat = new Chat(recordModel);
				intent.putExtra("chat", chat);
				// Request code 100 is the code that onActivityResult checks for.
				startActivityForResult(intent, 100);
				// Every unread message from this peer is marked read. The badge updates on the
				// next redraw, which onResume triggers when the user comes back.
				updateReadStatus(recordModel.getTouid());
			}
		});

		mSearchContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The list is filtered again on every change to the search text.
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		// Every swipe-menu item deletes the conversation at the given position.
		SwipeMenuUtils.initSwipeMenuListView(this, mXListView, new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				delete(position);
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Extras come from the chat screen. If isDelete is set, the conversation with firendid is
		// removed. Otherwise that friend's name and logo may have changed.
		if (resultCode == RESULT_OK && requestCode == 100) {
			boolean isDelete = data.getBooleanExtra("isDelete", false);
			String firendid = data.getStringExtra("firendid");
			if (isDelete) {
				// The row is removed from both the shown data and sourceList. The break ends the
				// for-each loop right after the removal, so the loop never continues over a
				// changed list.
				for (ChatRecordModel model : recordsAdapter.getData()) {
					if (model.getTouid().equals(firendid)) {
						recordsAdapter.getData().remove(model);
						sourceList.remove(model);
						recordsAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else {
				String firendname = data.getStringExtra("firendname");
				String logo = data.getStringExtra("firendlogo");
				// The name and logo are updated in place on the existing row, so its position in
				// the list is kept.
				for (ChatRecordModel model : recordsAdapter.getData()) {
					if (model.getTouid().equals(firendid)) {
						model.setUserlogo(logo);
						model.setTousername(firendname);
						recordsAdapter.notifyDataSetChanged();
						break;
					}
				}
			}

		}
	}

	/**
	 * Removes the row from the shown data, then from the full list, then deletes the stored
	 * messages. The row object is read before it is removed by position.
	 */
	private void delete(int position) {
		final ChatRecordModel recordModel = recordsAdapter.getItem(position);
		recordsAdapter.getData().remove(position);
		// The list shown may be a search result; the conversation leaves the full list too.
		sourceList.remove(recordModel);
		recordsAdapter.notifyDataSetChanged();
		// The where clause matches both directions. For user A and peer B, it deletes messages
		// sent A to B and also B to A.
		dbProcesstor.delete(
				"tb_chat",
				"(fromsubjid = ? and tosubjid = ?) or (fromsubjid = ? and tosubjid = ?)",
				new String[] { recordModel.getUid(), recordModel.getTouid(), recordModel.getTouid(), recordModel.getUid() });
	}

	private void getRecords() {
		new AsyncQueryTask<List<ChatRecordModel>>() {
			@Override
			public List<ChatRecordModel> onStartExecute() {
				// sqlEscapeString quotes uid and doubles any single quote inside it, so the id
				// becomes one SQL string literal.
				String quotedUid = DatabaseUtils.sqlEscapeString(uid);
				// The inner query takes every message the user sent or received, oldest first.
				// Grouping by fromsubjid * tosubjid puts both directions of a pair into one group,
				// because the product is the same either way: ids 3 and 7 give 21 whichever is the
				// sender. The outer order then puts the newest conversations first.
				String sql = "select * from  (SELECT * FROM tb_chat where (fromsubjid= " + quotedUid + " or tosubjid=" + quotedUid
						+ ") order by msgtime asc) t group by fromsubjid * tosubjid order by msgtime desc";
				List<ChatModel> chatlist = dbProcesstor.executeSqlWithResult(ChatModel.class, sql);
				List<ChatRecordModel> records = new ArrayList<ChatRecordModel>();
				for (ChatModel model : chatlist) {
					ChatRecordModel chatRecordModel = new ChatRecordModel(model);
					// This runs one count query per conversation, inside the background step of
					// the task.
					chatRecordModel.setUnreadcount(getSomeoneUnreadCount(chatRecordModel.getTouid()));
					records.add(chatRecordModel);
				}
				return records;
			}

			@Override
			public void onCompleteExecute(List<ChatRecordModel> result) {
				// From here on, sourceList and recordsAdapter are non-null, and the other paths
				// use them.
				sourceList = result;
				recordsAdapter = new RecordsAdapter(LetterRecordsActivity.this, sourceList, R.layout.letter_speedletter_item);
				mXListView.setAdapter(recordsAdapter);
			}

		}.start();
	}

	/**
	 * Reloads a single conversation after a delete push. It takes the newest remaining message
	 * between the current user and jid, using the same grouping as getRecords.
	 */
	private void updateSomeoneRecord(final String jid, final int _id) {
		new AsyncQueryTask<ChatModel>() {
			@Override
			public ChatModel onStartExecute() {
				String uid = DatabaseUtils.sqlEscapeString(SmartWatchApplication.UserSession.Uid);
				String quotedJid = DatabaseUtils.sqlEscapeString(jid);
				String sql = "select * from ( select * from tb_chat where ( fromsubjid = " + uid + " and tosubjid = " + quotedJid
						+ ") or ( fromsubjid = " + quotedJid + " and tosubjid = " + uid
						+ ") order by msgtime asc) t group by tosubjid * fromsubjid order by msgtime desc;";
				List<ChatModel> chatlist = dbProcesstor.executeSqlWithResult(ChatModel.class, sql);
				// The result is null when no message is left between the two ids.
				return chatlist.size() > 0 ? chatlist.get(0) : null;
			}

			@Override
			public void onCompleteExecute(ChatModel result) {
				// With no messages left, the peer's row is removed. The return right after the
				// removal ends the loop.
				if (result == null) {
					for (ChatRecordModel model : sourceList) {
						if (model.getTouid().equals(jid)) {
							sourceList.remove(model);
							recordsAdapter.notifyDataSetChanged();
							return;
						}
					}
					return;
				}
				// Otherwise the row at that index is replaced by a new record built from the
				// newest message, with a fresh unread count. The row keeps its position.
				for (int index = 0; index < sourceList.size(); index++) {
					ChatRecordModel model = sourceList.get(index);
					if (model.getTouid().equals(jid)) {
						ChatRecordModel c = new ChatRecordModel(result);
						c.setUnreadcount(getSomeoneUnreadCount(c.getTouid()));
						sourceList.set(index, c);
						recordsAdapter.notifyDataSetChanged();
						return;
					}
				}
			}

		}.start();
	}

	/**
	 * Counts the messages sent from fromjid to the current user whose readstatus is still "0".
	 */
	private int getSomeoneUnreadCount(String fromjid) {
		String tojid = SmartWatchApplication.UserSession.Uid;
		return dbProcesstor.queryCount("tb_chat", "(fromsubjid = ? and tosubjid = ?) and readstatus = ?", new String[] { fromjid, tojid, "0" });
	}

	private void updateReadStatus(String fromjid) {
		String tojid = SmartWatchApplication.UserSession.Uid;
		ContentValues cv = new ContentValues();
		cv.put("readstatus", ChatModel.MESSAGE_STATE_READED);
		// Only rows whose readstatus is still "0" are changed. Messages the user sent are not
		// touched.
		dbProcesstor.update("tb_chat", cv, "(fromsubjid = ? and tosubjid = ?) and readstatus = ? ", new String[] { fromjid, tojid, "0" });
	}

	private class RecordsAdapter extends SorterAdapter<ChatRecordModel> {

		public RecordsAdapter(Context context, List<ChatRecordModel> mDatas, int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
		}

		@Override
		public void convert(CommViewHolder helper, ChatRecordModel model) {
			TextView body = helper.getView(R.id.tv_speedletter_item_extra);
			TextView sendtime = helper.getView(R.id.tv_speedletter_item_time);
			TextView count = helper.getView(R.id.tv_speedletter_item_count);
			// In normal mode each row shows its content, a friendly send time and an unread badge.
			// The badge is hidden when the count is 0 and shows the number otherwise: 3 unread
			// messages display as "3".
			if (!isSearching) {
				body.setVisibility(View.VISIBLE);
				sendtime.setVisibility(View.VISIBLE);
				body.setText(model.getContent());
				sendtime.setText(TimeTool.friendly_time(model.getSendtime()));
				int unreadCount = getSomeoneUnreadCount(model.getTouid());
				if (unreadCount > 0) {
					count.setText("" + unreadCount);
					count.setVisibility(View.VISIBLE);
				} else {
					count.setVisibility(View.GONE);
				}
			} else {
				// In search mode the content, time and badge are all hidden, so only the name and
				// logo remain.
				body.setVisibility(View.GONE);
				sendtime.setVisibility(View.GONE);
				count.setVisibility(View.GONE);
			}
			helper.setText(R.id.tv_speedletter_item_name, model.getTousername());
			ImageView logo = helper.getView(R.id.iv_speedletter_item_logo);
			UniversalImageLoadTool.displayImage(model.getUserlogo(), logo, R.drawable.face_default_small);
		}

	}

	/**
	 * Empty text shows sourceList itself and leaves search mode. Any other text keeps the rows
	 * whose name contains it, or whose getSelling result starts with it. Typing "li" keeps "Li
	 * Ming" as well as any name whose getSelling value begins with "li". The resulting list is
	 * sorted and handed to the adapter.
	 */
	private void filterData(String filterStr) {
		List<ChatRecordModel> filterDateList = new ArrayList<ChatRecordModel>();

		if (TextUtils.isEmpty(filterStr)) {
			isSearching = false;
			filterDateList = sourceList;
		} else {
			isSearching = true;
			filterDateList.clear();
			for (ChatRecordModel sortModel : sourceList) {
				String name = sortModel.getTousername();
				if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toString())) {
					filterDateList.add(sortModel);
				}
			}
		}

		// 根据a-z进行排序
		SorterAdapter.sort(filterDateList);
		recordsAdapter.notifyDataSetChanged(filterDateList);

	}

	/**
	 * Reposts itself to the UI thread when needed and ignores messages until the list exists. It
	 * then updates the matching row's content, or inserts a new row at the top.
	 */
	@Override
	public boolean onMessageReceive(final ChatModel chatMessage) {
		// Callbacks may arrive off the UI thread: the list is changed on it too, once the first
		// query has set it (that query lists the stored message itself).
		if (Looper.myLooper() != Looper.getMainLooper()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					onMessageReceive(chatMessage);
				}
			});
			return false;
		}
		if (sourceList == null) {
			return false;
		}
		boolean has = false;
		for (ChatRecordModel model : sourceList) {
			// The peer is the sender for a received text message and the receiver for any other
			// content type.
			String peerId = chatMessage.contenttype == ChatModel.CONTENT_TYPE_TEXT_RECEIVE ? chatMessage.fromsubjid : chatMessage.tosubjid;
			if (model.getTouid().equals(peerId)) {
				model.setContent(chatMessage.content);
				has = true;
				break;
			}
		}
		if (!has) {
			ChatRecordModel model = new ChatRecordModel(chatMessage);
			// Index 0 puts the new conversation first in the full list.
			sourceList.add(0, model);
		}
		// On the UI thread the refresh runs at once. While hidden, onResume refreshes instead.
		if (isVisibity) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					recordsAdapter.notifyDataSetChanged();
				}
			});
		}
		return false;
	}

	@Override
	public boolean onMessageDeleteReceive(final String jid, final int _id) {
		// The whole conversation is reloaded from the database, because the deleted message may
		// have been the one shown in the row.
		updateSomeoneRecord(jid, _id);
		return false;
	}

}
