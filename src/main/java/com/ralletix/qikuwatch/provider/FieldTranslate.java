package com.ralletix.qikuwatch.provider;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * 转换域值
 * 
 */
public interface FieldTranslate<T> {
	/**
	 * 将cursor对象的值赋值给model对象
	 * 
	 * @param t
	 * @param cursor
	 */
	public void ColumnToField(T t, Cursor cursor);

	/**
	 * 将model对象的值赋值给ContentValues对象性
	 * 
	 * @param t
	 * @param cursor
	 * @return
	 */
	public ContentValues FieldToColumn(T t, Cursor cursor);

	/**
	 * 将model对象的值赋值给ContentValues对象性
	 * 
	 * @param t
	 * @param cursor
	 * @return
	 */
	public ContentValues FieldToColumn(T t, Cursor cursor,
			String[] noNeedColumnName);

}
