/*
 * Receives parsed push messages, decides whether and how to alert the user, and passes each
 * message to registered listeners. One shared instance holds two listener lists, each guarded by
 * its own lock, and a map from push type to notification id, so each type reuses one notification
 * slot. The trigger methods copy a list under its lock and call the listeners afterwards, so a
 * listener may register or unregister during a callback. What happens for a message depends on the
 * session, background and chat state read from SmartWatchApplication and on the watch connection:
 * a notification, a sync to the watch, or only a vibration.
 */
package com.ralletix.qikuwatch.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.pub.ResponseResultCode;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.ui.FriendActivity;
import com.ralletix.qikuwatch.ui.LetterRecordsActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class PushMessageManager{
    /**
     * Created lazily by getInstance; the synchronized getter keeps a first call from two threads
     * from building two instances.
     */
    private static PushMessageManager pushMsgManager = null;
    /**
     * Shared by every draw in getRandomNotificationId.
     */
    private static Random random = new Random();
    
    private List<OnMessageReceiveListener> onMessageReceiveListeners = null;
    private List<OnRequestMessageReceiveListener> onRequestMessageReceiveListeners = null;
    
    /**
     * Maps a push type (pushvalue) to the notification id posted for it. It is concurrent so
     * showNotification can read and write it without a listener lock. Nothing here removes
     * entries, so the cancel methods still find an id after its notification is gone.
     */
    private Map<Integer, Integer> notifyMap = null;

    private PushMessageManager(){
        onMessageReceiveListeners = new ArrayList<OnMessageReceiveListener>();
        onRequestMessageReceiveListeners = new ArrayList<OnRequestMessageReceiveListener>();
        notifyMap = new ConcurrentHashMap<Integer, Integer>();
    }

    public static synchronized PushMessageManager getInstance() {
        if (pushMsgManager == null) {
            pushMsgManager = new PushMessageManager();
        }
        return pushMsgManager;
    }

    /**
     * Chat callbacks; the trigger methods ignore the boolean results.
     */
    public interface OnMessageReceiveListener {
        boolean onMessageDeleteReceive(String jid, int _id);
        boolean onMessageReceive(ChatModel model);
    }
    
    /**
     * A listener added twice is called twice per message; each remove call takes out only one
     * occurrence.
     */
    public void addMessageReceiveListener(OnMessageReceiveListener listener){
        synchronized (onMessageReceiveListeners) {
            onMessageReceiveListeners.add(listener);
        }
    }

    /**
     * Null is ignored, and removing a listener that was never added changes nothing.
     */
    public void removeMessageReceiveListener(OnMessageReceiveListener listener){
        if (listener != null) {
            synchronized (onMessageReceiveListeners) {
                onMessageReceiveListeners.remove(listener);
            }
        }
    }
    
    /**
     * Friend-request callback; the boolean result is ignored.
     */
    public interface OnRequestMessageReceiveListener {
        boolean onRequestMessageReceive(FriendRequestMessage requestMessage);
    }
    
    public void addRequestMessageReceiveListener(OnRequestMessageReceiveListener listener){
        synchronized (onRequestMessageReceiveListeners) {
            onRequestMessageReceiveListeners.add(listener);
        }
    }

    public void removeRequestMessageReceiveListener(OnRequestMessageReceiveListener listener){
        if (listener != null) {
            synchronized (onRequestMessageReceiveListeners) {
                onRequestMessageReceiveListeners.remove(listener);
            }
        }
    }

    /**
     * Raises the new-friend flag for every code except 2001, posts or skips the notification, and
     * fetches the sender's profile for an accepted request before calling the listeners on the
     * caller's thread. The method is synchronized on the manager, so requests are handled one at a
     * time.
     */
    synchronized void triggerRequestMessageReceive(Context context , FriendRequestMessage requestMessage){
        // 2001 is the code for which PushMessageProvider deletes the friend and request rows; it
        // leaves the new-friend flag unchanged.
        if (requestMessage.code != 2001) {
            Utils.setHasNewFriend(context, true);
        }
        
        showRequestMessageNotification(context, requestMessage);
        
        // Only 4040 fetches a profile. A request that PushMessageProvider rewrote to 4041 because
        // the sender is already a friend does not.
        if (requestMessage.code == 4040) {
            getFriendInfo(requestMessage.fromid);
        }
        final OnRequestMessageReceiveListener listenerArray[];
        // Listeners are called on a copy taken under the lock. A callback can then add or remove
        // listeners without a ConcurrentModificationException, and the list lock is not held while
        // callbacks run.
        synchronized (onRequestMessageReceiveListeners) {
            listenerArray = new OnRequestMessageReceiveListener[onRequestMessageReceiveListeners.size()];
            onRequestMessageReceiveListeners.toArray(listenerArray);
        }
            
        
        for (OnRequestMessageReceiveListener msglistener : listenerArray) {
            msglistener.onRequestMessageReceive(requestMessage);
        }

    }
    
    /**
     * Notifies on the caller's thread, then builds the ChatModel and calls the listeners on a new
     * thread. That thread needs the manager's monitor in triggerMessageReceive(ChatModel), so it
     * waits until this method and any other synchronized call on the manager have returned.
     */
    synchronized void triggerMessageReceive(final Context context , final ChatMessage chatMessage){
        showChatMessageNotification(context, chatMessage);

        new Thread(){
            @Override
            public void run() {
                ChatModel model = new ChatModel(chatMessage);
                triggerMessageReceive(model);
            }
        }.start();
    }

    /**
     * Can also be called directly with a model. Listeners run on the calling thread while it holds
     * the manager's monitor, so other trigger calls wait until every listener has returned.
     */
    public synchronized void triggerMessageReceive(ChatModel model){
        final OnMessageReceiveListener listenerArray[];
        synchronized (onMessageReceiveListeners) {
            listenerArray = new OnMessageReceiveListener[onMessageReceiveListeners.size()];
            onMessageReceiveListeners.toArray(listenerArray);
        }

        for (OnMessageReceiveListener msglistener : listenerArray) {
            msglistener.onMessageReceive(model);
        }

    }

    /**
     * Passes jid and _id unchanged to each listener's onMessageDeleteReceive, using the same
     * copy-then-call pattern.
     */
    public synchronized void triggerMessageDeleteReceive(String jid, int _id){
        final OnMessageReceiveListener listenerArray[];
        synchronized (onMessageReceiveListeners) {
            listenerArray = new OnMessageReceiveListener[onMessageReceiveListeners.size()];
            onMessageReceiveListeners.toArray(listenerArray);
        }

        for (OnMessageReceiveListener msglistener : listenerArray) {
            msglistener.onMessageDeleteReceive(jid, _id);
        }

    }

    
    /**
     * True when the session has an expiration set. When it is false, the notification methods
     * route taps to the launcher activity.
     */
    boolean isRunningMyApp(){
        return SmartWatchApplication.UserSession.Expiration != null;
    }
    
    /**
     * Fetches a user's profile by id from user/get and stores it in tb_firend. An existing row
     * gets only its name and image updated; when the update reports false, the whole model is
     * inserted.
     */
    void getFriendInfo(String friendid){

        RequestWrapper requestWrapper = new RequestWrapper(SmartWatchApplication.getAppContext());
        Map<String, String> params = new HashMap<String, String>();

        params.put("userid", friendid);
        String request_url = ApiBuilder.buildParaMapToRequestURL("user/get", params);
        requestWrapper.doGet(request_url, new RequestWrapper.WrapperResponseListener<JSONObject>() {
            @Override
            public void onResponse(JSONObject t) {
                 if (ResponseResult.buildResponse(t)._code == ResponseResultCode.Ok) {
                     JsonUtil jsonUtil = new JsonUtil(t);
                     JsonUtil data = new JsonUtil(jsonUtil.getJSONObject("data"));

                     FirendModel firendModel = new FirendModel();
                     firendModel.setName(data.getString("name"));
                     // The phone is stored with a leading plus, e.g. 4915 becomes +4915.
                     firendModel.setMobile("+" + data.getString("phone"));
                     // uid is read as an int and turned into the string key used by the update
                     // below.
                     firendModel.setId("" + data.getInt("uid"));
                     firendModel.setImg(data.getString("headimg"));
                     firendModel.setCompany(data.getString("remarkCompany"));
                     firendModel.setEmail(data.getString("remarkEmail"));
                     firendModel.setContactphone(data.getString("remarkPhone"));
                     firendModel.setRemarkname(data.getString("remarkMarkName"));
                     firendModel.setJob(data.getString("remarkPosition"));
                     firendModel.setWechatid(data.getString("remarkWechat"));

                     Query dbProcesstor = new Query();
                     ContentValues cv = new ContentValues();
                     cv.put("name", firendModel.getName());
                     cv.put("img", firendModel.getImg());

                     boolean updateLine = dbProcesstor.update("tb_firend", cv, "id = ?", new String[] {firendModel.getId()});
                     if (!updateLine) {
                         dbProcesstor.insert("tb_firend", firendModel);
                     }
                 }
            }
        }, null);
    
    }
    
    /**
     * Returns the posted notification id, or -1 when none is posted. Without a session it opens
     * the launcher activity. In the background with the watch connected, it forwards the message
     * to the watch and marks it read, with no notification and no vibration. Otherwise, in the
     * background or in the foreground outside a chat, it opens LetterRecordsActivity. In an open
     * chat it only vibrates.
     */
    int showChatMessageNotification(Context context, ChatMessage chatMessage){
        String title = chatMessage.pushtitle;
        // E.g. username x and content hello give the text x:hello.
        String text = chatMessage.username + ":" + chatMessage.content;
        
        int notifyId = -1;
        
        Debugger.d("msg", "isRunningMyApp:" + isRunningMyApp());
        
        if (!isRunningMyApp()) {
            Intent intent = new Intent();
            // An explicit MAIN/LAUNCHER intent starts the app through its splash activity, as a
            // launch from the home screen would.
            intent.setComponent(new ComponentName("com.ralletix.qikuwatch", "com.ralletix.qikuwatch.ui.SplashActivity"));
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            notifyId = showNotification(context, chatMessage.pushvalue, intent, title, text);
            SmartWatchApplication.getAppContext().vibrator();
        } else {
            if (SmartWatchApplication.isRunBackground()) {
                if(BluetoothLeServiceManager.getInstance().isConnected()){
                     // The read-status update below matches on chatMessage.id.
                     // PushMessageProvider.addToDatabase sets it from the stored row's msgid, so
                     // the message must have been parsed and stored first.
                     CmdSyncTool.sync_Received_LetterChat_Content(chatMessage);
                     Query dbProcesstor = new Query();
                     ContentValues cv = new ContentValues();
                     cv.put("readstatus", ChatModel.MESSAGE_STATE_READED);
                     dbProcesstor.update("tb_chat", cv, "msgid = ?", new String[] {chatMessage.id});
                }else{
                    Intent intent = new Intent(context, LetterRecordsActivity.class);
                    // NEW_TASK lets the activity start from a non-activity context, SINGLE_TOP
                    // reuses the activity when it is already on top, and isnotify is set to true
                    // for the activity to read.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("isnotify", true);
                    notifyId = showNotification(context, chatMessage.pushvalue, intent, title, text);
                    SmartWatchApplication.getAppContext().vibrator();
                }
            } else if (!SmartWatchApplication.isChating()) {
                Intent intent = new Intent(context, LetterRecordsActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isnotify", true);
                notifyId = showNotification(context, chatMessage.pushvalue, intent, title, text);
                SmartWatchApplication.getAppContext().vibrator();
            }else{
                // When isChating is true, only a vibration is given and -1 is returned.
                SmartWatchApplication.getAppContext().vibrator();
            }
        }
        
        return notifyId;
    }
    
    /**
     * The text is the request string for 4039 or the accepted string for 4040, with the sender's
     * name filled in; any other code, such as 4041 or 2001, leaves it empty. A notification is
     * posted without a session or in the background. In the foreground nothing is posted, nothing
     * vibrates and -1 is returned.
     */
    int showRequestMessageNotification(Context context, FriendRequestMessage requestMessage){
        String title = requestMessage.pushtitle;
        String text = "";
        if (requestMessage.code == 4039) {
            text = context.getString(R.string.friend_addfirends_notify_request, requestMessage.name);
        }else if (requestMessage.code == 4040) {
            text = context.getString(R.string.friend_addfirends_notify_agree, requestMessage.name);
        }

        int notifyid = -1;
        
        if (!isRunningMyApp()) {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName("com.ralletix.qikuwatch", "com.ralletix.qikuwatch.ui.SplashActivity"));
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            notifyid = showNotification(context, requestMessage.pushvalue, intent, title, text);
            SmartWatchApplication.getAppContext().vibrator();
        } else {
            if (SmartWatchApplication.isRunBackground()) {
                Intent intent = new Intent(context, FriendActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("isnotify", true);
                notifyid = showNotification(context, requestMessage.pushvalue, intent, title, text);
                SmartWatchApplication.getAppContext().vibrator();
            }
        }
        return notifyid;

    }
    
    /**
     * Posts a notification under its type's fixed id and returns that id. Every message of one
     * type shares the id, so a new chat replaces the previous chat notification rather than adding
     * another.
     */
    int showNotification(Context context, int type, Intent intent, String title, String text){
        Integer notifyid = notifyMap.get(type);
        if (notifyid != null) {
            notifyid = notifyid.intValue();
            notifyMap.put(type, notifyid);
        }else{
            // The first message of a type gets a random id in 0..29 that no other type holds. It
            // stays fixed for that type for the life of the process.
            notifyid = getRandomNotificationId();
            notifyMap.put(type, notifyid);
        }

        cancelNotification(notifyid);
        
        // The id doubles as the request code, so each type keeps its own PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces an existing one's extras with this intent's.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyid, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager manager = getNotificationManager();
        long[] pattern = {0, 100,};
        long when = System.currentTimeMillis();
        Notification notification = new Notification(R.drawable.ic_launcher, title, when);
        notification.setLatestEventInfo(context, title, text, pendingIntent);
        // Removed from the status bar when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.vibrate = pattern;
        notification.defaults = Notification.DEFAULT_VIBRATE | Notification.DEFAULT_SOUND;
        manager.notify(notifyid, notification);
        
    
        return notifyid;
    }
    
    /**
     * Does nothing until a chat notification has been posted in this process. The map entry stays,
     * so the same id is reused next time.
     */
    public void cancelChatMsgNotification(){
        synchronized (notifyMap) {
            Integer chatid = notifyMap.get(PushMessage.PushMessageValue.CHAT_MESSAGE);
            if (chatid != null) {
                cancelNotification(chatid);
            }
        }
    }
    
    public void cancelRequestMsgNotification(){
        synchronized (notifyMap) {
            Integer requestid = notifyMap.get(PushMessage.PushMessageValue.FRIEND_REQUEST);
            if (requestid != null) {
                cancelNotification(requestid);
            }
        }

    }

    /**
     * Cancels every id posted so far, one per type; the entries stay in the map.
     */
    public void cancelAllNotification(){
        synchronized (notifyMap) {
            for(Map.Entry<Integer,Integer> entry : notifyMap.entrySet()) {  
                int dismissid = entry.getValue();
                cancelNotification(dismissid);
            } 
        }
    }
    
    void cancelNotification(int dismissid){
        NotificationManager manager = getNotificationManager();
        manager.cancel(dismissid);
    }
    
    private NotificationManager getNotificationManager() {
        return (NotificationManager)SmartWatchApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }
    
    /**
     * Bound is exclusive: ids 0 to 29, drawn again while another type holds the id.
     */
    private int getRandomNotificationId(){
        int id;
        do {
            id = random.nextInt(30);
        } while (notifyMap.containsValue(id));
        return id;
    }
    
}
