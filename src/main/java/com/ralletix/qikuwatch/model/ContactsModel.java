package com.ralletix.qikuwatch.model;

/**
 * A phone contact cached in tb_contact. Field names match the columns for the reflective ORM.
 * firendstatus: 0 not added, 1 waiting, 2 friend.
 */
public class ContactsModel extends SortModel {
	long contactid;
	String mobile;
	String img;
	String username;
	int firendstatus;
	String wechat;
	String uid;

	public ContactsModel() {
	}

	/**
	 * sortLetters has no column, so rows loaded from the table derive it from username.
	 */
	@Override
	public String getSortLetters() {
		if (sortLetters == null) {
			sortLetters = getLetter(username);
		}
		return sortLetters;
	}

	public long getContactid() {
		return contactid;
	}

	public void setContactid(Long contactid) {
		this.contactid = contactid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getImg() {
		return img;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public int getFirendstatus() {
		return firendstatus;
	}

	public void setFirendstatus(int firendstatus) {
		this.firendstatus = firendstatus;
	}

	public String getWechat() {
		return wechat;
	}

	public void setWechat(String wechat) {
		this.wechat = wechat;
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

}
