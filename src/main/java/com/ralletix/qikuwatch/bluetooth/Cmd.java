/*
 * Holds one outgoing command: the target service and characteristic UUID strings, an instruction
 * code and a payload. The two-argument constructor fills in BluetoothUuid.BLESERVICE and
 * BLESERVICE_S, the same targets that BluetoothWriter's short write overloads use. Each
 * construction advances a shared static counter through nextID.
 */
package com.ralletix.qikuwatch.bluetooth;

import com.ralletix.qikuwatch.toolbox.StringUtils;

public class Cmd {

	// random prefix for generated ids
	 
	private static String prefix = StringUtils.randomString(6) + "-";
	private static long id = 0;

	/**
	 * Synchronized so that concurrent callers never read the same counter value; ids combine a
	 * six-character prefix, fixed per class load, with the counter.
	 */
	public static synchronized String nextID() {
		return prefix + Long.toString(id++);
	}

	private String ServiceUUID;
	private String CharacteristicUUID;
	private int cmd;
	/**
	 * The array is stored by reference, so later changes the caller makes to it show up in what
	 * gets sent.
	 */
	private byte[] data;
 
	public Cmd(String ServiceUUID, String CharacteristicUUID, int cmd,
			byte[] data) {

		nextID();
		this.ServiceUUID = ServiceUUID;
		this.CharacteristicUUID = CharacteristicUUID;
		this.cmd = cmd;
		this.data = data;

	}

	public Cmd(int cmd, byte[] data) {

		nextID();
		this.ServiceUUID = BluetoothUuid.BLESERVICE;
		this.CharacteristicUUID = BluetoothUuid.BLESERVICE_S;
		this.cmd = cmd;
		this.data = data;

	}



	public long getId() {
		return id;
	}

	public int getCmd() {
		return cmd;
	}

	public void setCmd(int cmd) {
		this.cmd = cmd;
	}

	public byte[] getData() {
		return data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public String getServiceUUID() {
		return ServiceUUID;
	}

	public void setServiceUUID(String serviceUUID) {
		ServiceUUID = serviceUUID;
	}

	public String getCharacteristicUUID() {
		return CharacteristicUUID;
	}

	public void setCharacteristicUUID(String characteristicUUID) {
		CharacteristicUUID = characteristicUUID;
	}
 

}
