/*
 * Runs the home screen. It shows clock, date, weekday, city weather and the watch battery, and
 * drives finding, server-checking, binding and connecting a BLE watch. startTask clears
 * bleListMap, starts a scan and a 10-second timer. onScanBle either posts message 1 to connect
 * straight to the stored bound address or collects unbound candidates. The timer's message 2 then
 * shows failure, checks the single candidate via isEnableBind, or opens a picker whose choice goes
 * the same way. Connection events drive binding with the server through bindWatch, then data sync.
 * Flags isScaning, isConnecting and isBinding are shared across all these paths and gate
 * onConnectClick. initView must run first, because it injects the views and creates bleListMap,
 * which every later step dereferences.
 */
package com.ralletix.qikuwatch.ui;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.base.BaseActivity;
import com.ralletix.qikuwatch.base.FontTextView;
import com.ralletix.qikuwatch.bluetooth.BluetoothCmd;
import com.ralletix.qikuwatch.bluetooth.BluetoothConnectStatus;
import com.ralletix.qikuwatch.bluetooth.BluetoothDataChangedListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothEventListener;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.BluetoothUuid;
import com.ralletix.qikuwatch.bluetooth.CmdSendTool;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.bluetooth.ScanCallback;
import com.ralletix.qikuwatch.bluetooth.ScanClass;
import com.ralletix.qikuwatch.bluetooth.Util;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.ChatModel;
import com.ralletix.qikuwatch.model.Localtion;
import com.ralletix.qikuwatch.model.Weather;
import com.ralletix.qikuwatch.model.WeatherInfoModel;
import com.ralletix.qikuwatch.model.WeatherTool;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.ApiBuilder;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.pub.ResponseResult;
import com.ralletix.qikuwatch.push.BaiduPushMessageReceiver;
import com.ralletix.qikuwatch.push.BaiduPushService;
import com.ralletix.qikuwatch.push.FriendRequestMessage;
import com.ralletix.qikuwatch.push.PushMessageManager;
import com.ralletix.qikuwatch.push.UploadTokenThread;
import com.ralletix.qikuwatch.push.Utils;
import com.ralletix.qikuwatch.toolbox.AsyncQueryTask;
import com.ralletix.qikuwatch.toolbox.IntentUtils;
import com.ralletix.qikuwatch.toolbox.JsonUtil;
import com.ralletix.qikuwatch.toolbox.TimeTool;
import com.ralletix.qikuwatch.widget.alarmclock.HomeAlarmReceiver;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.ContextMenuAnimationDialog;
import com.ralletix.qikuwatch.widget.dialog.DialogFactory;
import com.ralletix.qikuwatch.widget.dialog.OnDialogListItemClickListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Receives BLE connection and bond events, scan results, push chat and friend-request messages,
 * and battery data from the watch. All these callbacks update the same status panel and flags.
 */
@SuppressLint("ResourceAsColor")
public class HomeActivity extends BaseActivity implements BluetoothEventListener,
        ScanCallback, PushMessageManager.OnMessageReceiveListener,
        PushMessageManager.OnRequestMessageReceiveListener,
        BluetoothDataChangedListener {
    /**
     * Period keys returned by getTimes. Each one matches the background drawable chosen for that
     * hour range.
     */
    public final static String MORNING = "morning";
    public final static String NOON = "noon";
    public final static String AFTERNOON = "afternoon";
    public final static String NIGHTFALL = "nightfall";
    public final static String NIGHT = "night";
    /**
     * Weekday names, read by TimeUpdateThread with Calendar.DAY_OF_WEEK as the index.
     */
    static String[] weeks = TimeTool.getWeekDays();

    /**
     * Length of one scan window. When it ends, the scan timer posts message 2 to decide what to do
     * with the devices found.
     */
    public final static long DELAY_SCAN_BLE = 10 * 1000; // 10秒
    /**
     * Repeat interval for the AlarmManager broadcast set up in startAlarmService.
     */
    public final static long DELAY_ALRAM_UPDATE = 10 * 60 * 1000; // 10分钟

    @InjectView(R.id.btn_stop)
    Button stopBtn;
    @InjectView(R.id.btn_start)
    Button startBtn;
    @InjectView(R.id.linear_home_bg)
    LinearLayout mBackgroundView; // 背景视图
    @InjectView(R.id.tv_home_city)
    TextView mCityTextView; // 城市
    @InjectView(R.id.tv_home_time)
    TextView mTimeTextView;
    @InjectView(R.id.tv_home_date)
    TextView mDateTextView;
    @InjectView(R.id.tv_home_week)
    TextView mWeekTextView;
    @InjectView(R.id.iv_home_weather)
    ImageView mWeatherImageView;
    @InjectView(R.id.iv_home_power)
    ImageView mPowerImageView;
    @InjectView(R.id.iv_home_friendhot)
    ImageView mFriendHot;
    @InjectView(R.id.iv_home_letterhot)
    ImageView mLetterHot;

    /**
     * Status panel shown while no watch is connected. It holds the progress bar, the connect text
     * and the hint.
     */
    @InjectView(R.id.mian_center_lin)
    LinearLayout mian_center_lin;
    /**
     * Panel shown once a watch is connected; bindSucc and the connection handlers swap it with
     * mian_center_lin.
     */
    @InjectView(R.id.mian_center_rel)
    RelativeLayout mian_center_rel;
    @InjectView(R.id.main_pro)
    ProgressBar main_pro;
    @InjectView(R.id.main_center_lin_connect)
    FontTextView main_center_lin_connect;
    @InjectView(R.id.main_center_lin_watch_hint)
    FontTextView main_center_lin_watch_hint;

    AlarmServiceReceiver mAlarmServiceReceiver;
    ScanClass scanClass;// 扫描类
    RequestWrapper mRequestWrapper;
    TimeUpdateThread mTimeUpdateThread;
    ContextMenuAnimationDialog mDialog;// 弹出的内容对话框

    /**
     * One-shot daemon timer and its task for the scan timeout. closeTimer cancels and nulls both.
     */
    private Timer scanTimer;
    private TimerTask ScanTask;

    /**
     * Maps MAC address to device name for unbound watches seen in the current scan.
     * Re-advertisements overwrite the same key, so each device appears once. The map is cleared at
     * each startTask.
     */
    Map<String, String> bleListMap; // bluetooth map
    /**
     * Upper-cased MAC of the bound watch. Null or empty means no watch is bound. In that case
     * scans collect candidates, and a successful connection leads to bindWatch instead of
     * bindSucc.
     */
    String bindBleMac = null; // 绑定设备的蓝牙地址
    /**
     * Address last handed to connectBle, used by bindWatch once the connection comes up.
     */
    String mCurrConnectAddress = null; // 当前连接设备
    boolean isConnecting = false;// 当前正在连接
    boolean isScaning = false;// 正在扫描
    boolean isBinding = false;// 是否正在绑定设备
    /**
     * Set on a successful connection. It is cleared by a no-reconnect disconnect, by a closed link
     * or by an unbind. It decides whether a disconnect is followed by a rescan at all.
     */
    boolean isAgainConnectAfterDisconnect = false;// 死掉之后重连
    /**
     * Cleared while connectBle is attempting a link, after a closed link and after an unbind. When
     * false, a disconnect shows the "never connected" text instead of rescanning.
     */
    public boolean isAllowAgainConnectAfterUnbind = true; // 解除绑定之后是否允许重连设备

    /**
     * Seconds counted by TimeUpdateThread in steps of 5. It is written only on that thread.
     */
    int batteryPowerDelay = 0;
    /**
     * 1800 seconds. Since 1800 is a multiple of 5, the equality check in TimeUpdateThread hits
     * exactly every 360 ticks, which is 30 minutes.
     */
    public final static int DELAY_BATTERY_POWER_UPDATE = 60 * 30; // 30分钟
    /**
     * Main-thread handler through which timer and thread work reaches the views. what 0 carries
     * clock text, 1 carries an address to connect, 2 means the scan window ended, and 4 means
     * Bluetooth is off.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0:
                // Ticks that arrive after stopUpdateThread has nulled the thread reference are
                // dropped.
                if (mTimeUpdateThread != null) {
                    Bundle data = msg.getData();
                    if (data != null) {
                        String time = data.getString("time");
                        String date = data.getString("date");
                        String week = data.getString("week");
                        mTimeTextView.setText(time);
                        mDateTextView.setText(date);
                        mWeekTextView.setText(week);
                    }
                }
                break;
            case 1:
                // Cancels the pending scan timeout so message 2 cannot fire after a connect has
                // begun. A second connect is skipped while one is running.
                closeTimer();
                if (!isConnecting) {
                    connectBle(msg.obj.toString().trim());
                }
                break;
            case 2:
                // Scan window expired. Both flags are reset because neither a connect nor a bind
                // has started from this scan.
                Debugger.d("ble", "stop ble scan after " + DELAY_SCAN_BLE
                        + " mills");
                stopBleScan("msg1");
                isConnecting = false;
                isBinding = false;
                // No unbound watch was found, so the panel shows failure with a red hint.
                if (bleListMap.isEmpty()) {
                    main_pro.setVisibility(View.GONE);
                    main_center_lin_connect.setText(getString(R.string.home_searchw_failuer));
                    main_center_lin_watch_hint.setVisibility(View.VISIBLE);
                    main_center_lin_watch_hint
                            .setTextColor(getResources().getColor(R.color.red));
                    main_center_lin_watch_hint
                            .setText(getString(R.string.home_searchw_tip1));
                } else {
                    // Exactly one candidate: the loop runs once and leaves its key in mac, which
                    // is checked with the server without showing a picker. For example, the map
                    // {"AA:BB:…" → name} gives mac "AA:BB:…".
                    if (bleListMap.size() == 1) {
                        String mac = "";
                        for (Map.Entry<String, String> entry : bleListMap
                                .entrySet()) {
                            mac = entry.getKey();
                        }
                        isEnableBind(mac);
                    } else {
                        // Two or more candidates: the user picks one from the dialog.
                        Debugger.d("ble", "scan more ble and showContext Dialog");
                        showContextDialog();
                    }
                }
                break;
            case 4:
                // 没有开启蓝牙设备
                closeTimer();
                main_pro.setVisibility(View.GONE);
                main_center_lin_connect.setText(getString(R.string.home_searchw_failuer));
                main_center_lin_watch_hint.setVisibility(View.VISIBLE);
                main_center_lin_watch_hint
                        .setTextColor(getResources().getColor(R.color.red));
                main_center_lin_watch_hint
                        .setText(getString(R.string.home_searchw_tip2));
                isBinding = false;
                isConnecting = false;
                isAllowAgainConnectAfterUnbind = true;
                isAgainConnectAfterDisconnect = false;
                break;
            default:
                break;
            }
        }
    };

    @Override
    public void initView() {
        // The layout must be set before inject, because inject resolves ids against it.
        setContentView(R.layout.home_main);
        ButterKnife.inject(this);
        bleListMap = new HashMap<String, String>();
        bindBleMac = Util.getBindBleMac(getApplicationContext());
        if (!TextUtils.isEmpty(bindBleMac)) {
            // Upper-cased so the equals check in onScanBle matches scanned addresses, which
            // Android reports in upper case.
            bindBleMac = bindBleMac.toUpperCase(Locale.getDefault());
        }
        Debugger.d("ble", "get bindBleMac------------------------>>>"
                + bindBleMac);
    }

    @Override
    public void initData() {
        // The receiver is registered before the alarm starts, and the first alarm fires
        // immediately. Weather is loaded for display only, with no sync to the watch.
        registerAlarmReceiver();
        startAlarmService();
        startUpdateThread();
        localCityWeather(false);
    }

    @Override
    public void initEvent() {
        // Push is started when the device is not yet bound to push or the service is not running.
        // onDestroy clears the bind flag, so each new start of this screen restarts push.
        if (!Utils.hasBind(getApplicationContext()) || !BaiduPushService.isPushServiceRunned()) {
            Debugger.d(BaiduPushMessageReceiver.TAG, "start baidu push");
            BaiduPushService.startPush();
        }
        String channelId = Utils.getBindChannelId(getApplicationContext());
        Debugger.d(BaiduPushMessageReceiver.TAG, "get push channelId:" + channelId);
        if (channelId != null) {
            UploadTokenThread mThread = new UploadTokenThread(channelId);
            mThread.start();
        }
        // Posted so it runs after initEvent returns, when the Bluetooth listeners below are
        // already registered and can see the events triggered by openBle or startTask.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                Util.openBle(HomeActivity.this);
                if (BluetoothLeServiceManager.getInstance().isConnected()) {
                    bindSucc();
                } else {
                    startTask();
                }
            }
        });
        BluetoothLeServiceManager.getInstance()
                .addBluetoothEventListener(this);
        BluetoothLeServiceManager.getInstance().addBluetoothDataChangedListener(this);
        PushMessageManager.getInstance().addMessageReceiveListener(this);
        PushMessageManager.getInstance().addRequestMessageReceiveListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Debugger.d("home", "onNewIntent");
    }

    @Override
    protected void onDestroy() {
        // The timer and scan are stopped first so no new handler messages are produced. Queued
        // messages are then removed before mHandler is nulled. Late callbacks check isDestroyed,
        // and TimeUpdateThread keeps its own handler reference.
        closeTimer();
        stopBleScan("msg6");
        scanClass = null;
        PushMessageManager.getInstance().removeMessageReceiveListener(this);
        PushMessageManager.getInstance().removeRequestMessageReceiveListener(this);
        BluetoothLeServiceManager.getInstance().removeBluetoothEventListener(
                this);
        BluetoothLeServiceManager.getInstance().removeBluetoothDataChangedListener(
                this);
        unregisterAlarmReceiver();
        stopAlarmService();
        stopUpdateThread();
        // Marks push as unbound so initEvent restarts the push service next time.
        Utils.setBind(getApplicationContext(), false);
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        Localtion.stopLocation();
        super.onDestroy();
    }

    // 好友
    @Optional
    @OnClick(R.id.tv_home_frined)
    public void onFriendClick() {
        IntentUtils.startActivity(this, FriendActivity.class);
    }

    // 信息
    @Optional
    @OnClick(R.id.tv_home_wechat)
    public void onLetterClick() {
        IntentUtils.startActivity(this, LetterRecordsActivity.class);
    }

    // 运动
    @Optional
    @OnClick(R.id.tv_home_sport)
    public void onSportClick() {
        IntentUtils.startActivity(this, MovementActivity.class);
    }

    // 我的
    @Optional
    @OnClick(R.id.tv_home_manage)
    public void onManageClick() {
        IntentUtils.startActivity(this, MyActivity.class);
    }

    // 本地服务
    @Optional
    @OnClick(R.id.mian_center_rel)
    public void onLocalServiceClick() {
        // Opens the local service screen with an "index" extra of 1.
        Intent manage = new Intent();
        manage.setClass(getApplicationContext(), LocalServiceAcitivity.class);
        manage.putExtra("index", 1);
        startActivity(manage);
    }

    // 连接手表
    @Optional
    @OnClick(R.id.main_center_lin_connect)
    public void onConnectClick() {

        Debugger.d("ble", "isScaning:" + isScaning);
        Debugger.d("ble", "isConnecting:" + isConnecting);
        Debugger.d("ble", "isBinding:" + isBinding);

        // Ignored while a scan, connect or bind is in progress or a watch is already connected.
        // Resetting isAllowAgainConnectAfterUnbind lets a later disconnect trigger a rescan again.
        if (!isScaning && !isConnecting && !isBinding
                && !BluetoothLeServiceManager.getInstance().isConnected()) {
            if (Util.isBleSupported(getApplicationContext())) {
                Util.openBle(HomeActivity.this);
            }
            isAllowAgainConnectAfterUnbind = true;
            startTask();
        }
    }

    @OnClick({ R.id.btn_stop, R.id.btn_start })
    @Optional
    public void onEvenseOnclickMethodTest(View view) {
        // Start turns Debugger file logging on; stop turns it off and clears the log name.
        switch (view.getId()) {
        case R.id.btn_start:
            Debugger.enableWriteLog = true;
            break;
        case R.id.btn_stop:
            Debugger.enableWriteLog = false;
            Debugger.Log_Name = null;
            break;

        default:
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Badges are recomputed on each resume, so they reflect changes made in the screens opened
        // from here.
        if(Utils.hasNewFriend(getApplicationContext())){
            mFriendHot.setVisibility(View.VISIBLE);
        }else{
            mFriendHot.setVisibility(View.GONE);
        }
        Query dbProcesstor = new Query();
        // Counts tb_chat rows addressed to the current user's Uid with readstatus "0". Any such
        // row shows the letter badge.
        int count = dbProcesstor
                .queryCount(
                        "tb_chat",
                        "tosubjid = ? and readstatus = ?",
                        new String[] { SmartWatchApplication.UserSession.Uid, "0" });
        if (count > 0) {
            mLetterHot.setVisibility(View.VISIBLE);
        } else {
            mLetterHot.setVisibility(View.GONE);
        }
        // Only requests the level. The answer comes back through onBatteryPowerChanged.
        CmdSendTool.getBatteryPower();
    }

    // 获取问候时间
    private String getTimes() {
        // Picks the period from the hour and sets the matching background. Hours 5–9 give morning,
        // 10–13 noon, 14–17 afternoon and 18–23 nightfall. Hours 0–4 fall through to the last
        // branch via hour < 5, so hour 3 gives night. It touches a view, so it must run on the
        // main thread, which is where AlarmServiceReceiver calls it.
        String times = NOON;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date(System.currentTimeMillis()));
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        // 设置背景
        if (hour >= 5 && hour <= 9) {
            times = MORNING;
            mBackgroundView.setBackgroundResource(R.drawable.morning);
        } else if (hour > 9 && hour <= 13) {
            times = NOON;
            mBackgroundView.setBackgroundResource(R.drawable.noon);
        } else if (hour > 13 && hour <= 17) {
            times = AFTERNOON;
            mBackgroundView.setBackgroundResource(R.drawable.afternoon);
        } else if (hour > 17 && hour <= 23) {
            times = NIGHTFALL;
            mBackgroundView.setBackgroundResource(R.drawable.nightfall);
        } else if ((hour > 5 && hour < 23) || (hour > 23 || hour < 5)) {
            times = NIGHT;
            mBackgroundView.setBackgroundResource(R.drawable.night);
        }

        return times;
    }

    // 开启时间跟新线程
    private void startUpdateThread() {
        // Reuses an existing thread object if there is one and names it for logs.
        if (mTimeUpdateThread == null) {
            mTimeUpdateThread = new TimeUpdateThread();
        }
        mTimeUpdateThread.setName("TimeUpdate Thread");
        mTimeUpdateThread.start();
    }

    // 停止时间更新线程
    private void stopUpdateThread() {
        // Only signals the loop to stop. The thread may finish its current sleep and send one more
        // tick, which the handler drops because mTimeUpdateThread is null.
        if (mTimeUpdateThread != null) {
            mTimeUpdateThread.stopUpdate();
            mTimeUpdateThread = null;
        }
    }

    /**
     * Also cancels the scan timer. msg only labels the caller in the log.
     */
    public void stopBleScan(String msg) {
        isScaning = false;
        closeTimer();
        if (scanClass != null) {
            scanClass.stopScan();
        }
        Debugger.d("ble", "--->" + msg + " stop ble scan!");
    }

    // 注册闹钟服务
    private void registerAlarmReceiver() {
        // Listens for the "com.ralletix.alarm.service" action. It is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralletix.alarm.service");
        mAlarmServiceReceiver = new AlarmServiceReceiver();
        registerReceiver(mAlarmServiceReceiver, filter);
    }

    // 卸载闹钟服务
    private void unregisterAlarmReceiver() {
        if (mAlarmServiceReceiver != null) {
            unregisterReceiver(mAlarmServiceReceiver);
            mAlarmServiceReceiver = null;
        }
    }

    // 开启闹钟服务
    private void startAlarmService() {
        // First broadcast is due now, then repeats every DELAY_ALRAM_UPDATE.
        // ELAPSED_REALTIME_WAKEUP can wake the device for it.
        Intent intent = new Intent(this, HomeAlarmReceiver.class);
        intent.setAction("repeating");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        long firstime = SystemClock.elapsedRealtime();
        AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
        am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
                DELAY_ALRAM_UPDATE, sender);
    }

    // 关闭闹钟服务
    private void stopAlarmService() {
        // Builds an Intent with the same class, action and request code 0, so the resulting
        // PendingIntent matches the one scheduled and cancel removes it.
        Intent intent = new Intent(this, HomeAlarmReceiver.class);
        intent.setAction("repeating");
        PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);
        AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
        alarm.cancel(sender);
    }

    // 连接蓝牙
    public void connectBle(String address) {
        // Does nothing when BLE is unsupported. While the attempt runs, auto-rescan after unbind
        // is disabled. A false return is treated as immediate failure: flags are restored and the
        // failure text is shown. Otherwise isConnecting stays true until onBluetoothConnectEvent
        // changes it.
        if (Util.isBleSupported(getApplicationContext())) {
            mCurrConnectAddress = address;
            isAllowAgainConnectAfterUnbind = false;
            isAgainConnectAfterDisconnect = false;
            isConnecting = true;
            boolean isConnected = BluetoothLeServiceManager.getInstance()
                    .connectBluetooth(address);
            if (!isConnected) {
                isConnecting = false;
                isAllowAgainConnectAfterUnbind = true;
                isBinding = false;
                Debugger.d("ble", "connect is failuer!");
                main_pro.setVisibility(View.GONE);
                main_center_lin_connect.setText(getString(R.string.home_connect_failuer));
                main_center_lin_watch_hint.setVisibility(View.VISIBLE);
                main_center_lin_watch_hint.setTextColor(getResources()
                        .getColor(R.color.white));
                main_center_lin_watch_hint
                        .setText(getString(R.string.home_searchw_tip1));
            }
        }
    }

    public void closeTimer() {
        // Both references are nulled after cancelling, so repeated calls skip them.
        if (ScanTask != null) {
            ScanTask.cancel();
            ScanTask = null;
        }
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer = null;
        }
    }

    /**
     * Starts a fresh scan window. Stopping first also cancels any old timer, so only one timeout
     * is ever pending.
     */
    private void startTask() {
        stopBleScan("msg111111111");
        isScaning = true;
        ScanTask = new TimerTask() {
            @Override
            public void run() {
                Message message = mHandler.obtainMessage();
                message.what = 2;
                mHandler.sendMessage(message);
            }
        };
        // Switches to the disconnected panel in its "searching" state.
        mian_center_rel.setVisibility(View.GONE);
        mian_center_lin.setVisibility(View.VISIBLE);
        main_pro.setVisibility(View.VISIBLE);
        main_center_lin_connect
                .setText(getString(R.string.home_searchw_ing));
        main_center_lin_watch_hint.setVisibility(View.VISIBLE);
        main_center_lin_watch_hint.setTextColor(getResources().getColor(
                R.color.white));
        main_center_lin_watch_hint.setText(getString(R.string.home_searchw_tip1));
        // Daemon timer, so it does not keep the process alive.
        scanTimer = new Timer(true);
        scanTimer.schedule(ScanTask, DELAY_SCAN_BLE);
        if (scanClass == null) {
            scanClass = new ScanClass(this, this);
        }
        // Cleared just before scanning, so devices from an earlier window never count in this one.
        bleListMap.clear();
        scanClass.startScan();
    }

    /**
     * Fills both lists in the same iteration, so position i of the displayed list blelist ("name
     * mac") matches MAC i in blemaclist.
     */
    private void showContextDialog() {
        final ArrayList<String> blelist = new ArrayList<String>();
        final ArrayList<String> blemaclist = new ArrayList<String>();
        for (Map.Entry<String, String> entry : bleListMap.entrySet()) {
            blemaclist.add(entry.getKey());
            blelist.add(entry.getValue() + "     " + entry.getKey());
        }

        mDialog = DialogFactory.createContextMenuDialog(this);
        mDialog.setListItemListener(new OnDialogListItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The chosen MAC goes through the same server check as a single candidate.
                String mac = blemaclist.get(position);
                Debugger.d("ble", "get positoin:" + position + " mac:" + mac);
                isEnableBind(mac);
                main_pro.setVisibility(View.GONE);
                main_center_lin_connect.setText(getString(R.string.home_bindw_ing));
                main_center_lin_watch_hint.setVisibility(View.GONE);
            }
        });

        mDialog.setKeyListener(new AnimationDialog.KeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                // Back cancels the search and shows the "never connected" panel. Returning false
                // leaves the key to normal dialog handling.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    stopBleScan("msg20");
                    main_pro.setVisibility(View.GONE);
                    mian_center_rel.setVisibility(View.GONE);
                    mian_center_lin.setVisibility(View.VISIBLE);
                    main_center_lin_connect
                            .setText(getString(R.string.home_connect_never));
                    main_center_lin_watch_hint.setVisibility(View.VISIBLE);
                    main_center_lin_watch_hint.setTextColor(getResources()
                            .getColor(R.color.white));
                    main_center_lin_watch_hint
                            .setText(getString(R.string.home_searchw_tip2));
                }
                return false;
            }
        });
        mDialog.setListData(blelist);
        mDialog.show();
    }

    /**
     * Asks the server to bind the watch with GET watch/bindWatch?watchId=address. Code 200 stores
     * the MAC, shows the bound state and informs the BLE manager. 5040 and 5041 show specific
     * tips. isBinding is cleared on every response and on error.
     */
    private void bindWatch(final String address) {
        Debugger.d("watch", "bind watch address:" + address);
        isBinding = true;
        Map<String, String> inputParams = new HashMap<String, String>();
        inputParams.put("watchId", address);
        mRequestWrapper = new RequestWrapper(getApplicationContext());
        String request_url = ApiBuilder.buildParaMapToRequestURL(
                "watch/bindWatch", inputParams);

        mRequestWrapper.doGet(request_url,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject t) {
                        Debugger.d("watch", "get bind watch response:"
                                + t.toString());
                        int code = ResponseResult.buildResponse(t)._code;
                        if (code == 200) {
                            bindBleMac = address;
                            bindSucc();
                            BluetoothLeServiceManager.getInstance()
                                    .triggerBondChanged(true, bindBleMac);
                        } else if (code == 5040) {
                            showTipToast(getString(R.string.home_bindw_tip1),
                                    Toast.LENGTH_LONG);
                        } else if (code == 5041) {
                            showTipToast(getString(R.string.home_bindw_tip2),
                                    Toast.LENGTH_LONG);
                        }
                        isBinding = false;
                    }
                }, new RequestWrapper.WrapperErrorListener() {

                    @Override
                    public void onErrorResponse(String jsonError) {
                        isBinding = false;
                        showTipToast(jsonError, Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * The connected panel is shown only if the link is up. The MAC is always written to the
     * session and persisted, so onScanBle can match it directly on later scans.
     */
    private void bindSucc() {
        if (BluetoothLeServiceManager.getInstance().isConnected()) {
            mian_center_lin.setVisibility(View.GONE);
            mian_center_rel.setVisibility(View.VISIBLE);
        }
        SmartWatchApplication.UserSession.WatchId = bindBleMac;
        Util.setBindBLeMac(getApplicationContext(), bindBleMac);
    }

    /**
     * Asks the server whether this watch may be bound, with GET watch/checkBand?watchId=address.
     * It reads data.isBand: 1 posts message 1 to connect, and 2 shows the bind-failure text.
     */
    private void isEnableBind(final String address) {
        Debugger.d("watch", "query bind watch isEable address:" + address);
        isBinding = true;
        Map<String, String> inputParams = new HashMap<String, String>();
        inputParams.put("watchId", address);
        mRequestWrapper = new RequestWrapper(getApplicationContext());
        String request_url = ApiBuilder.buildParaMapToRequestURL(
                "watch/checkBand", inputParams);

        mRequestWrapper.doGet(request_url,
                new RequestWrapper.WrapperResponseListener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject t) {
                        Debugger.d("watch", "get isEnable binded response:"
                                + t.toString());
                        // onDestroy nulls mHandler and tears down the screen, so late responses
                        // are ignored.
                        if (HomeActivity.this.isDestroyed()) {
                            return;
                        }
                        int isBind = new JsonUtil(new JsonUtil(t)
                                .getJSONObject("data"))
                                .getInt("isBand");
                        if (isBind == 1) {
                            // Cleared before posting so the handler's !isConnecting check lets the
                            // connect through.
                            isConnecting = false;
                            Message message = mHandler.obtainMessage();
                            message.what = 1;
                            message.obj = address;
                            mHandler.sendMessage(message);
                        } else if (isBind == 2) {
                            isBinding = false;
                            main_pro.setVisibility(View.GONE);
                            main_center_lin_connect
                                    .setText(getString(R.string.home_bindw_failuer));
                            main_center_lin_watch_hint
                                    .setVisibility(View.GONE);
                            showTipToast(getString(R.string.home_bindw_tip1), Toast.LENGTH_SHORT);
                        }
                    }
                }, new RequestWrapper.WrapperErrorListener() {

                    @Override
                    public void onErrorResponse(String jsonError) {
                        if(!HomeActivity.this.isDestroyed()){
                            isBinding = false;
                            main_pro.setVisibility(View.GONE);
                            main_center_lin_connect
                                    .setText(getString(R.string.home_bindw_failuer));
                            main_center_lin_watch_hint
                                    .setVisibility(View.GONE);
                            showTipToast(jsonError, Toast.LENGTH_SHORT);
                        }
                    }
                });
    }

    // 蓝牙事件
    @Override
    public void onBluetoothConnectEvent(int status) {
        Debugger.d("ble", "bluetooth status changed:" + status);
        // A state machine over link status. It keeps the panel text and the reconnect flags in
        // step with the BLE manager.
        switch (status) {
        case BluetoothConnectStatus.STATE_CONNECTED: // 已连接
            Debugger.d("ble", "bluetooth status connected");
            isConnecting = false;
            isAllowAgainConnectAfterUnbind = true;
            isAgainConnectAfterDisconnect = true;
            stopBleScan("msg2");
            // No bound watch yet: the new connection is bound on the server using the address
            // connectBle recorded.
            if (TextUtils.isEmpty(bindBleMac)) {
                Debugger.d("ble", "bluetooth is trying bingding..");
                main_pro.setVisibility(View.GONE);
                main_center_lin_connect.setText(getString(R.string.home_bindw_ing));
                main_center_lin_watch_hint.setVisibility(View.GONE);
                bindWatch(mCurrConnectAddress);
            } else {
                Debugger.d("ble", "bluetooth status is binded!");
                bindSucc();
                isBinding = false;
            }
            break;
        case BluetoothConnectStatus.STATE_CONNECTING: // 正在连接
            Debugger.d("ble", "bluetooth status connecting");
            isConnecting = true;
            main_pro.setVisibility(View.VISIBLE);
            main_center_lin_connect.setText(getString(R.string.home_connect_ing));
            break;
        case BluetoothConnectStatus.STATE_CLOSED:
            // Bluetooth closed: the link is dropped and both reconnect flags are cleared, so no
            // automatic rescan follows.
            BluetoothLeServiceManager.getInstance().disconnectBluetooth(true);
            isConnecting = false;
            isBinding = false;
            stopBleScan("msg7");
            isAllowAgainConnectAfterUnbind = false;
            isAgainConnectAfterDisconnect = false;
            mian_center_rel.setVisibility(View.GONE);
            mian_center_lin.setVisibility(View.VISIBLE);
            main_pro.setVisibility(View.GONE);
            main_center_lin_connect
                    .setText(getString(R.string.home_connect_down));
            main_center_lin_watch_hint.setVisibility(View.VISIBLE);
            main_center_lin_watch_hint.setTextColor(getResources().getColor(
                    R.color.red));
            main_center_lin_watch_hint
                    .setText(getString(R.string.home_searchw_tip2));
            break;
        case BluetoothConnectStatus.STATE_OPEND: // 重新初始化蓝牙服务并扫描
            // Bluetooth opened again: the BLE service is reinitialised and a scan starts.
            BluetoothLeServiceManager.getInstance().initBleService();
            startTask();
            break;
        case BluetoothConnectStatus.STATE_DISCONNECTED: // 已断开
        case BluetoothConnectStatus.STATE_DISCONNECTED_NoNReconnect: // 已断开，不再自动重连
            // Any in-flight bind or check request is stopped, since it refers to a link that is
            // gone.
            if(mRequestWrapper != null){
                mRequestWrapper.stopRequest();
            }
            Debugger.d("ble", "bluetooth status disconnected");
            Debugger.d("ble", "bluetooth status disconnected value:" + status);
            isConnecting = false;
            isBinding = false;
            mian_center_rel.setVisibility(View.GONE);
            mian_center_lin.setVisibility(View.VISIBLE);
            main_pro.setVisibility(View.GONE);
            main_center_lin_connect
                    .setText(getString(R.string.home_connect_down));
            main_center_lin_watch_hint.setVisibility(View.VISIBLE);
            main_center_lin_watch_hint.setTextColor(getResources().getColor(
                    R.color.white));
            main_center_lin_watch_hint
                    .setText(getString(R.string.home_searchw_tip2));
            // For example, after a normal connection both flags are true. A plain DISCONNECTED
            // then rescans via startTask, while NoNReconnect clears isAgainConnectAfterDisconnect
            // and leaves the panel showing "disconnected".
            if (status == BluetoothConnectStatus.STATE_DISCONNECTED_NoNReconnect) {
                isAgainConnectAfterDisconnect = false;
            }

            if (isAgainConnectAfterDisconnect) {
                if (isAllowAgainConnectAfterUnbind) {
                    Debugger.d("ble", "try rescan after bluetooth disconnected");
                    startTask();
                } else {
                    main_pro.setVisibility(View.GONE);
                    main_center_lin_connect
                            .setText(getString(R.string.home_connect_never));
                    main_center_lin_watch_hint.setVisibility(View.GONE);
                }
            }
            break;
        case BluetoothConnectStatus.STATE_SENDDATA:
        case BluetoothConnectStatus.STATE_SENDDATA_NoNSync:
            // Data-ready states. Password and battery are always requested, and the full sync runs
            // only for STATE_SENDDATA, not for the NoNSync variant.
            stopBleScan("msg3");
            if (BluetoothLeServiceManager.getInstance().isConnected()) {
                main_pro.setVisibility(View.GONE);
                main_center_lin_connect.setText(getString(R.string.home_connect_succ));
                main_center_lin_watch_hint.setVisibility(View.VISIBLE);
                // 同步一系列数据参数
                SmartWatchApplication.UserSession.WatchId = bindBleMac;
                CmdSyncTool.syncPwd();
                CmdSendTool.getBatteryPower();
                if(status == BluetoothConnectStatus.STATE_SENDDATA){
                    sync();
                }
            }
            break;
        default:
            break;
        }
    }

    // 扫描回调
    @Override
    public void onScanBle(BluetoothDevice device, int rssi, byte[] scanRecord) {
        // Bluetooth turned off mid-scan: the scan stops and message 4 updates the panel on the
        // main thread.
        if (!Util.isBleOpend(getApplicationContext())) {
            stopBleScan("msg4");
            Message message = new Message();
            message.what = 4;
            mHandler.sendMessage(message);
        } else {
            String address = device.getAddress();
            String deviceName = device.getName();
            Debugger.w("ble", "--------1---------scan device mac-----" + address);
            Debugger.w("ble", "--------2---------scan device name-----"
                    + deviceName);
            // Only devices advertising the watch name are considered. Unnamed devices are skipped.
            if (!TextUtils.isEmpty(deviceName)) {
                if (deviceName.equals(BluetoothUuid.WATCH_NAME)) {
                    // The stored bound watch was found: the scan stops at once and message 1
                    // connects to it. Matching watches with a different MAC are ignored while a
                    // watch is bound.
                    if (!TextUtils.isEmpty(bindBleMac)
                            && address.equals(bindBleMac)) {
                        stopBleScan("msg5");
                        Message message = new Message();
                        message.what = 1;
                        message.obj = address;
                        mHandler.sendMessage(message);
                    } else if (TextUtils.isEmpty(bindBleMac)) {
                        Debugger.d("ble", "scan mac:" + address + " to map");
                        bleListMap.put(address, deviceName);
                        Debugger.d("ble",
                                "scan ble length:" + bleListMap.size());
                    }
                }
            }
        }
    }

    private void onBatteryPowerUiChanged(int power) {
        // Maps percent to five icons: 1–5, 6–25, 26–50, 51–75 and above 75. For example, 30 gives
        // power2. Zero or negative values leave the icon unchanged.
        if (power > 0 && power <= 5) {
            mPowerImageView.setImageResource(R.drawable.power0);
        } else if (power > 5 && power <= 25) {
            mPowerImageView.setImageResource(R.drawable.power1);
        } else if (power > 25 && power <= 50) {
            mPowerImageView.setImageResource(R.drawable.power2);
        } else if (power > 50 && power <= 75) {
            mPowerImageView.setImageResource(R.drawable.power3);
        } else if (power > 75) {
            mPowerImageView.setImageResource(R.drawable.power4);
        }
    }

    // 数据同步
    private void sync() {
        // Sends setup commands to the watch in this order. The weather data follows asynchronously
        // from localCityWeather(true) once the weather query completes.
        CmdSyncTool.syncUserid(); // 身份标识
        CmdSyncTool.syncSystemTime(); // 同步系统时间
        CmdSyncTool.syncTimeZone(); // 同步时区
        CmdSyncTool.syncPersonalInfo(); // 个人信息
        CmdSyncTool.syncStartEndCmd(BluetoothCmd.Set_Weather, (byte) 0);
        localCityWeather(true);
        CmdSyncTool.syncAlarmClock(); // 同步闹钟
        CmdSyncTool.syncWorldClock(); // 同步世界时钟
    }

    /**
     * Uses the cached location when present. Otherwise it registers a one-off result callback and
     * starts location. The city text is posted through runOnUiThread from that callback, while the
     * weather lookup starts directly from it. syncWeather decides whether the result is also sent
     * to the watch.
     */
    private void localCityWeather(final boolean syncWeather) {
        Localtion.LocationEntry entry = SmartWatchApplication
                .getLocationEntry();
        if (entry != null) {
            mCityTextView.setText(entry.locCity);
            getCurrCityWeather(entry, syncWeather);
        } else {
            Localtion.registerLocationResult(new Localtion.LocationResult() {

                @Override
                public void onLocation(final Localtion.LocationEntry entry) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            mCityTextView.setText(entry.locCity);
                        }
                    });
                    getCurrCityWeather(entry, syncWeather);
                }
            });
            Localtion.startLocation();
        }
    }

    // 搜索天气
    private void getCurrCityWeather(final Localtion.LocationEntry entry,
            final boolean sync) {
        // The query is built from the located city and province. onStartExecute performs the
        // lookup, and onCompleteExecute uses it only when at least one day of forecast came back.
        final Weather weather = new Weather();
        weather.setCity(entry.locCity);
        weather.setProvice(entry.locProvice);
        new AsyncQueryTask<Weather>() {

            @Override
            public Weather onStartExecute() {
                return WeatherTool.getCityWeather(weather);
            }

            @Override
            public void onCompleteExecute(Weather cityWeather) {
                if (cityWeather.getWeatherOfDays() != null
                        && cityWeather.getWeatherOfDays().size() > 0) {
                    WeatherInfoModel today = weather.getWeatherOfDays().get(
                            0);
                    mWeatherImageView.setImageResource(WeatherTool
                            .getWeatherInfoIcion(HomeActivity.this,
                                    today.getDayweatherlevel()));
                    // Only when called from sync is the forecast pushed to the watch, first the
                    // data and then the follow-up command.
                    if (sync) {
                        CmdSyncTool.syncWeather(cityWeather);
                        CmdSyncTool.syncWeather();
                    }
                }
            }
        }.start();
    }

    @Override
    public void onBluetoothBondEvent(boolean isbind, String address) {
        Debugger.d("ble", "on bondEvent:" + isbind);
        // Unbind: bindBleMac is cleared so the next scan collects candidates. Both reconnect flags
        // are cleared so the disconnect that follows does not rescan.
        if (!isbind) {
            stopBleScan("msg22");
            isAgainConnectAfterDisconnect = false;
            isAllowAgainConnectAfterUnbind = false;
            bindBleMac = null;
            isConnecting = false;
            isBinding = false;
            mian_center_rel.setVisibility(View.GONE);
            mian_center_lin.setVisibility(View.VISIBLE);
            main_pro.setVisibility(View.GONE);
            main_center_lin_connect.setText(getString(R.string.home_bindw_down));
            main_center_lin_watch_hint.setVisibility(View.GONE);
        }
    }

    // 闹钟服务接收器
    public class AlarmServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Debugger.e("receiver", "onReceiver");
            // 更新背景
            getTimes();
        }
    }

    // 时间更新线程
    private final class TimeUpdateThread extends Thread {
        volatile boolean isRunning = true;
        // Taken when the thread is made: onDestroy sets mHandler to null while this may still run.
        private final Handler handler = mHandler;

        public void stopUpdate() {
            isRunning = false;
        }

        @Override
        public void run() {
            super.run();
            while (isRunning) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(new Date());
                String time = String.format(Locale.getDefault(), "%02d:%02d",
                        cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
                String date = String.format(Locale.getDefault(), "%02d/%02d",
                        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
                String week = weeks[cal.get(Calendar.DAY_OF_WEEK)];
                Bundle bundle = new Bundle();
                bundle.putString("time", time);
                bundle.putString("date", date);
                bundle.putString("week", week);
                Message message = handler.obtainMessage();
                message.what = 0;
                message.setData(bundle);
                handler.sendMessage(message);

                // The 30-minute battery poll piggybacks on this 5-second tick rather than a
                // separate timer.
                batteryPowerDelay += 5;
                if (batteryPowerDelay == DELAY_BATTERY_POWER_UPDATE) {
                    CmdSendTool.getBatteryPower();
                    batteryPowerDelay = 0;
                }

                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    @Override
    public boolean onMessageReceive(final ChatModel chatModel) {
        // The badge change is posted to the main thread. Only content type 1 shows the letter
        // badge.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                if(chatModel.contenttype == 1){
                    mLetterHot.setVisibility(View.VISIBLE);
                }
            }
        });
        return false;
    }

    @Override
    public boolean onMessageDeleteReceive(String messageId, int votteType) {
        return false;
    }

    @Override
    public void onAckChanged(int ackTimes) {
        
    }
    
    @Override
    public void onBatteryPowerChanged(final int power) {
        Debugger.d("ble", "get BatteryPower:" + power);
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                onBatteryPowerUiChanged(power);
            }
        });
    }

    @Override
    public boolean onRequestMessageReceive(FriendRequestMessage requestMessage) {
        // A new friend request shows the friend badge. onResume recomputes it later from
        // Utils.hasNewFriend.
        mFriendHot.setVisibility(View.VISIBLE);
        return false;
    }

    @Override
    public void onSportChanged(int sportType, byte[] cmdSport) {
        
    }

    @Override
    public void onReconnectAfterDelayClosed(int type, int surplusSeconds) {
        // Countdown to an automatic reconnect. While seconds remain, the delay text shows the
        // count. At zero, the panel switches to the reconnect text with a red hint.
        mian_center_rel.setVisibility(View.GONE);
        mian_center_lin.setVisibility(View.VISIBLE);
        main_pro.setVisibility(View.VISIBLE);
        if(surplusSeconds == 0){
            main_center_lin_connect.setText(getString(R.string.home_connect_reconnect_delay,surplusSeconds));
            main_center_lin_watch_hint.setVisibility(View.GONE);
            main_center_lin_watch_hint.setTextColor(getResources().getColor(R.color.red));
            main_center_lin_watch_hint.setText(getString(R.string.home_searchw_tip2));
            
            main_center_lin_connect.setText(getString(R.string.home_connect_reconnect));
            main_center_lin_watch_hint.setVisibility(View.VISIBLE);
        }else{
            main_center_lin_watch_hint.setVisibility(View.GONE);
            main_center_lin_connect.setText(getString(R.string.home_connect_reconnect_delay,surplusSeconds));
        }
    }
    
    @Override
    public void onDataChanged(int dataType, byte[] cmdData) {
    }
}
