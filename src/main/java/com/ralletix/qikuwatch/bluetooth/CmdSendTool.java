/*
 * Static helpers that each build a one-byte payload and queue it, with an instruction from
 * BluetoothCmd, through the BluetoothLeServiceManager singleton's writeCmd.
 */
package com.ralletix.qikuwatch.bluetooth;

public class CmdSendTool {
	 

	// --------------get Battery Power send cmd

	public static void getBatteryPower() {
		byte[] data = new byte[1];
		data[0] = (byte) 0x00;
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Battery_Power);
	}

	// ------------- sport data send cmd

	public static void getSportData(int packageNum) {
		byte[] data = new byte[1];
		// The cast keeps only the low 8 bits, so a package number of 300 is sent as 44.
		data[0] = (byte) packageNum;
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Get_Sport);
	}

	// -- sported data send cmd

	public static void getSportedData(int packageNum) {

		byte[] data = new byte[1];
		data[0] = (byte) packageNum;
		
		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Get_Sported);
	}

	 

	// ---------- heart data and rate send cmd

	public static void getHeartAndRate(int packageNums) {

		byte[] data = new byte[1];
		data[0] = (byte) packageNums;

		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Get_Heart_Rate);
	}

	 

	//------------ watch hardware version 
	
	public static void getWatchHardwareVersion() {

		// A new array is zero-filled, so this request carries a single 0x00 payload byte.
		byte[] data = new byte[1];

		BluetoothLeServiceManager.getInstance().writeCmd(data, BluetoothCmd.Get_Msp_Version);
	}

	
}
