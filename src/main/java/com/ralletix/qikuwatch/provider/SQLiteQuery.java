package com.ralletix.qikuwatch.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Thin helpers over SQLiteDatabase for Query. The caller owns the database and never gets it
 * closed here; cursors are returned open.
 */
public class SQLiteQuery {

	/**
	 * 查询单条, the cursor is already moved to its first row
	 */
	public Cursor findInfo(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit, boolean distinct, SQLiteDatabase db) {
		Cursor cursor = db.query(distinct, table, columns, selection,
				selectionArgs, groupBy, having, orderBy, limit);
		cursor.moveToFirst();
		return cursor;
	}

	/**
	 * 查询列表, the cursor stays before the first row for a moveToNext loop
	 */
	public Cursor findList(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit, SQLiteDatabase db) {
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

	/**
	 * 插入, returns the new row id or -1
	 */
	public long insert(String table, ContentValues values, SQLiteDatabase db) {
		return db.insert(table, null, values);
	}

	/**
	 * 删除, true when at least one row was deleted
	 */
	public boolean delete(String table, String whereClause,
			String[] whereArgs, SQLiteDatabase db) {
		return db.delete(table, whereClause, whereArgs) > 0;
	}

	/**
	 * 更新, true only when at least one row changed
	 */
	public boolean update(String table, ContentValues values,
			String whereClause, String[] whereArgs, SQLiteDatabase db) {
		return db.update(table, values, whereClause, whereArgs) > 0;
	}

}
