/*
 * Turns incoming text messages into SMS entries for an OnObserverCallback. register records the
 * context and registers a broadcast receiver for SMS_RECEIVED. Each PDU in a broadcast becomes one
 * entry, with the contact name or the originating address as sender and the PDU body as content. A
 * multi-part message therefore yields several entries. A content observer held here queries the
 * inbox on every third change and reports the newest message from the last five seconds.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.telephony.SmsMessage;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.provider.ContactsProvider;

public class SmsObserver implements Observer {	
	public static final String SMS_URI_INBOX = "content://sms/inbox";

	private OnObserverCallback mCallback;
	private Context mContext;
	private SMSReceiver receiver;

	/**
	 * Change counter for the content observer: values run 1, 2, 3, and the third change resets it
	 * to 0 and queries the inbox.
	 */
	private int mCount;
	
	public SmsObserver(OnObserverCallback callback) {
		mCallback = callback;
	}

	@SuppressLint("NewApi") @Override
	public void register(Context context) {
		mContext = context;
		
		receiver = new SMSReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.provider.Telephony.SMS_RECEIVED");
		// Registered without a handler, so onReceive runs on the main thread, and only until
		// unregister.
		context.registerReceiver(receiver, filter);
		
	}

	@Override
	public void unregister() {
		// Requires a prior register: mContext and receiver are used unchecked, and unregistering a
		// receiver that is not registered throws IllegalArgumentException.
		mContext.unregisterReceiver(receiver);
		receiver = null;
		mContext = null;
	}

	/**
	 * Synchronized on this observer. It selects inbox rows dated within the last 5000 ms, newest
	 * first; at now = 100000 it matches date > 95000. Only the first row is used, and null is
	 * returned when none match.
	 */
	private synchronized OnObserverCallback.ObserverEntry queryUnreadSms() {
		ContentResolver resolver = mContext.getContentResolver();
		OnObserverCallback.ObserverEntry observerEntry = null;
		Cursor cursor = resolver.query(Uri.parse(SMS_URI_INBOX), null, "date > ? ", new String[]{(System.currentTimeMillis()-5000)+""}, "date desc");
		if(cursor != null) {			
			if(cursor.moveToFirst()) {				
				observerEntry = new OnObserverCallback.ObserverEntry();
				observerEntry.type = OnObserverCallback.ObserverType.SMS;
				
				cursor.getString(cursor.getColumnIndex("person"));
				// getColumnIndexOrThrow throws IllegalArgumentException if the provider lacks the
				// column.
				String mobile = cursor.getString(cursor.getColumnIndexOrThrow("address"));							
				String body = cursor.getString(cursor.getColumnIndexOrThrow("body"));
				String name = mobile;
				String nameString = ContactsProvider.getContactNameByPhoneNumber(SmartWatchApplication.getAppContext(), mobile);				
				if(nameString != null){
					name = nameString;
				}	
				Debugger.e("observer","sms get contact name:"+ name);
				Debugger.e("observer","sms get body:"+ body);
				observerEntry.sender = name;
				observerEntry.content = body;				
			}			
			cursor.close();
		}		
		return observerEntry;
	}


	/**
	 * Built during construction, so its Handler binds to the constructing thread's Looper.
	 */
	private ContentObserver newMmsContentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			mCount = mCount + 1;
			if(mCount == 3){
				mCount = 0;
				OnObserverCallback.ObserverEntry obj = queryUnreadSms();
				if (mCallback != null && obj != null) {
					mCallback.onObserverCallback(obj);
				}	
			}
		}	
    };
    private class SMSReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {		
	        if(intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")){
	            // Each element is one raw PDU byte array, one per message part.
	            Object[] pdus = (Object[])intent.getExtras().get("pdus");
	            for (Object pdu : pdus) {
	                byte[] pdusmessage = (byte[])pdu;
	                SmsMessage sms = SmsMessage.createFromPdu(pdusmessage);
	                String mobile = sms.getOriginatingAddress();//发送短信的手机号码
	                String content = sms.getMessageBody();//短信内容	                
					OnObserverCallback.ObserverEntry observerEntry = new OnObserverCallback.ObserverEntry();
					observerEntry.type = OnObserverCallback.ObserverType.SMS;				
					String name = mobile;
					// The lookup is made for every PDU, so each part of a message is resolved on
					// its own.
					String nameString = ContactsProvider.getContactNameByPhoneNumber(SmartWatchApplication.getAppContext(), mobile);				
					if(nameString != null){
						name = nameString;
					}	
					Debugger.e("observer","sms get contact name:"+ name);
					Debugger.e("observer","sms get body:"+ content);
					observerEntry.sender = name;
					observerEntry.content = content;
					if(mCallback != null){
						mCallback.onObserverCallback(observerEntry);
					}
	            }		
 	        }		
		}
    	
    }
}
