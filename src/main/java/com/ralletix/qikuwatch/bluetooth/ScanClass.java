/*
 * Runs BLE discovery through the BluetoothAdapter LE scan API, acting as its own LeScanCallback.
 * The constructor turns scanning off for good when the device lacks the BLE feature or has no
 * adapter. startScan initializes the BLE service and starts a scan only while enabled and not
 * already scanning, and stopScan clears that state. Each result is passed to the ScanCallback, on
 * the UI thread when the context is an Activity.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.ralletix.qikuwatch.debug.Debugger;

public class ScanClass implements BluetoothAdapter.LeScanCallback {
    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter btAdapter = null;
    /**
     * enableScan is fixed by the constructor; isScaning blocks repeated starts until stopScan
     * clears it.
     */
    private boolean enableScan = true, isScaning = false;
    private ScanCallback mScanCallback;
    private Context mContext;

    public ScanClass(Context gContext,ScanCallback mScanCallback) {
        this.mContext = gContext;
        this.mScanCallback = mScanCallback;
        if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            enableScan = false;
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        btAdapter = bluetoothManager.getAdapter();
        // Checks if Bluetooth is supported on the device.
        if (btAdapter == null) {
            enableScan = false;
        }
    }

    /**
     * 开始扫描
     */
    public void startScan() {
        Debugger.d("ble", "enableScan:" + enableScan);
        if (enableScan && !isScaning) {
            BluetoothLeServiceManager.getInstance().initBleService();
            isScaning = true;
            if (btAdapter != null) {
                Debugger.d("ble", "starScan...");
                // Stopping first ends any scan still registered with this callback, so the restart
                // leaves only one.
                btAdapter.stopLeScan(this);
                btAdapter.startLeScan(this);
            }
        }
    }



    /**
     * 停止扫描
     */
    public void stopScan() {
        isScaning = false;
        if (btAdapter != null) {
            Debugger.d("ble", "stopScan...");
            btAdapter.stopLeScan(this);
        }
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (mScanCallback != null) {
            // Results arrive on a Bluetooth binder thread, so an Activity context gets them posted
            // to its UI thread; any other context receives them on the scan thread.
            if (mContext instanceof Activity) {
                Activity activity = (Activity) mContext;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mScanCallback.onScanBle(device, rssi, scanRecord);
                    }
                });
            } else {
                mScanCallback.onScanBle(device, rssi, scanRecord);
            }
        }
    }
}
