package com.ralletix.qikuwatch.model;

import com.ralletix.qikuwatch.toolbox.JsonUtil;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * The logged-in user: login credentials, session ids and profile. Persisted by Java
 * serialization.
 */
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String uid;
	String token;
	String mobile_No;
	String password;
	String nick;
	String photoUrl;
	String birthday;
	String height;
	String weight;
	/** 1 male, 2 female */
	int sex;

	public UserInfo() {
	}

	/**
	 * Fills uid and token from data.uid and data.global_sesison.token, and the profile from data
	 * (nickName, headimg, gender, birthday, height, weight: the user/update names). The mobile
	 * number and password are left as they are. A missing nickName leaves nick empty.
	 */
	public static void parseInfo(JSONObject loginReply, UserInfo target) {
		JsonUtil data = new JsonUtil(new JsonUtil(loginReply).getJSONObject("data"));
		target.uid = data.getString("uid");
		target.token = new JsonUtil(data.getJSONObject("global_sesison")).getString("token");
		target.nick = data.getString("nickName");
		target.photoUrl = data.getString("headimg");
		target.sex = data.getInt("gender");
		target.birthday = data.getString("birthday");
		target.height = String.valueOf(data.getInt("height"));
		target.weight = String.valueOf(data.getInt("weight"));
	}

	public String getUid() {
		return uid;
	}

	public String getToken() {
		return token;
	}

	public String getMobile_No() {
		return mobile_No;
	}

	public void setMobile_No(String mobile_No) {
		this.mobile_No = mobile_No;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getHeight() {
		return height;
	}

	public void setHeight(String height) {
		this.height = height;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

}
