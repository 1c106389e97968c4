/*
 * Carries one chat push; PushMessageProvider fills these fields from the JSON extra object and
 * from the stored row.
 */
package com.ralletix.qikuwatch.push;

import com.ralletix.qikuwatch.toolbox.JsonUtil;

public class ChatMessage extends PushMessage {

    /**
     * Set from the stored ChatModel's msgid, not from the JSON payload.
     */
    public String id;
    public String formid;
    public String toid;
    public String content;
    public long sendtime;
    public int msgtype;
    public String username;
    public String userlogo;

    public ChatMessage(JsonUtil jUtil) {
        super(jUtil);

    }

}
