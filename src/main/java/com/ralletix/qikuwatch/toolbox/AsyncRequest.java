/*
 * Runs the work in running() on a worker thread and posts each result to the listener on the
 * Activity's UI thread. It does this either once or in rounds with a pause between them.
 * AsyncRequestQueue hands these objects to its thread pool and stops them through
 * setCancleTaskUnit, which ends the loop and detaches the listener.
 */
package com.ralletix.qikuwatch.toolbox;

import android.app.Activity;
import android.content.Context;

import com.ralletix.qikuwatch.debug.Debugger;

public abstract class AsyncRequest<T> implements Runnable {

	protected AsyncRequestResponseListener mLoadResponseListener;
	private Context mContext;

	private volatile boolean doWhile = false;
	private volatile boolean cancleTask = false;

	private static final long DELAY_TIME = 5000; //ms
	private long delay;
	private int position = -1;

	public AsyncRequest(Context context , AsyncRequestResponseListener listener) {
		if(!(context instanceof Activity)){
			throw new RuntimeException("context must be Activity Context");
		}
		this.mContext = context;
		this.mLoadResponseListener = listener;
		Debugger.d("queue",  "listener is:" + mLoadResponseListener);
		this.delay = DELAY_TIME;
		this.doWhile = false;
	}

	/**
	 * Clearing the listener also drops results that were already posted to the UI thread but not
	 * yet delivered, because the posted Runnable reads the listener only when it runs.
	 */
	public void setCancleTaskUnit(boolean cancleTask) {
		this.doWhile = false;
		this.cancleTask = cancleTask;
		this.mLoadResponseListener = null;
	}

	public void setWhileEnable(boolean isEnable){
		this.doWhile = isEnable;
	}

	public void setWhileDelayTime(long delay){
		this.delay = delay;
		// A negative delay falls back to 5000 ms, while zero is kept and makes the rounds run back
		// to back.
		if(this.delay < 0){
			this.delay = DELAY_TIME;
		}
	}

	public void setPosition(int position){
		this.position = position;
	}

	public int getPosition(){
		return position;
	}


	@Override
	public void run() {
		if (!this.cancleTask) {
			do {
					final T t = running();
					if (mContext != null && mContext instanceof Activity) {
						Activity act = (Activity) mContext;
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (mLoadResponseListener != null) {
									mLoadResponseListener.onResponse(t);
								}
							}
						});
					} else {
						if (mLoadResponseListener != null) {
							mLoadResponseListener.onResponse(t);
						}
					}

				// An interrupt only cuts the pause short; the loop still checks both flags and may
				// run another round.
				if (doWhile) {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} while (!cancleTask && doWhile);

			this.mContext = null;
		}
	}

	protected abstract T running();

}
