/*
 * Wraps one AsyncTask so that subclasses supply the work through callbacks: onPrepareExecute runs
 * first on the UI thread, then onStartExecute runs in the background. After that,
 * onCompleteExecute receives the result on the UI thread, or onCancelExecuted runs in its place if
 * the task was cancelled. The AsyncTask is built once in the constructor, so each instance can be
 * started only once.
 */
package com.ralletix.qikuwatch.toolbox;

import android.os.AsyncTask;

public abstract class AsyncQueryTask<Result> {

	private AsyncTask<Void, Void, Result> mAsyncTask = null;

	public AsyncQueryTask() {
		initAsyncTask();
	}

	private void initAsyncTask() {
		mAsyncTask = new AsyncTask<Void, Void, Result>() {
			@Override
			protected Result doInBackground(Void... params) {
				return onStartExecute();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				onPrepareExecute();
			}

			@Override
			protected void onPostExecute(Result result) {
				super.onPostExecute(result);
				onCompleteExecute(result);
			}

			@Override
			protected void onCancelled() {
				super.onCancelled();
				onCancelExecuted();
			};
		};
	}

	public void onPrepareExecute() {

	}

	public abstract Result onStartExecute();

	public abstract void onCompleteExecute(Result result);

	public void onCancelExecuted() {

	}

	public void start() {
		if (mAsyncTask != null) {
			mAsyncTask.execute();
		}
	}

	public void cancel() {
		if (mAsyncTask != null && !mAsyncTask.isCancelled()) {
			mAsyncTask.cancel(true);
		}
		// Dropping the task makes any later start() a no-op.
		mAsyncTask = null;
	}

}
