/*
 * Builds parameter strings and request URLs for the server API and sends the SMS validation
 * request through Volley. buildParaMapToRequestURL joins CommonURL.BASE_URL with an action. It
 * merges session credentials (skipped for actions containing "login"), a fixed clientId and the
 * caller's parameters, and URL-encodes the values. The other string helpers concatenate values
 * without encoding. requre_sms_code builds its URL with appendToString and queues a GET
 * JsonObjectRequest whose results go to the caller's listeners.
 */
package com.ralletix.qikuwatch.pub;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ApiBuilder {
	public static final String TAG = "ApiBuilder";
	
	public ApiBuilder() {
		
	}
	
	/**
	 * Every pair gets a leading "&", so {phone=86123} gives "&phone=86123" and an empty map gives
	 * "". Pair order follows the map's key iteration, and values are not encoded.
	 */
	public static String appendToString(Map<String, String> inputParams)
	{
		if (!inputParams.isEmpty()) {
			String str_para = "";
			for (String key:inputParams.keySet()) {
				String value = inputParams.get(key);
				str_para += "&" + key + "=" + value;
			}
			
			Log.d(TAG, "GetUrlPara=" + str_para);
			return str_para;
		} else
			return "";
	}
	
	/**
	 * Values are not encoded. "a" with {x=2} gives "a?x=2", and "a?" gives the same result;
	 * "a?w=1" with {x=2} gives "a?w=1&x=2". An empty baseUrl comes back unchanged with no params.
	 */
	public static String appendParamsToBaseURL(String baseUrl, Map<String, String> inputParams) {
		if (!TextUtils.isEmpty(baseUrl)) {
			StringBuilder sb = new StringBuilder();
			if (!baseUrl.contains("?")) {
				baseUrl += "?";
			}
			if (baseUrl.indexOf("?") < baseUrl.length() - 1 && !baseUrl.endsWith("&")) {
				baseUrl += "&";
			}
			String appendUrl = baseUrl;
			for (String key:inputParams.keySet()) {
				String value = inputParams.get(key);
				sb.append(key);
				sb.append("=");
				sb.append(value);
				sb.append("&");
			}
			String builderStr = sb.toString();
			// Only the separator after the last pair is trimmed. With an empty map, "a?w=1" still
			// gains its joining "&" above and is returned as "a?w=1&".
			if (builderStr.endsWith("&")) {
				builderStr = builderStr.substring(0, builderStr.length() - 1);
			}
			
			appendUrl += builderStr;
			return appendUrl;
		}
		return baseUrl;
	}
	
	public static void addTokenToMap(Map<String, String> inputParams,
			String uid, String access_token) {
		inputParams.put("userid", uid);
		inputParams.put("access_token", access_token);
	}
	
	public static Map<String, String> buildRefreshURLParams(long updatetime, String lastid) {
		Map<String, String> params = new HashMap<String, String>();
		// The timestamp is stored as its decimal text; lastid is stored as given, including null.
		params.put("newestUpdateTime", "" + updatetime);
		params.put("lastId", lastid);
		return params;
	}
	
	public static Map<String, String> buildBaseURLParams() {
		Map<String, String> params = new HashMap<String, String>();
		// Credentials are added only when a user id is present; the token is copied as-is and may
		// itself be null.
		if (SmartWatchApplication.UserSession.Uid != null) {
			String uid = SmartWatchApplication.UserSession.Uid;
			String access_token = SmartWatchApplication.UserSession.User_Token;
			addTokenToMap(params, uid, access_token); 
		}
		
		return params;
	}
	
	/**
	 * 构建URL
	 * 
	 * @param action
	 * @param params
	 * @return
	 */
	public static String buildParaMapToRequestURL(String action, Map<String, String> params){
		String base_url = CommonURL.BASE_URL;
		base_url += action;
		StringBuilder url = new StringBuilder(base_url);
		Map<String, String> baseparams = new HashMap<String, String>();
		// Any action whose text contains "login" gets no credentials, only clientId and the
		// caller's parameters.
		if(!action.contains("login")) 
			baseparams = ApiBuilder.buildBaseURLParams();
		baseparams.put("clientId", "2");
        if(params != null){
	        // Caller parameters are put last, so a caller key such as "clientId" or "userid"
	        // replaces the default value.
	        for (String key : params.keySet()) {
	        	String keyvalue = params.get(key);
	        	baseparams.put(key, keyvalue);
	        }
        }
        
		if (url.indexOf("?") < 0)
			url.append('?');

		for (String name : baseparams.keySet()) {
			String value = baseparams.get(name);
			// Pairs with a null value are dropped entirely. Other values are UTF-8 form-encoded,
			// so "a b" becomes "a+b". Pair order depends on the HashMap and is not fixed.
			if(value != null){
				url.append(name);
				url.append('=');
				try {
					url.append(URLEncoder.encode(value, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				url.append('&');
			}
		}
		// Removes the "&" after the final pair. If every value were null, no pair was appended and
		// this removes the last character written before the pairs instead.
		url.deleteCharAt(url.length() - 1);
		Debugger.d(TAG, "request " + action);
		return url.toString();
	}
	
	public static void requre_sms_code(Context c,
			Response.Listener<JSONObject> listener,
			Response.ErrorListener error_listener, final String phone, int type) {
		Map<String, String> inputParams = new HashMap<String, String>();
		// A type of 1 requests "register"; any other value requests "reset_password".
		if (type == 1)
			inputParams.put("type", "register");
		else
			inputParams.put("type", "reset_password");
		
		// Strips plus signs and spaces, so "+86 138" becomes "86138"; a null phone throws here.
		inputParams.put("phone", phone.replace("+", "").replace(" ", ""));
		
		// Because appendToString starts with "&", the URL reads
		// "...request_sms_validation?&type=...". Neither clientId nor session credentials are
		// added on this path.
		String request_url = CommonURL.BASE_URL + "user/request_sms_validation?" +
		        appendToString(inputParams);
			
		Log.d(TAG, request_url);
		// The app's shared request queue, so no dispatcher threads are left behind per call.
		RequestQueue requestQueue = RequestWrapper.getRequestQueue();
		JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
				Request.Method.GET, request_url, listener, error_listener);
		
		// The request runs asynchronously; this method returns before either listener is called.
		requestQueue.add(jsonObjectRequest);
	}
}
