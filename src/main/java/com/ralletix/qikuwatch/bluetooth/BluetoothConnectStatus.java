/*
 * Integer connection-state codes and intent action and extra strings for the Bluetooth link. The
 * manager counts the link as connected only when the service's state equals STATE_CONNECTED. Its
 * status trigger starts the reader and writer on that code and tears them down on either
 * disconnected code; it only forwards any other code to event listeners.
 */
package com.ralletix.qikuwatch.bluetooth;

public class BluetoothConnectStatus {

    public static final int STATE_UNKNOWN = 700; // 未知
    /**
     * isConnected, and through it every writeCmd call, depends on this exact value. The state
     * codes are all distinct, so they can serve as switch cases.
     */
    public static final int STATE_CONNECTED = 60; // 已经连接
    public static final int STATE_DISCONNECTED = 610; // 已经断开
    public static final int STATE_CONNECTING = 62; // 连接中
    public static final int STATE_DISCONNECTING = 63; // 断开中
    public static final int STATE_CLOSED = 66; // 关闭连接中
    public static final int STATE_OPEND = 67; // 连接中
    public static final int STATE_SENDVIEW = 65;
    public static final int STATE_CLOSED_RECONNECT = 68; // 关闭连接中
    /**
     * triggerStatusChanged handles this code like STATE_DISCONNECTED: reading and writing stop
     * before listeners hear of it.
     */
    public static final int STATE_DISCONNECTED_NoNReconnect = 611; // 已经断开
    public static final int STATE_SENDDATA = 640;
    public static final int STATE_SENDDATA_NoNSync = 641;

    public final static String STATE_CONNECTSTATUS_CHANGED = "com.ralletix.qikuwatch.action.connectstatus.changed";
    public final static String STATE_CONNECTED_ACTION = "com.ralletix.qikuwatch.action.connect";
    public final static String STATE_DISCONNECTED_ACTION = "com.ralletix.qikuwatch.action.disconnect";
    public final static String STATE_DISCONNECTED_ACTION_NoNReconnect = "com.ralletix.qikuwatch.action.disconnect_nonreconnect";
    public final static String STATE_CONNECTING_ACTION = "com.ralletix.qikuwatch.action.connecting";
    public static final String ACTION_DATA_AVAILABLE = "com.ralletix.qikuwatch.action.ACTION_DATA_AVAILABLE";
    public static final String ACTION_START_ACTIVITY = "com.ralletix.qikuwatch.action.ACTION_DATA_AVAILABLE";
    public static final String ACTION_DATA_INITIATIVE = "com.ralletix.qikuwatch.action.ACTION_DATA_INITIATIVE";
    public static final String ACTION_GATT_SERVICES_DISCOVERED_NoNSync = "com.ralletix.qikuwatch.action.ACTION_DISCOVERED_NONSYNC";
    public final static String STATE_DISCONNECTING_ACTION = "com.ralletix.qikuwatch.action.disconnecting";
    public final static String STATE_CLOSED_ACTION = "com.ralletix.qikuwatch.action.close";
    public final static String STATE_CLOSED_RECONNECT_ACTION = "com.ralletix.qikuwatch.action.closer";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.ralletix.qikuwatch.action.ACTION_GATT_SERVICES_DISCOVERED";
    public static final String UPDATE_MAINVIEW = "com.ralletix.qikuwatch.action.UPDATE_MAINVIEW";
    public static final String EXTRA_DATA = "com.ralletix.qikuwatch.action.EXTRA_DATA";
    public static final String EXTRA_UUID = "com.ralletix.qikuwatch.action.EXTRA_UUID";
    public static final String EXTRA_STATE = "com.ralletix.qikuwatch.action.EXTRA_STATE";
}
