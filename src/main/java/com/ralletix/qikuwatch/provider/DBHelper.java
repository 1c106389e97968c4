/*
 * Declares the schema of the app's SQLite database as CREATE TABLE statements and runs them all
 * when SQLiteOpenHelper creates the file. The tables hold alarms, world clocks, weather cities,
 * chat messages, cached contacts, friends, friend requests, stocks, feedback, and time-zone and
 * city reference data. tb_firend is the table ContactsProvider queries by mobile. Each statement
 * uses IF NOT EXISTS, so running it against a database that already has the table leaves that
 * table unchanged.
 */
package com.ralletix.qikuwatch.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * The null argument selects the default cursor factory; name and version come from the caller,
	 * which DBManager sets to its file name and version 1.
	 */
	public DBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	// 闹钟表
	String CREATE_TABLE_ALARM_SQL = " CREATE TABLE IF NOT EXISTS tb_alarmclock(alarmid INTEGER PRIMARY KEY AUTOINCREMENT,hour INTEGER,minute INTEGER,label NVARCHAR,enabled INTEGER,createtime NVARCHAR"
			+ ",vibrate INTEGER,days INTEGER,time LONGER)";

	// 世界时间表
	String CREATE_TABLE_WORLDTIME_SQL = " CREATE TABLE IF NOT EXISTS tb_worldtime(id INTEGER PRIMARY KEY AUTOINCREMENT,countryname NVARCHAR,cityname NVARCHAR,gmt FLOAT,gmtdesc NVARCHAR,createtime NVARCHAR)";

	// 天气城市表
	String CREATE_TABLE_WEATHERCITY_SQL = " CREATE TABLE IF NOT EXISTS tb_weathercity(id INTEGER PRIMARY KEY AUTOINCREMENT,provice NVARCHAR,city NVARCHAR,citycode NVARCHAR,cityweathercode NVARCHAR)";

	// 聊天表格
	String CREATE_TABLE_CAHT_SQL = " CREATE TABLE IF NOT EXISTS tb_chat("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "msgid NVARCHAR,"
			+ "content NVARCHAR," + "msgtime LONGER," + "readstatus INTEGER,"
			+ "status INTEGER," + "userlogo NVARCHAR,"
			+ "fromsubjid NVARCHAR," + "tosubjid NVARCHAR,"
			+ "username NVARCHAR," + "contenttype INTEGER)";

	// 联系人表
	String CREATE_TABLE_CONTACT_SQL = " CREATE TABLE IF NOT EXISTS tb_contact("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "contactid LONGER,"
			+ "mobile NVARCHAR,"
			+ "img NVARCHAR,"
			+ "username NVARCHAR,"
			+ "firendstatus INTEGER" + ","
			+ "wechat NVARCHAR,"
			+ "uid NVARCHAR)";

	// 好友表
	String CREATE_TABLE_FRIEND_SQL = " CREATE TABLE IF NOT EXISTS tb_firend("
			+ "toid NVARCHAR,"
			+ "id NVARCHAR,"
			+ "img NVARCHAR,"
			+ "mobile NVARCHAR,"
			+ "contactphone NVARCHAR,"
			+ "company NVARCHAR,"
			+ "email NVARCHAR,"
			+ "job NVARCHAR,"
			+ "name NVARCHAR,"
			+ "wechatid NVARCHAR,"
			+ "remarkname NVARCHAR)";

	// 好友请求表
	String CREATE_TABLE_REQUEST_SQL = " CREATE TABLE IF NOT EXISTS tb_frquest("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "code NVARCHAR,"
			+ "fromid NVARCHAR,"
			+ "toid NVARCHAR,"
			+ "name NVARCHAR,"
			+ "log NVARCHAR,"
			+ "sendtime LONGER,"
			+ "fromsource NVARCHAR,"
			+ "remarkname NVARCHAR)";

	// 股票表
	String CREATE_TABLE_STOCK_SQL = " CREATE TABLE IF NOT EXISTS tb_stock("
			+ "code NVARCHAR,"
			+ "exchange NVARCHAR,"
			+ "name NVARCHAR)";

	// 反馈表
	String CREATE_TABLE_FEEDBACK_SQL = " CREATE TABLE IF NOT EXISTS tb_feedback("
			+ "id INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ "userid NVARCHAR,"
			+ "content NVARCHAR,"
			+ "time LOGNER,"
			+ "status INTEGER)";

	// 时区表, 城市表 (debug/TestRunner exports them to gmt.json and city.json)
	String CREATE_TABLE_GMT_SQL = " CREATE TABLE IF NOT EXISTS gmt_info(countryname NVARCHAR,areaname NVARCHAR,gmtcode NVARCHAR)";
	/**
	 * Columns declared NVARCHAR take text affinity in SQLite because the type name contains CHAR;
	 * tb_firend, tb_stock, gmt_info and city_info declare no primary key, so rows there are keyed
	 * only by the implicit rowid.
	 */
	String CREATE_TABLE_CITY_SQL = " CREATE TABLE IF NOT EXISTS city_info(province NVARCHAR,city NVARCHAR,town NVARCHAR,citycode NVARCHAR,cityweathercode NVARCHAR)";

	/**
	 * Called only when the database file does not yet exist; SQLiteOpenHelper runs it inside a
	 * transaction, so a failing statement leaves no partial schema behind.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL(CREATE_TABLE_ALARM_SQL);
		db.execSQL(CREATE_TABLE_WORLDTIME_SQL);
		db.execSQL(CREATE_TABLE_WEATHERCITY_SQL);
		db.execSQL(CREATE_TABLE_CAHT_SQL);
		db.execSQL(CREATE_TABLE_CONTACT_SQL);
		db.execSQL(CREATE_TABLE_FRIEND_SQL);
		db.execSQL(CREATE_TABLE_REQUEST_SQL);
		db.execSQL(CREATE_TABLE_STOCK_SQL);
		db.execSQL(CREATE_TABLE_FEEDBACK_SQL);
		db.execSQL(CREATE_TABLE_GMT_SQL);
		db.execSQL(CREATE_TABLE_CITY_SQL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
