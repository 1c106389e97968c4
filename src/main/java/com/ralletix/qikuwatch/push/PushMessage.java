/*
 * Base type for push messages. The JSON constructor stamps the local receive time and copies
 * notifyType and notifyBody, and pushvalue is compared with PushMessageValue to pick the subclass
 * handling.
 */
package com.ralletix.qikuwatch.push;

import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;

public class PushMessage {

    public String pushtime;
    public int pushvalue;
    public String pushtitle;

    public static final class PushMessageValue {
        public final static int CHAT_MESSAGE = 1;
        public final static int FRIEND_REQUEST = 2;
        public final static int SYSTEM_NOTIFY = 3;
    }

    public PushMessage() {}

    public PushMessage(JsonUtil jUtil) {
        this.pushtime = TimeTool.getStringTime();
        this.pushvalue = jUtil.getInt("notifyType");
        this.pushtitle = jUtil.getString("notifyBody");
    }

}
