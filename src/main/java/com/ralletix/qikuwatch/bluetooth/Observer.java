/*
 * Contract with register taking a Context and unregister taking none; EmailObserver implements it.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.content.Context;

public interface Observer {
	
	public void register(Context context);
	
	public void unregister();
	
}
