package android.test;

import android.content.Context;

import junit.framework.TestCase;

/**
 * Stand-in for android.test.AndroidTestCase, which android-all does not hold: a JUnit TestCase
 * that holds a Context. A runner sets the context before the tests run.
 */
public class AndroidTestCase extends TestCase {
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}
}
