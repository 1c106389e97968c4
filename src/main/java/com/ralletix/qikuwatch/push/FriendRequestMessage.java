/*
 * Carries one friend-request push; PushMessageProvider fills these fields from the JSON extra
 * object and may rewrite the code.
 */
package com.ralletix.qikuwatch.push;

import com.ralletix.qikuwatch.toolbox.JsonUtil;

public class FriendRequestMessage extends PushMessage {

    public String fromid;
    public String toid;
    public long sendtime;
    public String name;
    public String log;
    /**
     * The result code selects the handling: 4039, 4040, 4041 and 2001 each take their own path in
     * the provider and manager.
     */
    public int code;
    public String fromsource;

    public FriendRequestMessage(JsonUtil jUtil) {
        super(jUtil);
        // Placeholder that parseFRequestExtension overwrites with the extra object's fromsource
        // value.
        this.fromsource = "unKnown";
    }

    public FriendRequestMessage() {
    }
}
