/*
 * Routes Bluetooth broadcasts to the BluetoothLeServiceManager singleton. Connection-state changes
 * go to triggerStatusChanged, reconnect requests to triggerReconnectAfterDelayClosed, adapter
 * power changes become STATE_CLOSED or STATE_OPEND on the same status path, and data the watch
 * sends unprompted goes to readBleData.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralletix.qikuwatch.debug.Debugger;

public class ConnectReceiver extends BroadcastReceiver {
		
	    @Override
	    public void onReceive(Context context, Intent intent) {
			String StrAction = intent.getAction();
	    	if (BluetoothConnectStatus.STATE_CONNECTSTATUS_CHANGED.equals(StrAction)) {
	    		// A missing state extra arrives as STATE_UNKNOWN and is passed on unchanged.
	    		int state = intent.getIntExtra(BluetoothConnectStatus.EXTRA_STATE, BluetoothConnectStatus.STATE_UNKNOWN);
	    		this.handleBluetoothConnectStatus(state);
	    	} else if (BluetoothConnectStatus.STATE_CLOSED_RECONNECT_ACTION.equals(StrAction)) {
	    		byte[] data = intent.getByteArrayExtra(BluetoothConnectStatus.EXTRA_DATA);
	    		// Absent or shorter arrays are dropped; type and delay are read as signed bytes,
	    		// so 0xFF reaches the manager as -1.
	    		if (data == null || data.length < 2) {
	    			return;
	    		}
	    		int type = data[0];
	    		int delay = data[1];
				//触发重连
	    		BluetoothLeServiceManager.getInstance().triggerReconnectAfterDelayClosed(type, delay);	
	    	} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(StrAction)) {
                final int status = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                // Transitional states such as turning on or off fall through without any call.
                if (status == BluetoothAdapter.STATE_OFF) {
                	Debugger.d("ble", "bluetooth is closed!");
					this.handleBluetoothConnectStatus(BluetoothConnectStatus.STATE_CLOSED);
				}else if (status == BluetoothAdapter.STATE_ON) {
					Debugger.d("ble", "bluetooth is opend!");
					this.handleBluetoothConnectStatus(BluetoothConnectStatus.STATE_OPEND);
				}
			} else if (BluetoothConnectStatus.ACTION_DATA_INITIATIVE.equals(StrAction)) {
				byte[] data = intent.getByteArrayExtra(BluetoothConnectStatus.EXTRA_DATA);
				if (data == null) {
					return;
				}
				this.handleBluetoothReceiveData(data);
			} 
	    }

	    /**
		 * 传递服务反馈过来的连接状态信息（过来一次处理一次）
		 * @param status
		 */
		private void handleBluetoothConnectStatus(int status) {
			BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
			manager.triggerStatusChanged(status);
		}
		
		/**
		 * 将服务主动上报的数据交给管理器读取
		 */
		private void handleBluetoothReceiveData(byte[] source) {
			BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
			manager.readBleData(source);
		}		

}
