/*
 * Callback that receives whatever an AsyncRequest's running() produced, delivered on the UI
 * thread.
 */
package com.ralletix.qikuwatch.toolbox;

public interface AsyncRequestResponseListener {
	 public void onResponse(Object response);
}
