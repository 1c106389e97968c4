/*
 * Reads the device address book through the Android contacts provider and joins it with the app's
 * local friend table. getContacts walks the contact rows and calls getPhoneNumber for each
 * contact's mobile numbers, which leaves out the logged-in user's own number. It emits one
 * ContactsModel per number, adding uid and wechat when tb_firend holds a row with that mobile.
 * Smaller helpers look up a display name by number or by contact id, test whether a friend's
 * number is already stored, and write a friend as a new raw contact with name, mobile and optional
 * email data rows.
 */
package com.ralletix.qikuwatch.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Contacts;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.ContactsModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.model.SortModel;

import java.util.ArrayList;
import java.util.List;

public class ContactsProvider {
	/**
	 * Log tag shared by the debug output of this class.
	 */
	private static final String TAG = "contact";
	// 查询电话表时返回的列
	private static final String[] PHONES_PROJECTION = new String[] {
			Phone.DISPLAY_NAME, Phone.NUMBER, Photo.PHOTO_ID,
			Phone.CONTACT_ID };

	/**
	 * Incremental variant that selects only contacts whose _ID is greater than lastcontactid, so
	 * passing 120 returns contacts 121 and up; the id is bound as a string argument.
	 */
	public static List<ContactsModel> getContacts(Context context,
			long lastcontactid) {
		String selection = ContactsContract.Contacts._ID + " > ?";
		String[] selectargs = { "" + lastcontactid };
		return getContacts(context, selection, selectargs);
	}

	/**
	 * 得到手机通讯录联系人信息
	 */
	public static List<ContactsModel> getContacts(Context context,
			String selection, String[] selectargs) {
		List<ContactsModel> contacts = new ArrayList<ContactsModel>();
		// One Query instance serves every tb_firend lookup made while the cursor is walked.
		Query dbProcesstor = new Query();

		ContentResolver resolver = context.getContentResolver();
		// 获取手机联系人
		Uri personUri;
		// Above API level 4 the ContactsContract contacts table is queried, whose rows carry the
		// HAS_PHONE_NUMBER, _ID and PHOTO_URI columns read below; older platforms use the legacy
		// People URI.
		if (Build.VERSION.SDK_INT > 4) {
			personUri = Uri
					.parse("content://com.android.contacts/contacts");
		} else {
			personUri = Contacts.People.CONTENT_URI;
		}

		Cursor phoneCursor = resolver.query(personUri, null, selection,
				selectargs, null);
		// A null cursor yields an empty list.
		if (phoneCursor != null) {
			while (phoneCursor.moveToNext()) {
				ContactsModel contactsFirendModel = new ContactsModel();
				// 是否有手机号码
				int phonecount = phoneCursor
						.getInt(phoneCursor
								.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				Debugger.d(TAG, "get phonecount:" + phonecount);
				// Contacts flagged as having no phone number are skipped without querying the
				// phone table.
				if (phonecount != 0) {
					// 得到联系人名称
					String contactName = phoneCursor
							.getString(phoneCursor
									.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
					Long contactid = phoneCursor
							.getLong(phoneCursor
									.getColumnIndex(ContactsContract.Contacts._ID));
					Debugger.d(TAG, "get contactid:" + contactid);
					String photouri = phoneCursor
							.getString(phoneCursor
									.getColumnIndex(ContactsContract.Contacts.PHOTO_URI));
					Debugger.d(TAG, "get photouri:" + photouri);
					ArrayList<String> phones = getPhoneNumber(resolver,
							contactid);
					Debugger.d(TAG, "get phone size:" + phones.size());
					// A contact whose numbers were all filtered out by getPhoneNumber adds
					// nothing; otherwise one model per remaining number is added, each repeating
					// the contact's id, photo, name and sort letter.
					if (phones.size() != 0) {
						if (phones.size() > 1) {
							for (int i = 0; i < phones.size(); i++) {
								// A fresh model per number, so each list entry is a separate
								// object.
								contactsFirendModel = new ContactsModel();

								contactsFirendModel.setContactid(contactid);
								contactsFirendModel.setImg(photouri);
								contactsFirendModel.setMobile(phones.get(i));
								contactsFirendModel.setUsername(contactName);
								contactsFirendModel
										.setSortLetters(SortModel
												.getLetter(contactName));
								String phone = phones.get(i);
								// Only the lookup key is normalised: a number without a leading +
								// gets +86 prefixed, so "12345" is searched as "+8612345", while
								// the model keeps the number exactly as the address book stores
								// it.
								if (!phone.startsWith("+")) {
									phone = "+86" + phone;
								}

								// 查看是否为你的好友
								FirendModel model = dbProcesstor
										.query(FirendModel.class, "tb_firend",
												"mobile = ?",
												new String[] { phone });
								// 如果是你的好友
								if (model != null) {
									// 得到用户id
									contactsFirendModel.setUid(model.getId());
									// 得到用户昵称
									contactsFirendModel.setWechat(model
											.getName());
								}

								contacts.add(contactsFirendModel);
							}
						} else {
							// With a single number the model created for this row is filled
							// directly; the steps match the loop above.
							contactsFirendModel.setContactid(contactid);
							contactsFirendModel.setImg(photouri);
							contactsFirendModel.setMobile(phones.get(0));
							contactsFirendModel.setUsername(contactName);
							contactsFirendModel.setSortLetters(SortModel
									.getLetter(contactName));

							String phone = phones.get(0);
							if (!phone.startsWith("+")) {
								phone = "+86" + phone;
							}
							// 查看是否为你的好友
							FirendModel model = dbProcesstor
									.query(FirendModel.class, "tb_firend",
											"mobile = ?",
											new String[] { phone });
							// 如果是你的好友
							if (model != null) {
								// 得到用户id
								contactsFirendModel.setUid(model.getId());
								// 得到用户昵称
								contactsFirendModel.setWechat(model.getName());
							}
							contacts.add(contactsFirendModel);
						}
					}
				}
			}
			phoneCursor.close();
		}
		return contacts;
	}

	/**
	 * 获取号码
	 * 
	 * @param contentResolver
	 * @param contactid
	 * @return
	 */
	public static ArrayList<String> getPhoneNumber(
			ContentResolver contentResolver, long contactid) {
		// The logged-in user's mobile is read so it can be excluded; this needs login info to be
		// present. The query below keeps only rows of this contact whose type is 2, the value of
		// Phone.TYPE_MOBILE, so home or work numbers are not returned.
		String mymobile = SmartWatchApplication.getAppContext().getLoginInfo()
				.getMobile_No();
		ArrayList<String> numbers = new ArrayList<String>();

		// 获取该联系人phone表的所有信息
		Cursor phones = contentResolver.query(Phone.CONTENT_URI, null,
				ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = "
						+ contactid
						+ " and "
						+ ContactsContract.CommonDataKinds.Phone.TYPE
						+ "=2", null, null);

		// 遍历所有的电话
		if (phones.moveToFirst()) {
			do {
				// 得到电话号码
				String phoneNumber = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
				// The exclusion is a two-way substring test: with my number 555123, an entry
				// +86555123 contains it and an entry 5123 is contained in it, so both are dropped;
				// only numbers unrelated to mine are kept.
				Debugger.d(TAG, "phoneNumber:" + phoneNumber);
				// 如果我的手机号出现在通讯录，则把我的号码排除掉
				if (!phoneNumber.contains(mymobile)
						&& !mymobile.contains(phoneNumber)) {
					numbers.add(phoneNumber);
				}
			} while (phones.moveToNext());
		}
		phones.close();

		return numbers;
	}

	/**
	 * 
	 * 根据手机号码去查询联系人的名字
	 * 
	 * @param context
	 * @param address
	 * @return
	 */
	public static String getContactNameByPhoneNumber(Context context,
			String address) {
		String name = null; // 联系人姓名
		String[] projection = { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Phone.NUMBER
		};
		// Stripping +86 lets the plain national form be matched as well.
		String mobile = address;
		if (mobile.startsWith("+86")) {
			mobile = address.substring(3);
		}

		String mobile1 = "";
		// An 11-digit number is also tried in 3-4-4 grouping with spaces: "+8612345678901" becomes
		// "12345678901" and "123 4567 8901", and any of the three forms equal to a stored NUMBER
		// matches.
		if (mobile.length() == 11) {
			mobile1 = mobile.substring(0, 3) + " "
					+ mobile.substring(3, 7) + " " + mobile.substring(7, 11);
		}

		Debugger.d("name", "address:" + address);
		Debugger.d("name", "mobile:" + mobile);
		Debugger.d("name", "mobile1:" + mobile1);

		Cursor cursor = context.getContentResolver()
				.query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						projection,
						ContactsContract.CommonDataKinds.Phone.NUMBER + " = ? or "
								+ ContactsContract.CommonDataKinds.Phone.NUMBER
								+ " = ? or "
								+ ContactsContract.CommonDataKinds.Phone.NUMBER
								+ " = ?",
						new String[] { mobile, mobile1, address }, null);
		if (cursor != null) {
			int i = 0;
			// i is fixed at 0, so only the first matching row is read; with no match name stays
			// null.
			if (i < cursor.getCount()) {
				cursor.moveToPosition(i);
				// 取得联系人姓名
				int nameFieldColumnIndex = cursor
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
				name = cursor.getString(nameFieldColumnIndex);
			}
		}
		return name;
	}

	/**
	 * 得到联系人名字
	 * 
	 * @param contentResolver
	 * @param contactid
	 * @return
	 */
	public static String getPhoneName(ContentResolver contentResolver,
			long contactid) {

		// Null is returned when no contact has this id.
		String contactName = null;
		// 获取该联系人的信息
		Cursor phones = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null,
				ContactsContract.Contacts._ID + " = " + contactid, null, null, null);

		// 遍历查询结果
		if (phones.moveToFirst()) {
			// The _ID filter allows at most one row; if several came back, the last one's name
			// would be returned.
			do {
				// 得到联系人名称
				contactName = phones
						.getString(phones
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				Debugger.d(TAG, "phoneName:" + contactName);
			} while (phones.moveToNext());
		}
		phones.close();

		return contactName;
	}

	/**
	 * 是否是通讯录已有联系人
	 * 
	 * @param context
	 * @param friend
	 * @return
	 */
	public static boolean isContacter(Context context, FirendModel friend) {
		ContentResolver resolver = context.getContentResolver();
		// Matches the number column by exact string equality, so a stored number with spaces or
		// another prefix is not counted.
		Cursor phoneCursor = resolver.query(Phone.CONTENT_URI,
				PHONES_PROJECTION, Phone.DATA + " = ?",
				new String[] { String.valueOf(friend.getMobile()) }, null);
		int phoneCount = phoneCursor.getCount();
		if (phoneCount > 0) {
			return true;
		}
		phoneCursor.close();
		return false;
	}

	/**
	 * 添加一个新通讯录
	 * 
	 * @param context
	 * @param model
	 * @return
	 */
	public static boolean addContacter(Context context, FirendModel model) {
		// 用ContentResolver对象去创建RawContacts
		ContentResolver resolver = context.getContentResolver();

		// ContentValues 类似于Map
		ContentValues values = new ContentValues();

		// 使用了内容提供者ContentProvider类似数据库操作

		// 先向RawContacts.CONTENT_URI执行一个空值插入，目的是获取系统返回的rawContactId
		Uri rawContactUri = context.getContentResolver().insert(
				RawContacts.CONTENT_URI, values);
		// The empty insert creates a raw contact, and the id parsed from the returned URI links
		// the following data rows to it, so it must come first.
		long rawContactId = ContentUris.parseId(rawContactUri);
		// 清空values
		values.clear();

		// 向data表插入姓名数据
		values.put(StructuredName.RAW_CONTACT_ID, rawContactId);
		// Each data row names its kind through MIMETYPE; clearing values between inserts keeps
		// columns of one kind out of the next row.
		values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		values.put(StructuredName.GIVEN_NAME, model.getName());
		resolver.insert(Data.CONTENT_URI, values);

		// 向data表插入联系电话数据
		values.clear();
		values.put(Data.RAW_CONTACT_ID, rawContactId);
		values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		// DATA1 holds the number and DATA2 its type, the same columns as Phone.NUMBER and
		// Phone.TYPE.
		values.put(Data.DATA1, model.getMobile());
		values.put(Data.DATA2, Phone.TYPE_MOBILE);
		resolver.insert(Data.CONTENT_URI, values);

		// 向data表插入邮箱数据
		if (!TextUtils.isEmpty(model.getEmail())) {
			// The email row is written only for a non-empty address and is tagged as a work email.
			values.clear();
			values.put(Data.RAW_CONTACT_ID, rawContactId);
			values.put(Data.MIMETYPE,
					ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE);
			values.put(ContactsContract.CommonDataKinds.Email.DATA, model.getEmail());
			values.put(ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.TYPE_WORK);
			resolver.insert(Data.CONTENT_URI, values);
		}
		return false;

	}

	/**
	 * 更新联系人信息
	 * 
	 * @param context
	 * @param model
	 * @return
	 */
	public static boolean updateContacter(Context context, FirendModel model) {

		return false;
	}
}
