/*
 * Watches the phone for incoming calls and reports them to an OnObserverCallback as PHONE entries.
 * register must run first: it stores the context, attaches a call-state listener through
 * TelephonyManager and registers a content observer on the call log. A ringing call with a
 * non-empty number becomes an entry whose sender is the contact name when one is found, otherwise
 * the raw number. Call-log changes only advance a counter. unregister detaches both listeners and
 * clears the context, and it does nothing to the system services if register never ran.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.provider.CallLog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.provider.ContactsProvider;

public class PhoneObserver implements Observer {
	/**
	 * Columns for the call-log query, read by name through getColumnIndex, so their order here
	 * does not matter.
	 */
	private static final String[] PROJECT = new String[] {
		CallLog.Calls.CACHED_NAME,
		CallLog.Calls.NUMBER,
		CallLog.Calls.TYPE,
		CallLog.Calls.NEW,
		CallLog.Calls.DATE
	};

	private OnObserverCallback mCallback;
	private Context mContext;
	private MissedCallContentObserver mMissedCallContentObserver;
	private MyPhoneStateListener phoneListener;

	/**
	 * Counts call-log change notifications and cycles through 0 to 3: after three changes it holds
	 * 3, and the fourth resets it to 0.
	 */
	private int mCount;

	public PhoneObserver(OnObserverCallback callback) {
		mCallback = callback;
	}

	@Override
	public void register(Context context) {
		// Kept so unregister can reach the same content resolver and telephony service; unregister
		// skips detaching when it is null.
		mContext = context;

		phoneListener = new MyPhoneStateListener();
		TelephonyManager telephonyManager = (TelephonyManager)context
              .getSystemService(Context.TELEPHONY_SERVICE); 
         //通过getSystemService获取TelePhonyManager实例 
		telephonyManager.listen(phoneListener,
                          PhoneStateListener.LISTEN_CALL_STATE); 
		
		ContentResolver contentResolver = mContext.getContentResolver();
		// The no-argument Handler binds to the calling thread's Looper, so register must run on a
		// thread that has one, and onChange is delivered there.
		mMissedCallContentObserver = new MissedCallContentObserver(new Handler());
		// With notifyForDescendants false, only changes reported for this URI or its ancestors
		// arrive, not those for a single call's child URI.
		contentResolver.registerContentObserver(CallLog.Calls.CONTENT_URI,
				false, mMissedCallContentObserver);
	}
	
	private class MyPhoneStateListener extends PhoneStateListener{
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			Debugger.e("observer","----incomingNumber state ="+ state);
        	Debugger.e("observer","----incomingNumber="+ incomingNumber);
			// Idle and off-hook states are ignored, as is a ringing call with a hidden or empty
			// number, so an entry is sent only when ringing with a caller number.
			if(state == TelephonyManager.CALL_STATE_RINGING && !TextUtils.isEmpty(incomingNumber) 
					&& mCallback != null) {
				 OnObserverCallback.ObserverEntry entry = new OnObserverCallback.ObserverEntry();
				 entry.type = OnObserverCallback.ObserverType.PHONE;
				 entry.sender = incomingNumber;
				 // The lookup uses the application context rather than the registered one; a null
				 // result keeps the number as sender.
				 String name = ContactsProvider.getContactNameByPhoneNumber(SmartWatchApplication.getAppContext(), incomingNumber);
				 if(name != null) {
					 entry.sender = name;
				 }
				 mCallback.onObserverCallback(entry);
			}
		}
	}

	@Override
	public void unregister() {
		if (mContext != null) {
			if (mMissedCallContentObserver != null) {
				mContext.getContentResolver().unregisterContentObserver(mMissedCallContentObserver);
			}
			if (phoneListener != null) {
				TelephonyManager telephonyManager = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				// LISTEN_NONE stops all call-state events for this listener.
				telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			}
		}
		mMissedCallContentObserver = null;
		mContext = null;
	}

	/**
	 * Reads only the first row, the newest call under the default sort order. It returns null when
	 * the cursor is null or empty, and an entry with a null sender when that call is not a new
	 * missed call. It needs mContext, so register must have run.
	 */
	private OnObserverCallback.ObserverEntry queryMissedCall() {
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cursor = resolver.query(CallLog.Calls.CONTENT_URI, PROJECT, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		OnObserverCallback.ObserverEntry observerEntry = null;
		if(cursor != null) {
			if(cursor.moveToFirst()) {				
				observerEntry = new OnObserverCallback.ObserverEntry();
				observerEntry.type = OnObserverCallback.ObserverType.PHONE;
				
				int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
				if(type == CallLog.Calls.MISSED_TYPE){
					int _new = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.NEW));
					if(_new == 1){
						String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));				
						String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
						// CACHED_NAME is empty for callers not in contacts, so the number is used
						// instead.
						observerEntry.sender = TextUtils.isEmpty(name) ? number : name;
					}	
				}
			}
			cursor.close();
		}
		return observerEntry;
	}	

    private class MissedCallContentObserver extends ContentObserver{
		public MissedCallContentObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {		

			super.onChange(selfChange);			
			mCount = mCount + 1;
			Debugger.d("observer", "get Missed Call Phone!");	
			if(mCount == 4){
				mCount = 0;
			}
		}		
    };

}
