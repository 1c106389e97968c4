/*
 * Wraps one JSONObject and reads typed values from it without throwing for missing data. Most
 * getters start from a default (empty string, 0, false, or an empty array or list) and return it
 * when the wrapped object is null, the key is absent or the value cannot be converted, printing
 * the exception. The time getters format numeric fields through TimeTool.
 */
package com.ralletix.qikuwatch.toolbox;

import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	private static final String DEFAULT_STRING_VALUE = "";

	private static final int DEFAULT_INT_VALUE = 0;

	private static final float DEFAULT_FlOAT_VALUE = 0;

	private JSONObject jo = null;

	public JsonUtil(JSONObject json) {
		super();
		jo = json;
	}

	/**
	 * Returns null when the wrapped object or the key is null, but an empty JSONObject when the
	 * key is missing or its value is not an object.
	 */
	public JSONObject getJSONObject(String keyName) {
		JSONObject temp = null;
		if (jo != null && keyName != null) {
			temp = new JSONObject();
			if (jo.has(keyName))
				try {
					temp = jo.getJSONObject(keyName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		return temp;
	}

	public String getString(String keyName) {
		String temp = DEFAULT_STRING_VALUE;

		if (jo != null && keyName != null) {
			if (jo.has(keyName)) {
				try {
					temp = jo.getString(keyName);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// A value that reads as the text "null" is treated as missing and becomes the
				// empty string.
				if (temp == null || "null".equals(temp)) {
					temp = DEFAULT_STRING_VALUE;
				}
			}
		}

		return temp;
	}


	public String getStringWithDouble(String keyName) {

		String temp = DEFAULT_STRING_VALUE;

		if (jo != null && keyName != null) {
			if (jo.has(keyName)) {
				try {
					temp = jo.getString(keyName);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Unlike getString, a null-looking value becomes "0.0" here, while an absent key
				// still yields the empty string.
				if (temp == null || "null".equals(temp)) {
					temp = "0.0";
				}
			}
		}

		return temp;
	}

	public double getDouble(String keyName) {
		double temp = DEFAULT_INT_VALUE;
		if (jo != null && keyName != null) {
			if (jo.has(keyName))
				try {
					temp = jo.getDouble(keyName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		return temp;
	}

	public int getInt(String keyName) {
		int temp = DEFAULT_INT_VALUE;

		if (jo != null && keyName != null) {
			if (jo.has(keyName))
				try {
					temp = jo.getInt(keyName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		return temp;
	}

	public float getFloat(String keyName) {
		float temp = DEFAULT_FlOAT_VALUE;
		if (jo != null && keyName != null) {
			if (jo.has(keyName))
				try {
					// The value is read as a double and narrowed to float, so very large or very
					// precise values lose precision.
					temp = (float) jo.getDouble(keyName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		}
		return temp;
	}

	public boolean getBoolean(String keyName) {
		boolean temp = false;
		// Only the wrapped object is checked for null here, not the key.
		if (jo != null && jo.has(keyName)) {
			try {
				temp = jo.getBoolean(keyName);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return temp;
	}

	public JSONArray getJSONArray(String keyName) {
		if (jo != null) {
			if (jo.has(keyName))
				try {
					return jo.getJSONArray(keyName);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			// Reached when the key is missing or getJSONArray fails; each call returns a new empty
			// array.
			return new JSONArray();
		} else
			return new JSONArray();
	}

	public ArrayList<String> getStringJSONArray(String keyName) {

		ArrayList<String> list;

		if (jo == null) {
			list = new ArrayList<String>();

		} else if (jo.has(keyName)) {
			list = new ArrayList<String>();
			try {
				try {
					JSONArray tmpArray = jo.getJSONArray(keyName);
					// Elements are added one at a time, so a JSONException on element 3 leaves
					// elements 0 to 2 in the list.
					for (int i = 0; i < tmpArray.length(); i++) {
						list.add(tmpArray.getString(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (Throwable e) {
				// any other failure: keep what was read so far
			}
		} else {
			list = new ArrayList<String>();
		}

		return list;
	}

	public long getLong(String key){
		long temp = 0;
		if(jo == null){
			return temp;
		}

		if(jo.has(key)){

			try {
				temp = jo.getLong(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return temp;
	}

	public String getTimeValue(String longtime) {
		// A null or empty string means timestamp 0; any other text must parse as a long, otherwise
		// Long.valueOf throws NumberFormatException.
		long timestamp = TextUtils.isEmpty(longtime) ? 0 : Long.valueOf(longtime);

		return TimeTool.getSecondsDateStringWithMilles(timestamp);
	}

	public String getTime(String key){
		// The current time string is the result when the wrapped object is null or the key is
		// absent.
		String temp = TimeTool.getStringTime();

		if(jo == null){
			return temp;
		}

		if(jo.has(key)){
			// Set to empty first, so a failure other than a JSONException returns the empty
			// string, while a JSONException falls back to the current time.
			temp = "";
			try {
				try {
					long createTime = jo.getLong(key);
					long time = TimeTool.PHPLongTimeToJava(createTime);

					temp = TimeTool.getMillesDateStringWithMilles(time);
				} catch (JSONException e) {
					e.printStackTrace();
					temp = TimeTool.getStringTime();
				}
			} catch (Throwable e) {
				// any other failure: keep the current value
			}
		}
		return temp;
	}

	public JSONObject getJsonObject(){
		return jo;
	}
}
