package com.ralletix.qikuwatch.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the system SMS composer so the user sends the invite text himself.
 */
public class SmsProvider {

	public static void sendSMS(Context context, String mobile, String content) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mobile));
		intent.putExtra("sms_body", content);
		context.startActivity(intent);
	}

}
