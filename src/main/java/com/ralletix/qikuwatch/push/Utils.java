/*
 * Keeps push flags in one private preferences file: the bind flag and channel id that onBind
 * stores after a successful bind, and a new-friend flag. Each setter uses commit, so the value is
 * written before the method returns. Reads default to false or null when nothing was stored.
 */
package com.ralletix.qikuwatch.push;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Push flags kept in SharedPreferences: whether push is bound, the bound channel id, and whether
 * a friend request is waiting to be seen.
 */
public class Utils {
    private static final String PREF_NAME = "push_pref";
    private static final String KEY_BIND = "bind_flag";
    private static final String KEY_CHANNEL_ID = "channel_id";
    private static final String KEY_NEW_FRIEND = "new_friend";

    private static SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean hasBind(Context context) {
        return getPref(context).getBoolean(KEY_BIND, false);
    }

    public static void setBind(Context context, boolean flag) {
        getPref(context).edit().putBoolean(KEY_BIND, flag).commit();
    }

    /**
     * Null until a bind has succeeded and its channel was stored.
     */
    public static String getBindChannelId(Context context) {
        return getPref(context).getString(KEY_CHANNEL_ID, null);
    }

    /**
     * Package-private, so only code in this package, such as the receiver's onBind, can record a
     * channel id.
     */
    static void setBindChannelId(Context context, String channelId) {
        getPref(context).edit().putString(KEY_CHANNEL_ID, channelId).commit();
    }

    public static boolean hasNewFriend(Context context) {
        return getPref(context).getBoolean(KEY_NEW_FRIEND, false);
    }

    public static void setHasNewFriend(Context context, boolean flag) {
        getPref(context).edit().putBoolean(KEY_NEW_FRIEND, flag).commit();
    }
}
