/*
 * Builds friend records from three sources: a length-prefixed byte buffer, a server JSON object,
 * or a Parcel. The byte and JSON constructors set toid to the current session uid, while the
 * Parcel constructor reads it back. Sort letters come from the remark name when it is non-empty,
 * and from the name otherwise. Static helpers fetch the friend list and replace the current user's
 * rows in tb_firend, send an add-friend request and push its outcome to the watch through
 * CmdSyncTool, and look up ids in the recognizer's cached list.
 */
package com.ralletix.qikuwatch.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.bluetooth.Util;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.voice.YunzhishengRecognizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 好友
 */
public class FirendModel extends SortModel implements Parcelable, Cloneable {

	String id;
	String name;
	String mobile;
	String company;
	String email;
	String job;
	String wechatid;
	String contactphone;
	String remarkname;
	String toid;
	String img;

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getJob() {
		return job;
	}

	public void setJob(String job) {
		this.job = job;
	}

	public String getWechatid() {
		return wechatid;
	}

	public void setWechatid(String wechatid) {
		this.wechatid = wechatid;
	}

	public String getContactphone() {
		return contactphone;
	}

	public void setContactphone(String contactphone) {
		this.contactphone = contactphone;
	}

	public String getRemarkname() {
		return remarkname;
	}

	public void setRemarkname(String remarkname) {
		this.remarkname = remarkname;
	}

	public String getToid() {
		return toid;
	}

	public void setToid(String toid) {
		this.toid = toid;
	}

	@Override
	public String getSortLetters() {
		// Returns the same choice the JSON constructor stores in sortLetters, so instances made in
		// other ways still sort by remark name first.
		if (!TextUtils.isEmpty(remarkname)) {
			return getLetter(remarkname);
		} else {
			return getLetter(name);
		}
	}

	public FirendModel() {
		this.toid = SmartWatchApplication.UserSession.Uid;
	}

	/**
	 * Buffer layout: [uid length][uid bytes][name length][name bytes]. For example,
	 * {2,'a','b',3,'x','y','z'} copies indices 1–2 as the id, reads the name length 3 at index 3,
	 * and copies indices 4–6 as the name. Length bytes are signed, so a value above 127 reads as
	 * negative and the array allocation throws NegativeArraySizeException.
	 */
	public FirendModel(byte[] search_users) {
		this.toid = SmartWatchApplication.UserSession.Uid;
		int userid_len = search_users[0];
		byte[] userid_bytes = new byte[userid_len];
		System.arraycopy(search_users, 1, userid_bytes, 0, userid_len);
		id = Util.getString(userid_bytes);
		Debugger.d(BluetoothLeService.TAG, "get userid:" + id);
		int username_len = search_users[1 + userid_len];
		byte[] username_bytes = new byte[username_len];
		// userid_bytes.length + 2 equals 1 + userid_len + 1, which skips both length bytes to
		// reach the name.
		System.arraycopy(search_users, userid_bytes.length + 2, username_bytes, 0, username_len);
		name = Util.getString(username_bytes);
		Debugger.d(BluetoothLeService.TAG, "get username:" + name);
	}

	public FirendModel(JSONObject jsonObject) {
		JsonUtil jsonUtil = new JsonUtil(jsonObject);
		this.toid = SmartWatchApplication.UserSession.Uid;
		name = jsonUtil.getString("name");
		// The server phone is stored with a leading "+".
		mobile = "+" + jsonUtil.getString("phone");
		// The uid is read as an int and turned into its decimal string, so ids compare as strings
		// elsewhere, for example in isMyFirend.
		id = "" + jsonUtil.getInt("uid");
		img = jsonUtil.getString("headimg");
		company = jsonUtil.getString("remarkCompany");
		email = jsonUtil.getString("remarkEmail");
		contactphone = jsonUtil.getString("remarkPhone");
		remarkname = jsonUtil.getString("remarkMarkName");
		job = jsonUtil.getString("remarkPosition");
		wechatid = jsonUtil.getString("remarkWechat");

		if (!TextUtils.isEmpty(remarkname)) {
			sortLetters = getLetter(remarkname);
		} else {
			sortLetters = getLetter(name);
		}
	}

	/**
	 * Reads toid, id, name, company, email, img, mobile, job, wechatid, contactphone, remarkname,
	 * which must match writeToParcel exactly. sortLetters is not parcelled, so getSortLetters
	 * recomputes it.
	 */
	public FirendModel(Parcel p) {
		toid = p.readString();
		id = p.readString();
		name = p.readString();
		company = p.readString();
		email = p.readString();
		img = p.readString();
		mobile = p.readString();
		job = p.readString();
		wechatid = p.readString();
		contactphone = p.readString();
		remarkname = p.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(toid);
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(company);
		dest.writeString(email);
		dest.writeString(img);
		dest.writeString(mobile);
		dest.writeString(job);
		dest.writeString(wechatid);
		dest.writeString(contactphone);
		dest.writeString(remarkname);
	}

	public static final Parcelable.Creator<FirendModel> CREATOR = new Parcelable.Creator<FirendModel>() {
		@Override
		public FirendModel createFromParcel(Parcel source) {
			return new FirendModel(source);
		}

		@Override
		public FirendModel[] newArray(int size) {
			return new FirendModel[size];
		}
	};

	/**
	 * Reads the "data" array. An element whose getJSONObject throws is logged and skipped, and the
	 * remaining elements are still parsed.
	 */
	public static List<FirendModel> parse(JSONObject jsonObject) {
		List<FirendModel> friends = new ArrayList<FirendModel>();
		JSONArray array = new JsonUtil(jsonObject).getJSONArray("data");
		for (int index = 0; index < array.length(); index++) {
			try {
				FirendModel model = new FirendModel(array.getJSONObject(index));
				friends.add(model);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return friends;
	}

	/**
	 * Shallow copy through Object.clone; every field is a String, so the copy and the original
	 * share only immutable values. It returns null if cloning throws.
	 */
	@Override
	public Object clone() {
		FirendModel info = null;
		try {
			info = (FirendModel) super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return info;
	}

	/**
	 * Equality uses only the six remark fields (remark name, company, email, contact phone, job,
	 * WeChat id), not id or name. A null among this object's fields throws NullPointerException,
	 * and an argument that is not a FirendModel throws ClassCastException.
	 */
	public boolean equals(Object o) {
		FirendModel e = (FirendModel) o;
		if (remarkname.equals(e.remarkname) && company.equals(e.company) && email.equals(e.email) && contactphone.equals(e.contactphone) && job.equals(e.job) && wechatid.equals(e.wechatid))
			return true;
		else
			return false;
	}

	/**
	 * Sends a GET to friend/addFriend with the target id and a 5000 ms timeout. The outcome is
	 * written to model.addStatus and sent to the watch as a one-element list: Ok gives 0, code
	 * 8009 gives 4, code 4044 gives 2, and a network error gives 3. Any other response code sends
	 * nothing.
	 */
	public static void addFriend(final BLESearchFirendModel model) {
		RequestWrapper mRequestWrapper = new RequestWrapper(SmartWatchApplication.getAppContext());
		Map<String, String> params = new HashMap<String, String>();
		params.put("addUserId", model.getId());
		String request_url = ApiBuilder.buildParaMapToRequestURL("friend/addFriend", params);
		int timeOutMilles = 5000;
		mRequestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject t) {
				Debugger.d(BluetoothLeService.TAG, "get addfriend response:" + t.toString());
				ResponseResult apiResponse = ResponseResult.buildResponse(t);
				if (apiResponse._code == ResponseResultCode.Ok) {
					List<BLESearchFirendModel> models = new ArrayList<BLESearchFirendModel>();
					model.addStatus = 0;
					models.add(model);
					CmdSyncTool.sync_Added_Friend_ResultList(models);
				} else if (apiResponse._code == 8009) {
					List<BLESearchFirendModel> models = new ArrayList<BLESearchFirendModel>();
					model.addStatus = 4;
					models.add(model);
					CmdSyncTool.sync_Added_Friend_ResultList(models);
				} else if (apiResponse._code == 4044) {
					List<BLESearchFirendModel> models = new ArrayList<BLESearchFirendModel>();
					model.addStatus = 2;
					models.add(model);
					CmdSyncTool.sync_Added_Friend_ResultList(models);
				}
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String jsonError) {
				Debugger.d(BluetoothLeService.TAG, "get addfriend network error!");
				List<BLESearchFirendModel> models = new ArrayList<BLESearchFirendModel>();
				model.addStatus = 3;
				models.add(model);
				CmdSyncTool.sync_Added_Friend_ResultList(models);
			}
		}, timeOutMilles);
	}
	
	/**
	 * Linear scan of the recognizer's friend list, comparing string ids; it returns false when the
	 * list has no match.
	 */
	public static boolean isMyFirend(String firendId){
		Debugger.d("firend", "firend :"+firendId);
		for (FirendModel firend : YunzhishengRecognizer.getMyFirendList()) {
			Debugger.d("firend", "my firend id:"+firend.getId());
			if(firend.getId().equals(firendId)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * On an Ok response this clears the current user's rows and reinserts the parsed list. A
	 * non-Ok response or a network error leaves the table unchanged.
	 */
	public static void getFriendList(){
		RequestWrapper requestWrapper = new RequestWrapper(SmartWatchApplication.getAppContext());
		String request_url = ApiBuilder.buildParaMapToRequestURL("friend/friendList", null);
		requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
			@Override
			public void onResponse(JSONObject t) {
				Debugger.d("friend", "get friend list:"+t.toString());
				ResponseResult apiResponse = ResponseResult.buildResponse(t);
				if (apiResponse._code == ResponseResultCode.Ok) { 
					final List<FirendModel> list = FirendModel.parse(t);
					final Query query = new Query();
					final String toid = SmartWatchApplication.UserSession.Uid;
					// The delete runs on the callback's thread before the insert thread starts, so
					// old and new rows are never mixed. If the list is empty, the user's table is
					// left empty.
					query.delete("tb_firend", "toid = ? ",new String[]{toid});
					if(list.size() > 0){
						// Inserts run one by one on a separate thread, so the response callback
						// returns without waiting for them.
						new Thread() {
							public void run() {
								for (FirendModel e : list) {
									query.insert("tb_firend", e);
								}
							};
						}.start();	
					}
				}
			}
		}, new RequestWrapper.WrapperErrorListener() {
			@Override
			public void onErrorResponse(String jsonError) {
			}
		});
	}
}
