/*
 * Observer that keeps the callback given at construction; its register and unregister bodies are
 * empty.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.content.Context;

public class EmailObserver implements Observer {

	OnObserverCallback mCallback;
	
	public EmailObserver(OnObserverCallback callback) {
		mCallback = callback;
	}
	
	@Override
	public void register(Context context) {
	}

	@Override
	public void unregister() {
	}

}
