/*
 * Shows a two-button prompt that decides how the Bluetooth LE connection manager proceeds, and
 * either choice closes the prompt.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.os.Bundle;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Optional;

import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;

public class BluetoothGroupSearchDialog extends Activity {

    public final static String Action = "com.ralletix.qikuwatch.bluetooth.groupsearch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_groupadd_dialog);
        ButterKnife.inject(this);
    }

    @OnClick(R.id.btn_dialog_cancel)
    @Optional
    public void onCancel() {
        // Cancelling switches automatic reconnection back on instead of reconnecting right away.
        BluetoothLeServiceManager.getInstance().setAutoReconnectEnable(true);
        finish();
    }

    @OnClick(R.id.btn_dialog_ok)
    @Optional
    public void onConfirm() {
        // Confirming asks the shared manager instance to reconnect immediately.
        BluetoothLeServiceManager.getInstance().reconnectBluetooth();
        finish();
    }
}
