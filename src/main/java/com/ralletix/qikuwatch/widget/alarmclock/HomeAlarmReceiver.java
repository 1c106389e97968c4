package com.ralletix.qikuwatch.widget.alarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives HomeActivity's repeating AlarmManager tick ("repeating") and passes it on inside the
 * app as "com.ralletix.alarm.service".
 */
public class HomeAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("repeating".equals(intent.getAction())) {
			Intent service = new Intent("com.ralletix.alarm.service");
			service.setPackage(context.getPackageName());
			context.sendBroadcast(service);
		}
	}
}
