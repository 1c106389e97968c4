/*
 * Lists the phone's contacts with a letter side bar and a search box, and lets the user add each
 * contact as a friend or invite them by SMS. initData reads rows from the local tb_contact table
 * on a background task. When the table is empty it fills it from the device contacts; otherwise
 * queryMore later appends contacts fetched past the highest stored id. sourceList and
 * contactsAdapter are set by the first task's completion and are then shared by queryMore,
 * filterData and the row buttons. The add button runs check_identifier, which asks the server for
 * an account behind the mobile number and then either calls addFriend or sends an SMS invite.
 */
package com.ralletix.qikuwatch.ui;

import android.content.ContentValues;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.adapter.CommViewHolder;
import com.ralletix.qikuwatch.adapter.SorterAdapter;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.ContactsModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.ContactsProvider;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.provider.SmsProvider;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.XListView;
import com.ralletix.qikuwatch.widget.sorter.CharacterParser;
import com.ralletix.qikuwatch.widget.sorter.SideBar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddFirendFCActivity extends BaseActivity {

	@InjectView(R.id.sidrbar)
	SideBar sideBar;

	@InjectView(R.id.lv_addfirend_fc_content)
	XListView mListView;

	@InjectView(R.id.edit_addfriend_fc_search)
	EditText mSearchEditText;

	/**
	 * Null until the first query finishes; the side bar listener and queryMore check for that, but
	 * filterData relies on sourceList being set at the same moment.
	 */
	ContactsAdapter contactsAdapter;

	/**
	 * The full contact list the adapter was built with; queryMore appends to it and filterData
	 * reads from it.
	 */
	List<ContactsModel> sourceList;

	Query dbProcesstor = new Query();

	/**
	 * 汉字转换成拼音的类
	 */
	private CharacterParser characterParser;

	RequestWrapper requestWrapper = null;

	@Override
	public void initView() {
		// Must run before initEvent, because ButterKnife.inject is what fills mListView, sideBar
		// and mSearchEditText.
		setContentView(R.layout.firend_addfriend_fc);
		ButterKnife.inject(this);
		CommonTitleBar.addLeftBackAndMidTitle(this, getString(R.string.friend_addfriend_fc_title));
	}

	@Override
	public void initData() {
		characterParser = CharacterParser.getInstance();

		requestWrapper = new RequestWrapper(getApplicationContext());
		new AsyncQueryTask<List<ContactsModel>>() {
			@Override
			public List<ContactsModel> onStartExecute() {
				// Rows come newest contactid first, so index 0 holds the highest stored id.
				List<ContactsModel> lasts = dbProcesstor.querylist(ContactsModel.class, "tb_contact",
						"contactid desc");
				if (lasts.size() <= 0) {
					// With an empty table, all device contacts are read from id 0, stored, and
					// then sorted for display.
					List<ContactsModel> contacts = ContactsProvider.getContacts(getApplicationContext(), 0L);

					for (ContactsModel model : contacts) {
						dbProcesstor.insert("tb_contact", model);
					}
					SorterAdapter.sort(contacts);
					return contacts;
				} else {
					// last is taken before sort reorders the list by letter, which would move the
					// highest-id row away from index 0.
					ContactsModel last = lasts.get(0);
					SorterAdapter.sort(lasts);
					// Starts the second task from inside this background step; that task's results
					// reach the list only through its own completion.
					queryMore(last.getContactid());
				}
				return lasts;
			}

			@Override
			public void onCompleteExecute(List<ContactsModel> lasts) {
				// The view is null after reset, so a result arriving after the views are released
				// is not shown.
				if (AddFirendFCActivity.this.mListView != null) {
					sourceList = lasts;
					contactsAdapter = new ContactsAdapter(AddFirendFCActivity.this, sourceList,
							R.layout.firend_contacts_item);
					mListView.setAdapter(contactsAdapter);

				}
			}

		}.start();
	}
	

	@Override
	public void initEvent() {
		// 不要下拉加载
		mListView.setPullRefreshEnable(false);
		mSearchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// 当输入框里面的值为空，更新为原来的列表，否则为过滤数据列表
				filterData(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				// 该字母首次出现的位置
				if (contactsAdapter != null) {

					// Jumps to the first row whose section matches the touched letter; -1 means no
					// contact has it. XListView counts header rows, so with one header and
					// position 5 the selection is 6.
					int position = contactsAdapter.getPositionForSection(s.charAt(0));
					if (position != -1) {
						mListView.setSelection(position + mListView.getHeaderViewsCount());
					}
				}

			}
		});
	}


	private void queryMore(final long lastcontactid) {

		new AsyncQueryTask<List<ContactsModel>>() {

			@Override
			public List<ContactsModel> onStartExecute() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// Passes the highest stored contactid so that getContacts returns the contacts
				// added to the phone since the last run.
				List<ContactsModel> contacts = ContactsProvider.getContacts(getApplicationContext(), lastcontactid);

				for (ContactsModel model : contacts) {
					dbProcesstor.insert("tb_contact", model);
				}
				SorterAdapter.sort(contacts);
				return contacts;
			}

			@Override
			public void onCompleteExecute(List<ContactsModel> lasts) {

				// If the first task has not created the adapter yet, these contacts are only
				// stored in tb_contact and appear the next time the list is loaded from the table.
				if (contactsAdapter != null) {
					// sourceList is the list the adapter shows, so new contacts appear without
					// creating a new adapter. It is changed here, on the UI thread, after the
					// first task has set it.
					sourceList.addAll(lasts);
					contactsAdapter.notifyDataSetChanged();
				}
				
			}

		}.start();
	}

	/**
	 * 根据输入框中的值来过滤数据并更新ListView
	 */
	private void filterData(String filterStr) {

		// Typing before the first query finishes changes nothing.
		if (sourceList != null) {
			List<ContactsModel> filterDateList = new ArrayList<ContactsModel>();

			if (TextUtils.isEmpty(filterStr)) {
				// An empty filter shows the whole list again; the new ArrayList above is simply
				// dropped.
				filterDateList = sourceList;
			} else {
				filterDateList.clear();
				for (ContactsModel sortModel : sourceList) {
					String name = sortModel.getUsername();
					// A leading + is removed so that typing digits matches, e.g. +8613800000000
					// matches the filter 86.
					String mobile = sortModel.getMobile().startsWith("+") ? sortModel.getMobile().substring(1) : sortModel.getMobile();
					// A row matches on a name substring, on a pinyin prefix of the lower-cased
					// input, or on a mobile-number prefix.
					if (name.indexOf(filterStr.toString()) != -1 || characterParser.getSelling(name).startsWith(filterStr.toLowerCase())
							|| mobile.startsWith(filterStr)) {
						filterDateList.add(sortModel);
					}
				}
			}

			contactsAdapter.notifyDataSetChanged(filterDateList);
		}
	}

	private void addFriend(final int position, final String friendId) {
		// Requests to the user's own uid stop here, before the loading dialog or any request is
		// started.
		if (friendId.equals(SmartWatchApplication.UserSession.Uid)) {
			AddFirendFCActivity.this.hideLoadingDialog();
			AddFirendFCActivity.this.showTipToast(getString(R.string.friend_addfirends_send_myself), Toast.LENGTH_LONG);
			return;
		}
		showLoadingDialog(getString(R.string.friend_addfirends_sending));

		Map<String, String> params = new HashMap<String, String>();
		params.put("addUserId", friendId);

		String request_url = ApiBuilder.buildParaMapToRequestURL("friend/addFriend", params);
		requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject t) {
				Debugger.d("ApiBuilder", "get addfriend response:" + t.toString());
				AddFirendFCActivity.this.hideLoadingDialog();
				int code = ResponseResult.buildResponse(t)._code;

				// On 200 the row gets the uid and the waiting status, which convert keeps until
				// the person is a friend. Codes 8009 and 8010 show the send_again and send_myself
				// messages. Any other code only closes the dialog.
				if (code == ResponseResultCode.Ok) {
					// position is the adapter position saved when the button was bound, so the
					// list must not be filtered or re-sorted while the request is pending.
					ContactsModel contacts = contactsAdapter.getItem(position);
					contacts.setUid(friendId);
					contacts.setFirendstatus(1);
					contactsAdapter.notifyDataSetChanged();
					AddFirendFCActivity.this.showTipToast(getString(R.string.friend_addfirends_send_succ), Toast.LENGTH_SHORT);
				} else if (code == 8009) {
					AddFirendFCActivity.this.showTipToast(getString(R.string.friend_addfirends_send_again), Toast.LENGTH_LONG);
				} else if (code == 8010) {
					AddFirendFCActivity.this.showTipToast(getString(R.string.friend_addfirends_send_myself), Toast.LENGTH_LONG);
				}

			}

		}, new RequestWrapper.WrapperErrorListener() {

			@Override
			public void onErrorResponse(String jsonError) {
				AddFirendFCActivity.this.hideLoadingDialog();
				AddFirendFCActivity.this.showTipToast(getString(R.string.friend_addfirends_send_failuer), Toast.LENGTH_SHORT);
			}
		});
	}

	private void smsInviteFriend(final ContactsModel model) {
		String content = getString(R.string.common_share_link);
		SmsProvider.sendSMS(this, model.getMobile(), content);
	}

	private void check_identifier(final int position) {
		showLoadingDialog(getString(R.string.friend_addfirends_sending));
		final ContactsModel contact = contactsAdapter.getItem(position);
		// Numbers without + get 86 in front, then + and spaces are removed: 138 0000 0000 becomes
		// 8613800000000, and +86 138 0000 0000 becomes the same string.
		String username = contact.getMobile();
		if (!username.startsWith("+")) {
			username = "86" + username;
		}

		Map<String, String> inputParams = new HashMap<String, String>();
		inputParams.put("username", username.replace("+", "").replace(" ", ""));

		String request_url = ApiBuilder.buildParaMapToRequestURL("user/check_username", inputParams);

		requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject t) {
				Debugger.d("ApiBuilder", "get response:" + t.toString());
				int code = ResponseResult.buildResponse(t)._code;

				// On 3201 the found userid and username are saved to the row and to tb_contact.
				// The request is then sent, and the dialog stays open until it answers. On 3211
				// there is no account, so an SMS invite is sent instead. Any other code only
				// closes the dialog.
				if (code == ResponseResultCode.User_Does_Exist) {
					ResponseResult.Extra extra = ResponseResult.buildResponseExtra(t);
					String friendId = extra.userid + "";
					String wechatId = extra.username;
					contact.setUid(friendId);
					contact.setWechat(wechatId);
					contactsAdapter.notifyDataSetChanged();

					ContentValues cv = new ContentValues();
					cv.put("uid", friendId);
					cv.put("wechat", wechatId);
					// Matches on the unchanged mobile string, so this row keeps its uid and wechat
					// after the next reload from the table.
					dbProcesstor.update("tb_contact", cv, " mobile = ? ", new String[] { contact.getMobile() });

					addFriend(position, friendId);
				}else if (code == ResponseResultCode.User_Not_Exist) {// can't get the user
					AddFirendFCActivity.this.hideLoadingDialog();
					smsInviteFriend(contact);
				} else {
					AddFirendFCActivity.this.hideLoadingDialog();
				}
			}

		}, new RequestWrapper.WrapperErrorListener() {

			@Override
			public void onErrorResponse(String jsonError) {
				Debugger.d("ApiBuilder", "onError:" + jsonError);
				// The error text from RequestWrapper is shown to the user as it is.
				AddFirendFCActivity.this.showTipToast(jsonError, Toast.LENGTH_SHORT);
				AddFirendFCActivity.this.hideLoadingDialog();

			}
		});
	}

	/**
	 * Adds per-row friend status and actions on top of SorterAdapter's letter sections.
	 */
	private class ContactsAdapter extends SorterAdapter<ContactsModel> {

		public ContactsAdapter(Context context, List<ContactsModel> mDatas, int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
		}

		@Override
		public void convert(final CommViewHolder helper, final ContactsModel model) {

			ImageView img_head = helper.getView(R.id.iv_content_item_img);
			UniversalImageLoadTool.displayImage(model.getImg(), img_head, R.drawable.face_default_small);

			helper.setText(R.id.tv_content_item_name, model.getUsername());

			TextView sortLabel = helper.getView(R.id.tv_content_item_letter);			
			helper.setText(R.id.tv_content_item_from,
					getString(R.string.friend_addfriend_fc_letter, model.getWechat()));

			// The letter header appears only on the first row of its section; later rows with the
			// same letter hide it.
			int section = getSectionForPosition(helper.getPosition());
			if (helper.getPosition() == getPositionForSection(section)) {
				sortLabel.setVisibility(View.VISIBLE);
				sortLabel.setText(model.getSortLetters());
			} else {
				sortLabel.setVisibility(View.GONE);
			}

			final TextView addText = helper.getView(R.id.tv_content_item_add);
			final TextView statusText = helper.getView(R.id.tv_content_item_status);

			Debugger.d("firend", "before status:" + model.getFirendstatus());
			// 0: 未添加, 1: 等待接受, 2: 已是好友
			if(!TextUtils.isEmpty(model.getUid())) {
				if( FirendModel.isMyFirend(model.getUid())) {
					model.setFirendstatus(2);
				}
			}else {
				model.setFirendstatus(0);
			}
			
			Debugger.d("firend", "after status:" + model.getFirendstatus());

			if (model.getFirendstatus() == 0) {
				addText.setVisibility(View.VISIBLE);
				statusText.setVisibility(View.GONE);
				addText.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 这里添加好友
						if(!TextUtils.isEmpty(model.getUid())) {
						// from local model
							showLoadingDialog(getString(R.string.friend_addfirends_sending));
							addFriend(helper.getPosition(), model.getUid());
						}else {
						check_identifier(helper.getPosition());
					}
					}
				});

			} else if (model.getFirendstatus() == 1) {
				addText.setVisibility(View.GONE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(getString(R.string.friend_wating_accpet));
			} else {
				addText.setVisibility(View.GONE);
				statusText.setVisibility(View.VISIBLE);
				statusText.setText(getString(R.string.friend_hasfriended));
			}

		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			SorterAdapter.sort(getData());
		}

	}

}
