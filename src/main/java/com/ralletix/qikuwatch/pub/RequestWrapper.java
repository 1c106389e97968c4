/*
 * Sends JSON requests through one shared Volley queue and reports results to simple listeners.
 * Each instance gets its own tag from nextID, so stopRequest cancels only that instance's
 * requests; doGet and the shorter doPost overloads all end in the five-argument doPost. A
 * successful reply goes to the listener, and its _status._code is then handled on a background
 * thread, where two session codes send the user to a conflict screen or the login screen. An error
 * reply is turned into a prompt string by its HTTP status.
 */
package com.ralletix.qikuwatch.pub;

import android.content.Context;
import android.content.Intent;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.ralletix.qikuwatch.AppManager;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.ui.LoginActivity;

import org.json.JSONObject;

public class RequestWrapper
{
	/**
	 * Default timeout of 10,000 ms for the overloads without a timeout argument.
	 */
	private static final int TIMEOUT_MILLES = 10 * 1000;
	protected String tag = "vollery";
	protected Context mContext;
	/**
	 * Shared by all instances; created when the class loads, set to null by clearQueue, and
	 * rebuilt on the next use.
	 */
	protected static RequestQueue mRequestQueue = null;
	/**
	 * Counter behind nextID; it is static, so tags are unique across instances in the process.
	 */
	protected static int id = 0;

	static
	{
		mRequestQueue = Volley.newRequestQueue(SmartWatchApplication
				.getAppContext());
	}

	public RequestWrapper(Context context)
	{
		super();
		mContext = context;
		tag = nextID();
	}

	public synchronized static String nextID()
	{
		// Returns vollery0, vollery1 and so on; synchronized so two constructors never get the
		// same number.
		return "vollery" + Long.toString(id++);
	}

	public interface WrapperResponseListener<T>
	{
		void onResponse(T response);
	}

	public interface WrapperErrorListener
	{
		void onErrorResponse(String message);
	}

	// 解除get请求，设定统一超时时间
	public void doGet(final String request_url,
			final WrapperResponseListener<JSONObject> listener,
			final WrapperErrorListener errorListener)
	{
		// A null body makes Volley's JsonObjectRequest use GET, so this sends a GET with the
		// default timeout.
		doPost(request_url, null, listener, errorListener, TIMEOUT_MILLES);
	}

	public void doGet(final String request_url,
			final WrapperResponseListener<JSONObject> listener,
			final WrapperErrorListener errorListener, final int timeoutMilles)
	{
		doPost(request_url, null, listener, errorListener, timeoutMilles);
	}

	public void doPost(final String request_url, final JSONObject jsonObject,
			final WrapperResponseListener<JSONObject> listener,
			final WrapperErrorListener errorListener)
	{
		doPost(request_url, jsonObject, listener, errorListener, TIMEOUT_MILLES);
	}

	public void doPost(final String request_url, final JSONObject jsonObject,
			final WrapperResponseListener<JSONObject> listener,
			final WrapperErrorListener errorListener, final int timeOutMilles)
	{
		JsonObjectRequest request = new JsonObjectRequest(
				request_url, jsonObject,
				new Response.Listener<JSONObject>()
				{

					@Override
					public void onResponse(JSONObject response)
					{
						Debugger.d("ApiBuilder", "get response:"
								+ response.toString());
						// Reads _status._code from the body; the listener gets the raw JSON in
						// either case.
						ResponseResult.Response res = ResponseResult
								.buildResponse(response);
						int _code = res._code;
						if (listener != null)
						{
							listener.onResponse(response);
						}
						// Replies to logout skip the session-code handling.
						if (!request_url.contains("user/logout"))
						{
							asynchandleResponseCode(mContext, _code);
						}

					}
				}, new Response.ErrorListener()
				{

					@Override
					public void onErrorResponse(VolleyError volleyError)
					{
						String message = null;
						Debugger.d("ApiBuilder", "error response:"
								+ volleyError.toString());
						// networkResponse is null when no HTTP reply arrived, for example on a
						// timeout, and that gives the generic network message.
						message = handleResponseErrorCode(volleyError.networkResponse);
						if (errorListener != null)
						{
							errorListener.onErrorResponse(message);
						}
					}

				});

		// Zero retries: each request is tried once and fails after timeOutMilles.
		RetryPolicy retryPolicy = new DefaultRetryPolicy(timeOutMilles, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
		request.setRetryPolicy(retryPolicy);
		request.setTag(tag);
		// Rebuilds the queue if clearQueue has dropped it.
		if (mRequestQueue == null)
		{
			mRequestQueue = Volley.newRequestQueue(SmartWatchApplication
					.getAppContext());
		}
		mRequestQueue.add(request);
	}

	public void stopRequest()
	{
		if (mRequestQueue != null)
		{
			// Cancels only the requests that carry this instance's tag.
			mRequestQueue.cancelAll(tag);
		}
		mContext = null;
	}

	public static RequestQueue getRequestQueue()
	{
		if (mRequestQueue == null)
		{
			mRequestQueue = Volley.newRequestQueue(SmartWatchApplication
					.getAppContext());
		}
		return mRequestQueue;
	}

	public static void clearQueue()
	{
		if (mRequestQueue != null)
		{
			// Stops the queue's threads; requests added later go to a new queue.
			mRequestQueue.stop();
			mRequestQueue = null;
		}
	}

	private void asynchandleResponseCode(final Context context, final int code)
	{
		new Thread()
		{
			@Override
			public void run()
			{
				// code is the server's body code, not the HTTP status.
				switch (code)
				{
				case ResponseResultCode.Token_Validate:// token出错 登录冲突
														// 需要做出相应处理

					Intent intent = new Intent("com.ralletix.qikuwatch.login.confilct");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// NEW_TASK lets the activity start from a context that may not be an activity.
					context.startActivity(intent);
					
					break;
				case ResponseResultCode.User_Confilct:// token出错 另一处登录
														// 需要做出相应处理
					Intent lIntent= new Intent();
					lIntent.setClass(context, LoginActivity.class);
					lIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					lIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// The stored mobile number and password are read before loginOut and passed to
					// LoginActivity as extras.
					String mobile = SmartWatchApplication.getLoginInfo()
							.getMobile_No();
					String pwd = SmartWatchApplication.getLoginInfo()
							.getPassword();
					lIntent.putExtra("mobile", mobile);
					lIntent.putExtra("pwd", pwd);
					context.startActivity(lIntent);
					
					// Runs after the login screen is launched: clears login state, disconnects
					// Bluetooth and asks AppManager to finish activities, passing the login
					// screen's name.
					SmartWatchApplication.loginOut();
					BluetoothLeServiceManager.getInstance().disconnectBluetooth(true);
					 AppManager.getAppManager().finishAllActivity("LoginActivity");
					
					break;
				default:
					break;

				}
			}
		}.start();

	}

	private String handleResponseErrorCode(NetworkResponse response)
	{
		String message = CommonPrompt.getNetworkError();
		if (response != null)
		{
			Debugger.d("ApiBuilder", "error response code:"
					+ response.statusCode);
			// Example: HTTP 500 gives the server error text, 404 the network-unavailable text and
			// 3232 the token text; any other status keeps the network error text.
			switch (response.statusCode)
			{
			case ResponseResultCode.Server_Error:
				message = CommonPrompt.getServerError();
				break;
			case ResponseResultCode.PageNot_Found:
				message = CommonPrompt.getNetworkUnavailable();
				break;
			case ResponseResultCode.Token_Validate:
				message = CommonPrompt.getTokenError();
				break;
			default:
				break;
			}
		}
		return message;
	}
}
