/*
 * Copies values between model objects and database rows by reflection, pairing each field with the
 * cursor column whose name equals the field name ignoring case. ColumnToField reads the current
 * cursor row into the fields. FieldToColumn builds ContentValues from the fields, uses the cursor
 * only for its column names, and can skip fields named in an exclusion list. Only int, String,
 * long, byte[], float, double and short fields are handled in both directions, plus boolean when
 * writing; fields of other types, or without a matching column, are left out.
 */
package com.ralletix.qikuwatch.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 转换域值
 * 
 */
public class FieldTranslateImpl<T> implements FieldTranslate<T> {

	public void ColumnToField(T t, Cursor cursor) {
		fromColumnToField(t, cursor);
	}

	public ContentValues FieldToColumn(T t, Cursor cursor) {
		return FieldToColumn(t, cursor, null);
	}

	public ContentValues FieldToColumn(T t, Cursor cursor,
			String[] noNeedColumnName) {
		return fromFieldToColumn(t, cursor, noNeedColumnName);
	}

	/**
	 * 将cursor对象的值赋值给model对象
	 * 
	 * @param t
	 * @param cursor
	 */
	private void fromColumnToField(T t, Cursor cursor) {
		// The cursor must already be positioned on a row, since each get reads the current row.
		Field[] field = getFields(t);
		for (int i = 0; i < field.length; i++) {
			String fieldName = field[i].getName();
			String columnName = getColumnName(cursor, fieldName);
			int columnIndex = cursor.getColumnIndex(columnName);
			if (columnIndex != -1) {
				Class<?> classz = field[i].getType();
				field[i].setAccessible(true); // 设置些属性是可以访问的
				try {
					// Any exception from a get or set is only logged, leaving that field unchanged
					// and moving on to the next.
					if (classz == int.class) {
						field[i].set(t, cursor.getInt(columnIndex));
					} else if (classz == String.class) {
						field[i].set(t, cursor.getString(columnIndex));
					} else if (classz == long.class) {
						field[i].set(t, cursor.getLong(columnIndex));
					} else if (classz == byte[].class) {
						field[i].set(t, cursor.getBlob(columnIndex));
					} else if (classz == float.class) {
						field[i].set(t, cursor.getFloat(columnIndex));
					} else if (classz == double.class) {
						field[i].set(t, cursor.getDouble(columnIndex));
					} else if (classz == short.class) {
						field[i].set(t, cursor.getShort(columnIndex));
					}
				} catch (Exception e) {
					Log.e("column to field error", "error:" + e.toString());
				}

			}
		}
	}

	private ContentValues fromFieldToColumn(T t, Cursor cursor,
			String[] noNeedColumnName) {
		ContentValues values = new ContentValues();
		Field[] field = getFields(t);
		for (int i = 0; i < field.length; i++) {
			if (isNotNeedField(noNeedColumnName, field[i]))
				continue;
			String fieldName = field[i].getName();
			String columnName = getColumnName(cursor, fieldName);

			Class<?> classz = field[i].getType();
			Log.d("xxx", "classz.name:" + classz.toString());
			// The cursor contributes only column names here; the values come from the object.
			int columnIndex = cursor.getColumnIndex(columnName);
			Log.d("xxx", "columnIndex.name:" + columnIndex);
			Log.d("xxx", "field.name:" + field[i].getName());
			if (columnIndex != -1) {
				field[i].setAccessible(true); // 设置些属性是可以访问的
				try {
					if (classz == int.class) {

						values.put(columnName, field[i].getInt(t));
					} else if (classz == String.class) {
						// A null String field adds no entry, so that column is absent from the
						// values.
						if (field[i].get(t) != null)
							values.put(columnName, (String) field[i].get(t));
					} else if (classz == long.class) {
						values.put(columnName, field[i].getLong(t));
					} else if (classz == byte[].class) {
						values.put(columnName, (byte[]) field[i].get(t));
					} else if (classz == float.class) {
						values.put(columnName, field[i].getFloat(t));
					} else if (classz == double.class) {
						values.put(columnName, field[i].getDouble(t));
					} else if (classz == short.class) {
						values.put(columnName, field[i].getShort(t));
					} else if (classz == boolean.class) {
						values.put(columnName, field[i].getBoolean(t));
					}
				} catch (Exception e) {
					Log.e("column to field error", "error:" + e.toString());
				}

			}
		}
		return values;
	}

	/**
	 * 获取值
	 * 
	 * @param t
	 * @return
	 */
	private Field[] getFields(T t) {
		Field[] pri = t.getClass().getDeclaredFields();
		Field[] pub = t.getClass().getFields();
		// Public fields, including inherited ones, come first, then the fields declared on the
		// class itself; inherited private fields are not included, and a public field declared on
		// the class appears in both arrays and is handled twice with the same value.
		Field[] field = new Field[pri.length + pub.length];
		System.arraycopy(pub, 0, field, 0, pub.length);
		System.arraycopy(pri, 0, field, pub.length, pri.length);

		return field;
	}

	/**
	 * 获取列值
	 * 
	 * @param cursor
	 * @param fieldName
	 * @return
	 */
	private String getColumnName(Cursor cursor, String fieldName) {
		String[] columnNames = cursor.getColumnNames();
		// When no column matches, the returned name is not one of the cursor's columns, so the
		// caller's getColumnIndex gives -1 and skips the field; if several names differ only in
		// case, the first in cursor order wins.
		String columnName = "";
		for (int j = 0; j < columnNames.length; j++) {
			if (fieldName.equalsIgnoreCase(columnNames[j])) {
				columnName = columnNames[j];
				break;
			}
		}
		return columnName;
	}

	/**
	 * 是否有不必要填充的字段
	 * 
	 * @param noNeedColumnName
	 * @param field
	 * @return
	 */
	private boolean isNotNeedField(String[] noNeedColumnName, Field field) {
		// Without an exclusion list nothing is skipped, static constants included.
		if (noNeedColumnName == null || field == null) {
			return false;
		}

		// 静态常量字段不参与转换
		int modifier = field.getModifiers();
		// The modifiers must equal the set exactly: private static final is 2|8|16 = 26 and public
		// static final is 25, so those constants are skipped, while a protected or package-private
		// static final field is not.
		if (modifier == (Modifier.FINAL | Modifier.STATIC | Modifier.PUBLIC)
				|| modifier == (Modifier.FINAL | Modifier.STATIC | Modifier.PRIVATE)) {
			return true;
		}

		boolean excluded = false;
		// Exclusion names match field names ignoring case.
		for (String NotNeedFieldName : noNeedColumnName) {
			if (NotNeedFieldName.equalsIgnoreCase(field.getName())) {
				excluded = true;
				break;
			}
		}

		return excluded;
	}
}
