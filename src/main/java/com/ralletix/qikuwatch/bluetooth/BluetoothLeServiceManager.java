/*
 * Process-wide singleton that binds to BluetoothLeService, passes connect, reconnect and
 * disconnect requests to it, and owns the thread pool, reader and writer that move frames.
 * initBleService must bind first; until the service arrives, connect returns false and the
 * writeCmd calls log and return. A STATE_CONNECTED status through triggerStatusChanged builds a
 * new pool, reader and writer; a disconnected status, a lost service or an unbind tears them down.
 * Incoming frames enter through readBleData, and decoded results return through the trigger
 * methods, which copy a listener list under its lock and notify each copy.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.toolbox.DeviceUitl;
import com.ralletix.qikuwatch.ui.BluetoothGroupSearchDialog;

import java.util.ArrayList;
import java.util.List;

public class BluetoothLeServiceManager {
    
    boolean mBleConnected = false;
    
    private static BluetoothLeServiceManager mInstance = null;
    
    /**
     * Set when the service connection arrives and cleared by unBindService; unbindService is only
     * called while it is true.
     */
    boolean isBindService = false;
    
    /**
     * Pool the reader submits decoding jobs to; it exists only between startReadAndWrite and the
     * next stopReadAndWrite.
     */
    private ThreadExecutor threadPool = null;

    private BluetoothLeService mBluetoothLeService = null;
    
    /**
     * Non-null only between startReadAndWrite and stopReadAndWrite; isEnableWrite requires it as
     * well as the connected state.
     */
    private BluetoothWriter bleWriter = null;

    private BluetoothReader bleReader = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Debugger.e(BluetoothLeService.TAG, "onServiceDisconnected");
            // The service is gone, so the reader and writer built on it are stopped before the
            // reference is dropped.
            stopReadAndWrite();
            mBluetoothLeService = null;
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Debugger.e(BluetoothLeService.TAG, "onServiceConnected");
            // Marked as bound first, so that if initialize fails, unBindService really unbinds and
            // also clears the service reference, leaving every later call on its no-service path.
            isBindService = true;
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
            if (!mBluetoothLeService.initialize()) {
                unBindService();
                isBindService = false;
            }
        }
        
    };
    
    private Context mContext = null;
    
    private List<BluetoothEventListener> mBluetoothEventListeners = new ArrayList<BluetoothEventListener>();
    
    private List<BluetoothDataChangedListener> mBluetoothDataChangedListeners = new ArrayList<BluetoothDataChangedListener>();
    
    private BluetoothLeServiceManager() {
        super();
        // The application context is kept, so the long-lived singleton holds no activity.
        mContext = SmartWatchApplication.getAppContext();
    }
    
    /**
     * Created lazily under the class lock, so concurrent first calls share one instance.
     */
    public static synchronized BluetoothLeServiceManager getInstance() {
        if (null == mInstance) {
            mInstance = new BluetoothLeServiceManager();
        }
        return mInstance;
    }
    
    public final synchronized void initBleService() {
        this.bindService();
    }
    
    /**
     * 连接，只能是发起连接，不能重试
     * 
     * @param address
     */
    public final synchronized boolean connectBluetooth(String address) {
        if (mBluetoothLeService != null) {
            return mBluetoothLeService.connect(address);
        }
        return false;
    }
    
    /**
     * 设置是否需要重连次数
     * 
     * @param enable
     */
    public final synchronized void setAutoReconnectEnable(boolean enable) {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.setAutoReconnectEnable(enable);
        }
    }
    
    public final synchronized boolean reconnectBluetooth() {
        boolean flag = false;
        if (mBluetoothLeService != null) {
            // Auto-reconnect is switched back on before the service's reconnect, undoing any
            // earlier setAutoReconnectEnable(false); false is returned while no service is bound.
            mBluetoothLeService.setAutoReconnectEnable(true);
            flag = mBluetoothLeService.reconnect();
        }
        return flag;
    }
    
    /**
     * @param releaseManager 两者必居其一，要么释放管理器，要么释放连接
     */
    public final synchronized void disconnectBluetooth(boolean releaseManager) {
        if (mBluetoothLeService != null && !releaseManager) {
            mBluetoothLeService.disconnect();
        }
        if (releaseManager) {
            this.unBindService();
        }
        mBleConnected = false;
    }
    
    /**
     * fromWhere is the first payload byte of a Delay_Connect frame. 0 starts the service's
     * countdown, with a delay of 0 becoming 3 (the reader passes 8). 1 disconnects, turns off
     * automatic data sync and opens the group search screen. Any other value does nothing.
     */
    public void executeDelayReconnectAfterClosed(int fromWhere,int delaytimes) {
       if(fromWhere==0){
           if(delaytimes==0){
               delaytimes = 3;
           }
           mBluetoothLeService.startCountDownDelay(fromWhere,delaytimes);
       }else if(fromWhere==1){
           Debugger.d("sport", "group add start");
           mBluetoothLeService.disconnect(false);
           mBluetoothLeService.setAutoSyncDataEnabled(false);
           Intent intent = new Intent(BluetoothGroupSearchDialog.Action);
           // NEW_TASK is needed because the activity is started from the application context;
           // SINGLE_TOP reuses the screen if it is already on top.
           intent.addCategory(Intent.CATEGORY_DEFAULT);
	       intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	       intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	       SmartWatchApplication.getAppContext().startActivity(intent);
       }
    }
    
    /**
     * Only stops the service's countdown; no connection attempt is made here.
     */
    public void reconnectAfterClosed() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopCountDownDelay();
        }
    }
    
    /**
     * 是否连接
     * 
     * @return
     */
    public boolean isConnected() {
        // Reads the service's state field directly, so it becomes true only when the service sets
        // exactly STATE_CONNECTED.
        return mBluetoothLeService != null && mBluetoothLeService.mConnectionState == BluetoothConnectStatus.STATE_CONNECTED;
    }
    
    /**
     * 写操作是否使能
     * 
     * @return
     */
    public boolean isEnableWrite() {
        return isConnected() && bleWriter != null;
    }
    
    public final synchronized void writeCmd(int cmd) {
        if (!isEnableWrite()) {
            Debugger.d("BLEWriter", "can't write cmd!");
            return;
        }
        // A command with no payload is sent as an empty array.
        byte[] data = {};
        bleWriter.write(data, cmd);
    }
    
    public final synchronized void writeCmd(String data, int cmd) {
        if (!isEnableWrite()) {
            Debugger.d("BLEWriter", "can't write cmd!");
            return;
        }
        bleWriter.write(data, cmd);
    }
    
    public final synchronized void writeCmd(byte[] data, int cmd) {
        if (!isEnableWrite()) {
            Debugger.d("BLEWriter", "can't write cmd!");
            return;
        }
        bleWriter.write(data, cmd);
    }

    /**
     * Addresses the given characteristic of BLESERVICE; the other overloads leave the target to
     * the writer.
     */
    public final synchronized void writeCmd(String charistic, byte[] data, int cmd) {
        if (!isEnableWrite()) {
            Debugger.d("BLEWriter", "can't write cmd!");
            return;
        }
        bleWriter.write(BluetoothUuid.BLESERVICE, charistic, data, cmd);
    }

    /**
     * 设置是否使能写数据
     * 
     * @param enable
     */
    public void setEnableWriteCmd(boolean enable) {
        if (bleWriter != null) {
            bleWriter.setEnableWrite(enable);
        }
    }
    
    private synchronized void bindService() {
        Intent intent = new Intent();
        intent.setClass(mContext, BluetoothLeService.class);
        // BIND_AUTO_CREATE starts the service if needed. The binder arrives later in
        // onServiceConnected, not before this call returns.
        mContext.bindService(intent, mServiceConnection,
                Context.BIND_AUTO_CREATE);
    }
    
    private synchronized void unBindService() {
        // The running check finds the service by its class name string, which must be updated if
        // the class is renamed.
        boolean running = DeviceUitl.isServiceRunning(mContext, "com.ralletix.qikuwatch.bluetooth.BluetoothLeService");
        if (isBindService&&running) {
            mContext.unbindService(mServiceConnection);
        }
        stopReadAndWrite();
        isBindService = false;
        mBluetoothLeService = null;
        bleWriter = null;
        mBleConnected = false;
    }

    private void startReadAndWrite() {
        // stopReadAndWrite nulls all three fields, so the checks below always pass and every
        // connected status builds a new pool, reader and writer tied to the current service.
        stopReadAndWrite();
        if(threadPool==null)
        threadPool = new ThreadExecutor();
        if(bleReader==null)
        bleReader = new BluetoothReader(threadPool);
        if(bleWriter==null){
            bleWriter = new BluetoothWriter(mBluetoothLeService);
            bleWriter.startup();
        }
    }

    private void stopReadAndWrite() {
        // The reader stops first so no new frames are queued, then the writer, then the pool they
        // used.
        if (bleReader != null) {
            bleReader.shutdown();
            bleReader = null;
        }
        if (bleWriter != null) {
            bleWriter.shutdown();
            bleWriter = null;
        }
        shutdown();
    }
    
    private void shutdown() {
        if (threadPool != null) {
            threadPool.shutdown();
            threadPool = null;
        }
    }
    
    /**
     * Null is ignored. The same listener can be added twice and would then be called twice, while
     * remove takes out one occurrence.
     */
    public void addBluetoothEventListener(BluetoothEventListener listener) {
        synchronized (mBluetoothEventListeners) {
            if (listener != null) {
                mBluetoothEventListeners.add(listener);
            }
        }
    }
    
    public void removeBluetoothEventListener(BluetoothEventListener listener) {
        synchronized (mBluetoothEventListeners) {
            if (listener != null) {
                mBluetoothEventListeners.remove(listener);
            }
        }
    }
    
    public void addBluetoothDataChangedListener(
            BluetoothDataChangedListener listener) {
        synchronized (mBluetoothDataChangedListeners) {
            if (listener != null) {
                mBluetoothDataChangedListeners.add(listener);
            }
        }
    }
    
    public void removeBluetoothDataChangedListener(
            BluetoothDataChangedListener listener) {
        synchronized (mBluetoothDataChangedListeners) {
            if (listener != null) {
                mBluetoothDataChangedListeners.remove(listener);
            }
        }
    }
    
    /**
     * Frames that arrive before a connected status or after a stop are dropped silently.
     */
    void readBleData(byte[] frame) {
        if (bleReader != null) {
            bleReader.readData(frame);
        }
    }
    
    final synchronized void triggerStatusChanged(int status) {
        // Read and write start before listeners hear of the connection, so a listener may write at
        // once; on disconnect they stop before listeners are told.
        if(status == BluetoothConnectStatus.STATE_CONNECTED){
            this.startReadAndWrite();
        }else if(status == BluetoothConnectStatus.STATE_DISCONNECTED
                ||status == BluetoothConnectStatus.STATE_DISCONNECTED_NoNReconnect){
            this.stopReadAndWrite();
        }
        BluetoothEventListener[] list = null;
        // Listeners are copied under the list lock and called from the copy, so a callback may add
        // or remove listeners without a ConcurrentModificationException.
        synchronized (mBluetoothEventListeners) {
            list = new BluetoothEventListener[mBluetoothEventListeners.size()];
            mBluetoothEventListeners.toArray(list);
        }
        for (BluetoothEventListener listener : list) {
            listener.onBluetoothConnectEvent(status);
        }
    }
    
    public final synchronized void triggerBondChanged(boolean bonded,
            String address) {
        BluetoothEventListener[] list = null;
        synchronized (mBluetoothEventListeners) {
            list = new BluetoothEventListener[mBluetoothEventListeners.size()];
            mBluetoothEventListeners.toArray(list);
        }
        for (BluetoothEventListener listener : list) {
            listener.onBluetoothBondEvent(bonded, address);
        }
    }
    
    final synchronized void triggerBatteryPowerChanged(int powerGrade) {
        BluetoothDataChangedListener[] list = null;
        synchronized (mBluetoothDataChangedListeners) {
            list = new BluetoothDataChangedListener[mBluetoothDataChangedListeners.size()];
            mBluetoothDataChangedListeners.toArray(list);
        }
        for (BluetoothDataChangedListener listener : list) {
            listener.onBatteryPowerChanged(powerGrade);
        }
    }

    /**
     * 
     * @param cmd
     * @param data (减去校验值和结束位)
     */
    final synchronized void triggerOtherDataChanged(int cmd, byte[]data) {
        BluetoothDataChangedListener[] list = null;
        synchronized (mBluetoothDataChangedListeners) {
            list = new BluetoothDataChangedListener[mBluetoothDataChangedListeners.size()];
            mBluetoothDataChangedListeners.toArray(list);
        }
        for (BluetoothDataChangedListener listener : list) {
            listener.onDataChanged(cmd,data);
        }
    }
    
    final synchronized void triggerSportChanged(int cmd, byte[] data) {
        BluetoothDataChangedListener[] list = null;
        synchronized (mBluetoothDataChangedListeners) {
            list = new BluetoothDataChangedListener[mBluetoothDataChangedListeners.size()];
            mBluetoothDataChangedListeners.toArray(list);
        }
        for (BluetoothDataChangedListener listener : list) {
            listener.onSportChanged(cmd, data);
        }
    }
    
    /**
     * 延时关闭后的事件
     * @param type
     * @param UntilDelaySeconds 以秒为单位
     */
    final synchronized void triggerReconnectAfterDelayClosed(int type, int UntilDelaySeconds) {
        BluetoothEventListener[] list = null;
        synchronized (mBluetoothEventListeners) {
            list = new BluetoothEventListener[mBluetoothEventListeners.size()];
            mBluetoothEventListeners.toArray(list);
        }
        for (BluetoothEventListener listener : list) {
            listener.onReconnectAfterDelayClosed(type,UntilDelaySeconds);
        }
    }
}
