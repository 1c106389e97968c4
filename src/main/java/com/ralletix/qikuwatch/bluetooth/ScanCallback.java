/*
 * Receives each BLE scan result: the device, its signal strength and the raw advertisement bytes.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.bluetooth.BluetoothDevice;

public interface ScanCallback {
    void onScanBle(final BluetoothDevice device, final int rssi, final byte[] scanRecord);
}
