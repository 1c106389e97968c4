/*
 * Turns a raw push payload into a typed message and stores it before returning it. parseMessage
 * reads notifyType, builds a ChatMessage or FriendRequestMessage from the top-level fields and
 * fills the subclass from the extra object. addToDatabase then writes it to tb_chat or tb_frquest,
 * rewriting some request codes on the way. Callers get back the stored object, including the chat
 * id and any rewritten code, which PushMessageManager later reads.
 */
package com.ralletix.qikuwatch.push;

import android.content.ContentValues;

import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.Chats;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.toolbox.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageProvider {
    /**
     * One Query instance serves all the static methods.
     */
    private static Query query = new Query();
    /**
     * Returns null for any notifyType other than chat or friend request, and addToDatabase skips
     * null.
     */
    public static PushMessage parseMessage(String msg){
        PushMessage pushMessage = null;

        try {
            JSONObject jsonObject = new JSONObject(msg);
            JsonUtil jUtil = new JsonUtil(jsonObject);
            int msgType = jUtil.getInt("notifyType");
            JSONObject extraJson = jUtil.getJSONObject("extra");
            switch (msgType) {
            case PushMessage.PushMessageValue.CHAT_MESSAGE:
                pushMessage = new ChatMessage(jUtil);
                parseChatExtension((ChatMessage)pushMessage, extraJson);
                break;

            case PushMessage.PushMessageValue.FRIEND_REQUEST:
                pushMessage = new FriendRequestMessage(jUtil);
                parseFRequestExtension((FriendRequestMessage)pushMessage, extraJson);
                break;
                
            default:
                break;
            }

        } catch (JSONException e) {
            // Malformed JSON is only logged; pushMessage stays null and null is returned.
            e.printStackTrace();
        }
        
        addToDatabase(pushMessage);
        
        return pushMessage;
    }
    
    private static void parseChatExtension(ChatMessage chatMessage, JSONObject extraJson){
        JsonUtil jUtil = new JsonUtil(extraJson);
        chatMessage.content = jUtil.getString("content");
        // fromId and toId are read as ints and kept as strings.
        chatMessage.formid = "" + jUtil.getInt("fromId");
        chatMessage.toid = "" + jUtil.getInt("toId");
        // Appending the digits 000 scales the value by 1000, e.g. sendTime 1700 becomes 1700000.
        chatMessage.sendtime = Long.valueOf(jUtil.getLong("sendTime") + "000");
        chatMessage.username = jUtil.getString("name");
        chatMessage.userlogo = jUtil.getString("log");
        chatMessage.msgtype = jUtil.getInt("type");
    }
    
    private static void parseFRequestExtension(FriendRequestMessage frequestMessage, JSONObject extraJson){
        JsonUtil jUtil = new JsonUtil(extraJson);
        frequestMessage.fromid = "" + jUtil.getInt("fromId");
        frequestMessage.toid = "" + jUtil.getInt("toId");
        // Same scaling as for chats, but the value is read through getInt, so it must fit an int
        // before it is scaled.
        frequestMessage.sendtime = Long.valueOf(jUtil.getInt("sendTime") + "000");
        frequestMessage.name = jUtil.getString("name");
        frequestMessage.log = jUtil.getString("log");
        frequestMessage.code = jUtil.getInt("code");
        // Overwrites the unKnown default set by the constructor.
        frequestMessage.fromsource = jUtil.getString("fromsource");
    }
    
    /**
     * Returns true only when a row was inserted, or when a repeated 4039 request was updated;
     * parseMessage ignores the result.
     */
    private static boolean addToDatabase(PushMessage pushMessage){
        boolean isSaveResult = false;

        if (pushMessage != null) {
            if (pushMessage.pushvalue == PushMessage.PushMessageValue.CHAT_MESSAGE) {
                ChatMessage chatMessage = (ChatMessage) pushMessage;
                Debugger.d("MyPushMessageReceiver", "insert chatmessage to database");
                ChatModel chat = new ChatModel(chatMessage);
                // Copying msgid back lets the manager mark this row read after syncing it to the
                // watch.
                chatMessage.id = chat.msgid;
                // Success is any positive return from insert.
                if (query.insert("tb_chat", chat, new String[] {"_id"}) > 0) {
                    isSaveResult = true;
                }
                
            }else if (pushMessage.pushvalue == PushMessage.PushMessageValue.FRIEND_REQUEST) {
                FriendRequestMessage requesetMessage = (FriendRequestMessage) pushMessage;
                Debugger.d("MyPushMessageReceiver", "insert requestmessage code:" + requesetMessage.code);
                // A request or acceptance from someone already in the friend list becomes 4041.
                // That takes the branch below without the automatic chat, gets no profile fetch in
                // the manager and gets empty notification text.
                if ((requesetMessage.code == 4039 || requesetMessage.code == 4040)) {
                    if (FirendModel.isMyFirend(requesetMessage.fromid)) {
                        requesetMessage.code = 4041;
                    }
                }

                if (requesetMessage.code == 4039) {//申请
                    Debugger.d("MyPushMessageReceiver", "insert requestmessage1");
                    // A repeated request from the same sender to the same receiver refreshes the
                    // existing row, so each pair keeps one row.
                    int count = query.queryCount("tb_frquest", " fromid = ? and toid = ?"
                            , new String[] { requesetMessage.fromid, requesetMessage.toid });
                    if (count > 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("code", requesetMessage.code);
                        cv.put("name", requesetMessage.name);
                        cv.put("log", requesetMessage.log);
                        cv.put("sendtime", requesetMessage.sendtime);
                        cv.put("fromsource", requesetMessage.fromsource);
                        if (query.update("tb_frquest", cv, "fromid = ? and toid = ?"
                                , new String[] { requesetMessage.fromid, requesetMessage.toid })) {
                            isSaveResult = true;
                        }
                    } else {
                        if (query.insert("tb_frquest", requesetMessage) > 0) {
                            isSaveResult = true;
                        }
                    }
                    
                }else if (requesetMessage.code == 4040 || requesetMessage.code == 4041) {//同意或者被添加
                    Debugger.d("MyPushMessageReceiver", "insert requestmessage2");
                    int count = query.queryCount("tb_frquest", " fromid = ? and toid = ?"
                            , new String[] { requesetMessage.fromid, requesetMessage.toid });
                    // The first event for a pair is inserted whole and reports true. Later events
                    // change only the stored code and report false.
                    if (count == 0) {
                        if (query.insert("tb_frquest", requesetMessage) > 0) {
                            isSaveResult = true;
                        }
                    } else {
                        Debugger.d("MyPushMessageReceiver", "update requestmessage code:" + requesetMessage.code);
                        ContentValues cv = new ContentValues(1);
                        cv.put("code", requesetMessage.code);
                        query.update("tb_frquest", cv, "fromid = ? and toid = ?"
                                , new String[] { requesetMessage.fromid, requesetMessage.toid });
                        // Only an update with 4040 sends the automatic chat; a 4040 row inserted
                        // by the branch above does not.
                        if (requesetMessage.code == 4040) {//如果是同意
                            //add user send a chat
                            Chats.AutoSendChat(requesetMessage.fromid, requesetMessage.toid, requesetMessage.name, requesetMessage.log);
                        }
                    }
                }else if (requesetMessage.code == 2001) {
                    // Deletes the friend row matching the receiver and the sender's id, then the
                    // pair's request row; the result stays false.
                    query.delete("tb_firend", "toid = ? and id = ?", new String[] {requesetMessage.toid, requesetMessage.fromid });
                    query.delete("tb_frquest", "fromid = ? and toid = ?", new String[] { requesetMessage.fromid, requesetMessage.toid });
                }
            }

        }

        return isSaveResult;

    }
    
}
