/*
 * Static helpers: turning Bluetooth on and off and checking support and state through
 * BluetoothManager's adapter; storing the bound device MAC and a first-bind flag in the default
 * SharedPreferences; converting between text and bytes as GB2312 or UTF-8.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class Util {
	/**
	 * 打开蓝牙
	 */
	public static void openBle(Context context){
		// The BLE service is initialized before asking the user to enable Bluetooth. context must
		// be an Activity or the cast throws ClassCastException, and the answer comes back to
		// onActivityResult with request code 0.
		BluetoothLeServiceManager.getInstance().initBleService();
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		((Activity) context).startActivityForResult(enableBtIntent, 0);
	}

	/**
	 * 关闭蓝牙
	 */
	public static void closeBle(Context context){
		BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
		if (btAdapter != null) {
			// disable turns the adapter off without asking the user and returns before the adapter
			// is actually off.
			btAdapter.disable();
		}
	}
	
	/**
	 * 设备是否支持蓝牙
	 */
    public static boolean isBleSupported(Context context) {
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        // Support here means only that an adapter exists; BLE support itself is not checked,
        // unlike in ScanClass.
        if(btAdapter!=null){
        	return true;
        }
        return false;
    }
    
    /**
     * 蓝牙是否打开
     */
    public static boolean isBleOpend(Context context){
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter btAdapter = bluetoothManager.getAdapter();
        if(btAdapter!=null){
        	return btAdapter.isEnabled();
        }
        return false;
    }
    
    public static void setBindBLeMac(Context context,String mac){
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor=sp.edit();
    	editor.putString("ble_mac", mac);
    	// commit writes synchronously on the calling thread before returning.
    	editor.commit();//提交
    }
    public static String getBindBleMac(Context context){
    	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	// Returns null until a MAC has been stored.
    	return sp.getString("ble_mac", null);
    }
    public static void firstBind(Context context , boolean isfirst){
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    	SharedPreferences.Editor editor=sp.edit();
    	editor.putBoolean("ble_firstbind", isfirst);
    	editor.commit();//提交
    }
    public static boolean isfirstBind(Context context){
   	 SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
   	 // Defaults to true, so a device that was never bound counts as a first bind.
   	 return sp.getBoolean("ble_firstbind", true);
   }

	public static byte[] getBytes(String text){
		byte[] data = null;
		if(text == null){
			return null;
		}
		// Characters GB2312 cannot encode are replaced with the charset's replacement byte; null
		// input returns null.
		data = text.getBytes(Charset.forName("gb2312"));
		return data;
	}
	public static byte[] getBytesWithDefault(String text){
		byte[] data = null;
		if(text == null){
			return null;
		}
		data = text.getBytes(Charset.forName("UTF-8"));
		return data;
	}
	/**
	 * data must be non-null; decoding GB2312 replaces malformed bytes, and null is returned only
	 * if the charset is unsupported.
	 */
	public static String getString(byte[] data){
		String text = null;
		try {
			text = new String(data,"gb2312");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return text;
	}
}
