/*
 * Reads and writes app entities in SQLite tables, turning objects into rows and rows back into
 * objects by reflection. Each method asks the DBManager singleton for an open database, then
 * either hands it to the inherited SQLiteQuery helpers (findInfo, findList, insert, delete,
 * update) or calls SQLiteDatabase directly. Inserts pass FieldTranslateImpl both the entity and a
 * cursor over the target table to build the ContentValues. Queries create each result with the
 * class's no-argument constructor and fill it with ColumnToField. Each cursor opened here is
 * closed before the method returns.
 */
package com.ralletix.qikuwatch.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralletix.qikuwatch.debug.Debugger;

import java.util.ArrayList;
import java.util.List;

public class Query extends SQLiteQuery {

	/**
	 * Fetched once in the constructor; every operation asks it for the database instead of holding
	 * a SQLiteDatabase field.
	 */
	private DBManager mDbManager = null;

	public Query() {
		mDbManager = DBManager.getInstance();
	}

	/**
	 * 插入
	 * 
	 * @param table
	 * @param entity
	 * @return
	 */
	public <T> int insert(String table, T entity) {
		FieldTranslate<T> mFieldTranslate = new FieldTranslateImpl<T>();
		SQLiteDatabase db = mDbManager.openDatabase();
		// A cursor over the whole table, with every filter argument null, goes to FieldToColumn
		// together with the entity; the translator builds the ContentValues from the two.
		Cursor cursor = this.findInfo(table, null, null, null, null, null,
				null, null, false, db);
		ContentValues cv = mFieldTranslate.FieldToColumn(entity, cursor);
		Debugger.d("sqlite", "cv size:" + cv.size());
		long result = this.insert(table, cv, db);
		Debugger.d("testRunner", "insert :" + result);
		cursor.close();
		// The long result of the three-argument insert is narrowed to int by this cast.
		return (int) result;
	}

	/**
	 * 插入
	 * 
	 * @param table
	 * @param entity
	 * @param noFileds
	 * @return
	 */
	public <T> int insert(String table, T entity, String[] noFileds) {
		SQLiteDatabase db = mDbManager.openDatabase();
		FieldTranslate<T> mFieldTranslate = new FieldTranslateImpl<T>();
		Cursor cursor = this.findInfo(table, null, null, null, null, null,
				null, null, false, db);
		// The only difference from the two-argument insert is that noFileds is passed on to the
		// translator.
		ContentValues cv = mFieldTranslate.FieldToColumn(entity, cursor,
				noFileds);
		Debugger.d("sqlite", "cv size:" + cv.size());
		long result = this.insert(table, cv, db);
		Debugger.d("testRunner", "insert :" + result);
		cursor.close();
		return (int) result;
	}

	/**
	 * 删除操作
	 * 
	 * @param table
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public boolean delete(String table, String whereClause, String[] whereArgs) {
		SQLiteDatabase db = mDbManager.openDatabase();
		// Returns the helper's result unchanged; the delete is not wrapped in a transaction here.
		boolean result = this.delete(table, whereClause, whereArgs, db);
		Debugger.d("testRunner", "delete result:" + result);
		return result;
	}

	/**
	 * 更新操作
	 * 
	 * @param table
	 * @param values
	 * @param whereClause
	 * @param whereArgs
	 * @return
	 */
	public boolean update(String table, ContentValues values,
			String whereClause, String[] whereArgs) {
		SQLiteDatabase db = mDbManager.openDatabase();
		return this.update(table, values, whereClause, whereArgs, db);
	}

	/***
	 * 查询一个符合条件的个数
	 * 
	 * @param table
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	public int queryCount(String table, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mDbManager.openDatabase();
		int totalcount = 0;
		// Counts matching rows by fetching them with all columns and reading getCount(); a null
		// cursor or no match yields 0. For example, 23 matching rows return 23.
		Cursor cursor = db.query(table, null, selection, selectionArgs, null,
				null, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				totalcount = cursor.getCount();
			}
			cursor.close();
		}
		return totalcount;
	}

	/***
	 * 查询一个符合条件的结果
	 * 
	 * @param classez
	 * @param table
	 * @param selection
	 * @param selectionArgs
	 * @return
	 */
	public <T extends Object> T query(Class<?> classez, String table,
			String selection, String[] selectionArgs) {
		try {
			// The reflective exceptions are caught and printed, and null is returned. A query that
			// matches no row also returns null, so callers cannot tell the two cases apart.
			return query(classez, table, null, selection, selectionArgs, null,
					null, null, null, false);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	public <T extends Object> T query(Class<?> classez, String table,
			String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit,
			boolean distinct) throws InstantiationException,
			IllegalAccessException {
		SQLiteDatabase db = mDbManager.openDatabase();
		T object = null;
		Cursor cursor = this.findInfo(table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit, distinct, db);
		// An instance is built only when at least one row exists. The cursor is not moved here
		// before ColumnToField, so positioning is left to findInfo or the translator.
		if (cursor.getCount() > 0) {
			FieldTranslate<T> mFieldTranslate = new FieldTranslateImpl<T>();
			// The unchecked cast is not checked against T here; a class that does not match T
			// fails only where the caller assigns the result.
			object = (T) classez.newInstance();
			mFieldTranslate.ColumnToField(object, cursor);
		}
		cursor.close();
		return object;
	}

	/**
	 * 查询所有的表内信息
	 * 
	 * @param classez
	 * @param table
	 * @return
	 */
	public <T> List<T> querylist(Class<?> classez, String table) {
		return querylist(classez, table, null, null, null, null, null, null,
				null);
	}

	/**
	 * 查询所有的表内信息，排序
	 * 
	 * @param classez
	 * @param table
	 * @param orderBy
	 * @return
	 */
	public <T> List<T> querylist(Class<?> classez, String table, String orderBy) {
		// Delegates to the filtered overload with a null selection and null selection arguments.
		return querylist(classez, table, null, null, orderBy);
	}

	/**
	 * 按条件查询表内信息，排序
	 * 
	 * @param classez
	 * @param table
	 * @param selection
	 * @param selectionArgs
	 * @param orderBy
	 * @return
	 */
	public <T> List<T> querylist(Class<?> classez, String table,
			String selection, String[] selectionArgs, String orderBy) {
		return querylist(classez, table, null, selection, selectionArgs, null,
				null, orderBy, null);
	}

	/**
	 * 查询所有的表内信息，排序分页
	 * 
	 * @param classez
	 * @param table
	 * @param orderBy
	 * @param pagesize
	 * @param offset
	 * @return
	 */
	public <T> List<T> querylistWithPage(Class<?> classez, String table,
			String orderBy, int pagesize, int offset) {
		// Builds SQLite's "LIMIT offset, count" form. For example, offset 20 and pagesize 10 give
		// "20 , 10", which skips 20 rows and returns the next 10.
		String limit = offset + " , " + pagesize;
		return querylist(classez, table, null, null, null, null, null, orderBy,
				limit);
	}

	/**
	 * 按条件查询表内信息，排序分页
	 * 
	 * @param classez
	 * @param table
	 * @param selection
	 * @param selectArgs
	 * @param orderBy
	 * @param pagesize
	 * @param offset
	 * @return
	 */
	public <T> List<T> querylistWithPage(Class<?> classez, String table,
			String selection, String[] selectArgs, String orderBy,
			int pagesize, int offset) {
		String limit = offset + " , " + pagesize;
		return querylist(classez, table, null, selection, selectArgs, null,
				null, orderBy, limit);
	}

	/**
	 * 查询表内信息
	 * 
	 * @param classez
	 * @param table
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public <T> List<T> querylist(Class<?> classez, String table,
			String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		List<T> list = new ArrayList<T>();

		SQLiteDatabase db = mDbManager.openDatabase();
		FieldTranslate<T> mFieldTranslate = new FieldTranslateImpl<T>();
		// Uses findList rather than findInfo, and takes no distinct flag.
		Cursor cursor = this.findList(table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit, db);
		Debugger.d("sqlite", "get query cursor count:" + cursor.getCount());
		if (cursor.getCount() > 0) {
			// Starting from the position before the first row, moveToNext visits each row once. A
			// row whose instance cannot be constructed is skipped after its stack trace is
			// printed, so the list can be shorter than the cursor count.
			while (cursor.moveToNext()) {
				Debugger.d("sqlite", "get cursor...");
				try {
					T entity = (T) classez.newInstance();
					mFieldTranslate.ColumnToField(entity, cursor);
					list.add(entity);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		cursor.close();
		Debugger.d("sqlite", "get query list size:" + list.size());
		return list;
	}

	/**
	 * 执行一条SQL并返回结果
	 * 
	 * @param classez
	 * @param sql
	 */
	public <T> List<T> executeSqlWithResult(Class<?> classez, String sql) {
		SQLiteDatabase db = mDbManager.openDatabase();
		FieldTranslate<T> mFieldTranslate = new FieldTranslateImpl<T>();
		ArrayList<T> list = new ArrayList<T>();
		// Runs the SQL text as given, with no bind arguments, and maps each row exactly as
		// querylist does.
		Cursor cursor = db.rawQuery(sql, null);
		Debugger.d("sqlite", "get query cursor count:" + cursor.getCount());
		if (cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				Debugger.d("sqlite", "get cursor...");
				try {
					T entity = (T) classez.newInstance();
					mFieldTranslate.ColumnToField(entity, cursor);
					list.add(entity);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		cursor.close();
		Debugger.d("sqlite", "get query list size:" + list.size());
		return list;
	}

	public void executeSql(String sql) {
		SQLiteDatabase db = mDbManager.openDatabase();
		// For statements that return no rows; any SQLite exception is not caught here and reaches
		// the caller.
		db.execSQL(sql);
	}

}
