package com.ralletix.qikuwatch.push;

import android.content.Context;

import com.baidu.android.pushservice.PushMessageReceiver;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;

/**
 * Receives the push client's callbacks: a bind keeps the channel id, marks push bound and sends
 * the channel to the server for a signed-in user; a message is parsed and handed to
 * PushMessageManager as a chat or a friend request.
 */
public class BaiduPushMessageReceiver extends PushMessageReceiver {
    public static final String TAG = "BaiduPushMessageReceiver";

    @Override
    public void onBind(Context context, int errorCode, String appid, String userId,
            String channelId, String requestId) {
        Debugger.d(TAG, "onBind errorCode:" + errorCode + " channelId:" + channelId);
        if (errorCode == 0) {
            Utils.setBindChannelId(context, channelId);
            Utils.setBind(context, true);
            // Home sends the channel only if it was bound before Home started; a first bind is sent here.
            if (SmartWatchApplication.UserSession.Uid != null) {
                new UploadTokenThread(channelId).start();
            }
        }
    }

    @Override
    public void onMessage(Context context, String message, String customContentString) {
        Debugger.d(TAG, "onMessage:" + message);
        PushMessage pushMessage = PushMessageProvider.parseMessage(message);
        if (pushMessage instanceof ChatMessage) {
            PushMessageManager.getInstance().triggerMessageReceive(context, (ChatMessage) pushMessage);
        } else if (pushMessage instanceof FriendRequestMessage) {
            PushMessageManager.getInstance().triggerRequestMessageReceive(context,
                    (FriendRequestMessage) pushMessage);
        }
    }
}
