/*
 * Runs a radar screen that finds nearby watch users over Bluetooth LE and sends them friend
 * requests. initData starts the scan. onScanBle filters advertisements, decodes a user id and name
 * from the manufacturer data, and drops repeats through mBleListMap. It then posts a FirendModel
 * to mScanHandler, which adds a RadarChildView and fetches the profile that later refreshes that
 * child. Tapping a child, or confirming add-all, sends friend/addFriend requests. onDestroy stops
 * scanning, detaches from the Bluetooth manager and recycles the background bitmap.
 */
package com.ralletix.qikuwatch.ui;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.bluetooth.BluetoothEventListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.ScanCallback;
import com.ralletix.qikuwatch.bluetooth.ScanClass;
import com.ralletix.qikuwatch.bluetooth.Util;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.debug.Printer;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.ImageTool;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.widget.RadarChildView;
import com.ralletix.qikuwatch.widget.RadarView;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialogClickListener;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AddFirendFGActivity extends BaseActivity implements ScanCallback,
		BluetoothEventListener {

	public static final String Intent_Action = "com.ralletix.qikuwatch.groupadd";

	@InjectView(R.id.rav_addfrined_fg_sao)
	RadarView radarView;
	@InjectView(R.id.main)
	FrameLayout main;
	@InjectView(R.id.iv_addfirends_fg_ownerlogo)
	ImageView mOwnerPhoto;
	@InjectView(R.id.tv_addfriend_fg_tip)
	TextView mTipText;

	private WeakReference<Bitmap> mBitmapWeakReference = null;
	/**
	 * Maps each accepted device address to the user id it advertised, so a known address or user
	 * is ignored on later scan results.
	 */
	private Map<String, String> mBleListMap;
	/**
	 * Maps user id to the radar child shown for it. Entries leave when the child is tapped or
	 * add-all is confirmed. Each use inside this class's own methods locks on the map itself.
	 */
	private Map<String, RadarChildView> mViewListMap;
	private String photo;
	private RequestWrapper requestWrapper;
	private ScanClass scanClass;
	/**
	 * Value from Util.getBindBleMac; a scanned device whose name equals it is skipped.
	 */
	private String bindMac;
	/**
	 * The current user's id; an advertisement that decodes to this id is skipped.
	 */
	private String mUserid;

	/**
	 * Created on the thread that builds the activity, so scan results posted here are handled on
	 * that thread's looper, where views may be changed. Message what 0 carries a FirendModel
	 * holding only the id and name.
	 */
	private Handler mScanHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				FirendModel firendModel = (FirendModel) msg.obj;
				addChildRadarView(firendModel);
				// The child must exist before the profile request, because its reply refreshes the
				// child by looking it up in mViewListMap.
				getFriendInfo(firendModel);
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void initView() {
		setContentView(R.layout.firend_addfirend_fg);
		ButterKnife.inject(this);
		CommonTitleBar.addLeftBackAndMidTitle(this,
				getString(R.string.friend_addfirends_fg_title));
	}

	@Override
	public void initData() {
		Bitmap bitmap = ImageTool.readLocalDrawable(this,
				R.drawable.near_friend_bg);
		mBitmapWeakReference = new WeakReference<Bitmap>(bitmap);
		main.setBackground(new BitmapDrawable(mBitmapWeakReference.get()));
		// The underline makes the tip read as a link; tapping it opens the introduction screen.
		mTipText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		// ScanClass receives this activity as its ScanCallback, so scan results arrive in
		// onScanBle.
		scanClass = new ScanClass(getApplicationContext(), this);
		photo = SmartWatchApplication.getLoginInfo().getPhotoUrl();
		mBleListMap = new HashMap<String, String>();
		mViewListMap = new HashMap<String, RadarChildView>();
		bindMac = Util.getBindBleMac(getApplicationContext());
		mUserid = SmartWatchApplication.UserSession.Uid;
		// Scanning starts only after the maps, bindMac and mUserid are set, since onScanBle reads
		// all of them.
		startScan();
		UniversalImageLoadTool.displayImage(photo, mOwnerPhoto,
				R.drawable.face_default_larger);
		// Registering lets onReconnectAfterDelayClosed close this screen; onDestroy removes the
		// listener again.
		BluetoothLeServiceManager.getInstance().addBluetoothEventListener(this);
	}

	@Override
	protected void onDestroy() {
		stopScan();
		mBleListMap.clear();
		mViewListMap.clear();
		BluetoothLeServiceManager.getInstance().removeBluetoothEventListener(
				this);
		BluetoothLeServiceManager.getInstance().reconnectAfterClosed();
		// The background is detached before its bitmap is recycled, so the view does not keep
		// drawing a recycled bitmap.
		main.setBackground(null);
		Bitmap bmp = mBitmapWeakReference.get();
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
		mBitmapWeakReference = null;
		super.onDestroy();
	}

	@Override
	public void initEvent() {
		// Keeps the display awake while the radar is on screen.
		keepScreenOn();
	}

	@Optional
	@OnClick({ R.id.tv_addfriend_fg_tip })
	public void onKnowNearAddClick() {
		Intent web = new Intent();
		web.setClass(getApplicationContext(),
				AddFirendFGIntroduceDialog.class);
		startActivity(web);
	}

	@Optional
	@OnClick({ R.id.btn_addfriend_fg_all })
	public void onAddAllFirend() {
		// With no radar children, the user sees the not-found dialog instead of a confirmation.
		if (mViewListMap.size() > 0) {
			final AnimationDialog dialog = DialogFactory
					.createConfirmDialog(this);
			dialog.setTitle(getString(R.string.friend_addfirends_fg_title));
			dialog.setContentText(getString(R.string.friend_addfirends_fg_addall_tip));
			dialog.setLeftBtnText(getString(R.string.dialog_confirm_cancel));
			dialog.setMidBtnText(getString(R.string.dialog_confirm_ok));
			dialog.setMiddleListener(new AnimationDialogClickListener() {
				@Override
				public void onAnimationDialogClick(Object oj) {
					// Every child's triggedAddFriend runs under the map lock, and the map is then
					// emptied, so a later add-all tap shows the not-found dialog.
					synchronized (mViewListMap) {
						Iterator<Map.Entry<String, RadarChildView>> iterator = mViewListMap
								.entrySet().iterator();
						while (iterator.hasNext()) {
							Map.Entry<String, RadarChildView> entry = iterator
									.next();
							if (entry.getValue() != null)
								entry.getValue().triggedAddFriend();
						}
						mViewListMap.clear();
					}

				}
			});
			dialog.show();
		} else {
			showNotFoundAnybodyDialog();
		}
	}

	private void showNotFoundAnybodyDialog() {
		AnimationDialog dialog = DialogFactory
				.createSimpleConfirmDialog(this);
		dialog.setTitle(getString(R.string.dialog_confirm_title));
		dialog.setContentText(getString(R.string.friend_addfirends_notfound));
		dialog.setLeftBtnText(getString(R.string.dialog_confirm_ok));
		dialog.show();
	}

	private void addChildRadarView(final FirendModel friend) {
		// Nothing is added or tracked when the radar view is not bound.
		if (radarView != null) {
			RadarChildView child = new RadarChildView(getApplicationContext());
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			child.setLayoutParams(params);
			radarView.addSubView(child);
			child.updateNearFriend(friend);
			// A tap sends the request, removes the child from the radar by its tag, and drops it
			// from mViewListMap so that add-all skips it.
			child.setRadarViewClickListener(new RadarChildView.OnRadarViewClickListener() {

				@Override
				public void onRadarViewClick(String tag,
						final FirendModel firend) {
					addFriend(firend);
					radarView.removeSubView(tag);
					synchronized (mViewListMap) {
						mViewListMap.remove(firend.getId());
					}
				}
			});

			synchronized (mViewListMap) {
				// Keyed by user id, so a second model with the same id would replace the earlier
				// entry. onScanBle already filters repeated ids.
				mViewListMap.put(friend.getId(), child);
			}
		}
	}

	/**
	 * Ignores null models and ids with no child, for example one tapped and removed before the
	 * profile reply arrived.
	 */
	private void updateChildRadarView(FirendModel friend) {
		if (friend != null) {
			synchronized (mViewListMap) {
				RadarChildView child = mViewListMap.get(friend.getId());
				if (child != null) {
					child.updateNearFriend(friend);
				}
			}
		}
	}

	/**
	 * Requests user/get with the model's id. Only an Ok result copies name, phone (prefixed with
	 * "+", so "12345" becomes "+12345") and headimg into the same model before refreshing its
	 * child. On any other result the child keeps the name from the advertisement.
	 */
	private void getFriendInfo(final FirendModel model) {
		if (requestWrapper == null) {
			requestWrapper = new RequestWrapper(getApplicationContext());
		}

		requestWrapper = new RequestWrapper(
				SmartWatchApplication.getAppContext());
		Map<String, String> params = new HashMap<String, String>();
		params.put("userid", model.getId());
		String request_url = ApiBuilder.buildParaMapToRequestURL("user/get",
				params);
		RequestWrapper.WrapperResponseListener<JSONObject> successListener = new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject t) {
				if (ResponseResult.buildResponse(t)._code == ResponseResultCode.Ok) {
					JsonUtil jsonUtil = new JsonUtil(t);
					JsonUtil data = new JsonUtil(
							jsonUtil.getJSONObject("data"));
					model.setName(data.getString("name"));
					model.setMobile("+" + data.getString("phone"));
					model.setImg(data.getString("headimg"));
					updateChildRadarView(model);
				}
			}
		};
		requestWrapper.doGet(request_url, successListener, null);
	}

	private void addFriend(FirendModel friend) {
		if (requestWrapper == null) {
			requestWrapper = new RequestWrapper(getApplicationContext());
		}

		// The success and error listeners below both hide this loading dialog.
		showLoadingDialog(getString(R.string.friend_addfirends_sending));
		Map<String, String> params = new HashMap<String, String>();
		params.put("addUserId", friend.getId());
		String request_url = ApiBuilder.buildParaMapToRequestURL(
				"friend/addFriend", params);
		RequestWrapper.WrapperResponseListener<JSONObject> successListener = new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject t) {
				hideLoadingDialog();
				int code = ResponseResult.buildResponse(t)._code;
				// Ok, 8009 and 4044 each show their own message. Any other code only hides the
				// loading dialog.
				if (code == ResponseResultCode.Ok) {
					showTipToast(
							getString(R.string.friend_addfirends_send_succ),
							Toast.LENGTH_SHORT);
				} else if (code == 8009) {
					showTipToast(
							getString(R.string.friend_addfirends_send_again),
							Toast.LENGTH_LONG);
				} else if (code == 4044) {
					showTipToast(getString(R.string.friend_addfirends_oked),
							Toast.LENGTH_LONG);
				}
			}
		};

		RequestWrapper.WrapperErrorListener errorListener = new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String jsonError) {
				hideLoadingDialog();
				// The wrapper's error text is shown to the user unchanged.
				showTipToast(jsonError, Toast.LENGTH_SHORT);
			}
		};
		requestWrapper.doGet(request_url, successListener, errorListener);
	}

	private void startScan() {
		// radarView is dereferenced without a null check, so the views must already be injected.
		radarView.start();
		if (scanClass != null)
			scanClass.startScan();
	}

	private void stopScan() {
		if (scanClass != null)
			scanClass.stopScan();
		if (radarView != null)
			radarView.stop();
	}

	/**
	 * Bond and connect events are ignored; only the reconnect event is handled.
	 */
	@Override
	public void onBluetoothBondEvent(boolean isbind, String address) {
	}

	@Override
	public void onBluetoothConnectEvent(int status) {
	}

	/**
	 * Accepts a device only if its name is non-empty, differs from bindMac and starts with "W5",
	 * and its address is new. Its packet must also decode, and the user id must be neither the
	 * current user's nor one already mapped from another address. Accepted users go to the
	 * handler, so view changes happen on the handler's thread.
	 */
	@Override
	public void onScanBle(BluetoothDevice device, int rssi, byte[] scanRecord) {
		String ble_name = device.getName();
		String ble_addr = device.getAddress();
		if (!TextUtils.isEmpty(ble_name) && !ble_name.equals(bindMac)
				&& ble_name.startsWith("W5")) {
			synchronized (mBleListMap) {
				if (!mBleListMap.containsKey(ble_addr)) {
					String[] user = parseBroadCastPacket(scanRecord);
					if (user != null && !user[0].equals(mUserid)) {
						boolean exist = false;
						Iterator<Map.Entry<String, String>> iterator = mBleListMap
								.entrySet().iterator();
						// Scanning the values catches the same user advertising from a second
						// address.
						while (iterator.hasNext()) {
							Map.Entry<String, String> entry = iterator.next();
							if (entry.getValue().equals(user[0])) {
								exist = true;
								break;
							}
						}
						if (exist == false) {
							Debugger.d("scan", "put key:" + ble_addr
									+ " value :" + user[0]);
							// The address is recorded before posting, so later results from it
							// fail the containsKey check.
							mBleListMap.put(ble_addr, user[0]);
							Message message = mScanHandler.obtainMessage();
							FirendModel firendModel = new FirendModel();
							firendModel.setId(user[0]);
							firendModel.setName(user[1]);
							message.obj = firendModel;
							message.what = 0;
							mScanHandler.sendMessage(message);
						}
					}
				}
			}
		}
	}

	/**
	 * 返回广播包中的 userid 和用户名
	 * 
	 * @param scanRecord
	 * @return
	 */
	private static String[] parseBroadCastPacket(byte[] scanRecord) {
		// Walks three AD structures, each made of a length byte followed by that many bytes that
		// begin with a type byte. The first length is at 0. The second has its length at size1+1
		// and type at size1+2. The third has its length at size1+size2+2 and type at
		// size1+size2+3. A negative length (a byte of 0x80 or more) or an index past the end gives
		// null.
		if (scanRecord != null && scanRecord.length > 0) {
			Debugger.d("scan", "get broadcast byte:"
					+ Printer.byte2HexString(scanRecord));
			// first AD structure
			int size1 = scanRecord[0];
			if (size1 < 0 || size1 + 2 >= scanRecord.length) {
				return null;
			}
			// second AD structure, type 0x09 is the device name
			int size2 = scanRecord[size1 + 1];
			int size2_type = scanRecord[size1 + 2];
			if (size2 < 0) {
				return null;
			}
			// The device name is only logged and does not affect the result.
			if (size2_type == 0x09 && size1 + 3 + size2 <= scanRecord.length) {
				byte[] ble_name = new byte[size2];
				System.arraycopy(scanRecord, size1 + 3, ble_name, 0, size2);
				Debugger.d("scan", "get ble name :" + new String(ble_name));
			}
			// third AD structure, type 0xFF is the manufacturer data
			if (size1 + size2 + 3 >= scanRecord.length) {
				return null;
			}
			int size3 = scanRecord[size1 + size2 + 2];
			// The mask makes the type byte unsigned so that it can equal 0xFF.
			int made = scanRecord[size1 + size2 + 3] & 0xFF;
			if (made == 0xFF) {
				if (size3 < 1
						|| size1 + size2 + 4 + (size3 - 1) > scanRecord.length) {
					return null;
				}
				// content is the manufacturer payload after the type byte: size3 - 1 bytes
				// starting at size1+size2+4.
				byte[] content = new byte[size3 - 1];
				System.arraycopy(scanRecord, size1 + size2 + 4, content, 0,
						size3 - 1);
				if (content.length <= 6) {
					return null;
				}
				// byte 6 holds the user id length, followed by the user id
				int userid_size = content[6];
				// Example: with userid_size 8, the id occupies content[7..14], the name length
				// sits at content[15] and the name starts at content[16]. This check ensures
				// content[15] exists.
				if (userid_size < 0 || userid_size + 6 + 1 >= content.length) {
					return null;
				}
				byte[] userid = new byte[userid_size];
				System.arraycopy(content, 6 + 1, userid, 0, userid_size);
				String userid_str = Util.getString(userid);
				Debugger.d("scan", "get userid len:" + userid_str.length());
				Debugger.d("scan", "get userid :" + userid_str);
				// user name length, followed by the user name
				int username_size = content[userid_size + 6 + 1];
				// With the same 8-byte id and a 4-byte name, content needs at least 20 bytes, with
				// the name in content[16..19].
				if (username_size < 0
						|| userid_size + 6 + 2 + username_size > content.length) {
					return null;
				}
				byte[] username = new byte[username_size];
				System.arraycopy(content, userid_size + 6 + 2, username, 0,
						username_size);
				String username_str = Util.getString(username);
				// A packet whose id fails isNumberic gives null, and so does one whose third
				// structure is not type 0xFF.
				if (isNumberic(userid_str)) {
					return new String[] { userid_str, username_str };
				}
			}
		}
		return null;
	}

	private static boolean isNumberic(String userid) {
		String reguarl = "[0-9]{8,11}";
		Pattern pattern = Pattern.compile(reguarl);
		Matcher matcher = pattern.matcher(userid);
		// find() matches anywhere in the string, so any id containing a run of 8 to 11 digits
		// passes, such as "12345678" or "x123456789".
		return matcher.find();
	}

	@Override
	public void onReconnectAfterDelayClosed(int type, int delaySeconds) {
		// Only type 1 with a zero delay shows the group-ended tip and closes the screen; all other
		// combinations are ignored.
		if (type == 1 && delaySeconds == 0) {
			showTipToast(getString(R.string.friend_addfirends_fg_groupend),
					Toast.LENGTH_SHORT);
			finish();
		}
	}
}
