/*
 * A static wrapper over PushManager that always passes the application context, so callers need no
 * Context of their own. startWork binds with the API key, and the bind result comes back later
 * through the receiver's onBind.
 */
package com.ralletix.qikuwatch.push;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.ralletix.qikuwatch.SmartWatchApplication;

/**
 * Starts and stops the Baidu push client for the app.
 */
public class BaiduPushService {
    private static final String API_KEY = "qikuwatch";

    /**
     * Reports PushManager.isPushEnabled, not whether a bind succeeded. The bind state is kept
     * separately by Utils.
     */
    public static boolean isPushServiceRunned() {
        return PushManager.isPushEnabled(SmartWatchApplication.getAppContext());
    }

    public static void startPush() {
        PushManager.startWork(SmartWatchApplication.getAppContext(),
                PushConstants.LOGIN_TYPE_API_KEY, API_KEY);
    }

    public static void stopPush() {
        PushManager.stopWork(SmartWatchApplication.getAppContext());
    }
}
