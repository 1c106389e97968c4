/*
 * Starts an activity by class with an explicit Intent, either plainly or for a result that returns
 * to the caller's onActivityResult with the given request code.
 */
package com.ralletix.qikuwatch.toolbox;

import android.app.Activity;
import android.content.Intent;

public class IntentUtils {

	public static void startActivity(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
	}

	public static void startResultActivity(Activity activity, Class<?> cls, int requestCode) {
		activity.startActivityForResult(new Intent(activity, cls), requestCode);
	}

}
