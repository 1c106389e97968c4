/*
 * Serves contact rows from a SQLite database held in memory. Tests call install and then add to
 * seed contacts and phone rows, while the app reads through query and writes through insert. A URI
 * path names its table directly, except the phones path, which reads the data table filtered to
 * phone rows.
 */
package com.ralletix.qikuwatch.ui;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import org.robolectric.Robolectric;

/**
 * The phone's contacts for the tests: a provider on the contacts authority over an in-memory
 * SQLite database with the columns the app reads (contacts, raw_contacts, data and its phones view).
 */
public class FriendContacts extends ContentProvider {
	SQLiteDatabase db;

	/** Registers a fresh provider for "com.android.contacts". */
	public static FriendContacts install() {
		// Robolectric runs onCreate and registers the provider under the given authority. The same
		// instance is returned, so a test can seed it with add.
		return Robolectric.buildContentProvider(FriendContacts.class).create("com.android.contacts").get();
	}

	@Override
	public boolean onCreate() {
		// The null factory gives a database that lives only in memory, so each install starts
		// empty.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name, has_phone_number, photo_uri)");
		db.execSQL("CREATE TABLE raw_contacts(_id INTEGER PRIMARY KEY, x)");
		db.execSQL("CREATE TABLE data(_id INTEGER PRIMARY KEY, raw_contact_id, contact_id, mimetype, data1, data2,"
				+ " display_name, photo_id)");
		return true;
	}

	/** A contact with the given numbers, each as "type:number" (type 2 = mobile). */
	public long add(String name, String... numbers) {
		ContentValues c = new ContentValues();
		c.put("display_name", name);
		// add("name") with no numbers stores 0 here and writes no data rows.
		c.put("has_phone_number", numbers.length > 0 ? 1 : 0);
		long id = db.insert("contacts", null, c);
		for (String n : numbers) {
			ContentValues d = new ContentValues();
			d.put("contact_id", id);
			d.put("mimetype", Phone.CONTENT_ITEM_TYPE);
			d.put("display_name", name);
			// A value such as "2:13800000000" is split at the first colon into data2 = 2 and data1
			// = "13800000000". A value with no colon makes substring throw.
			d.put("data2", Integer.parseInt(n.substring(0, n.indexOf(':'))));
			d.put("data1", n.substring(n.indexOf(':') + 1));
			db.insert("data", null, d);
		}
		return id;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		String path = uri.getPath();
		if (path.equals("/data/phones")) {
			// The caller's selection is wrapped after the mimetype filter, so "data1 = ?" becomes
			// "mimetype = '…' and (data1 = ?)". An OR inside the selection therefore cannot match
			// rows other than phones.
			String phones = "mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'";
			return db.query("data", projection, selection == null ? phones : phones + " and (" + selection + ")", args,
					null, null, sortOrder);
		}
		// Any other path drops its leading slash to name the table, so "/raw_contacts" reads
		// raw_contacts.
		return db.query(path.substring(1), projection, selection, args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPath().substring(1);
		// SQLite cannot insert a row with no columns, so an empty insert gets one explicit null
		// column. For raw_contacts that column is x, its only column besides _id.
		if (values.size() == 0) {
			values.putNull(table.equals("raw_contacts") ? "x" : "data1");
		}
		return ContentUris.withAppendedId(uri, db.insert(table, null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
