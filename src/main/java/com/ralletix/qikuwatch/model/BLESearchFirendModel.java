/*
 * Friend entry returned by a BLE friend search, adding an addStatus that starts at -2.
 */
package com.ralletix.qikuwatch.model;

/**
 * BLE 返回的搜索好友model
 *
 */
public class BLESearchFirendModel extends FirendModel {

	//是否发送添加好友的状态 
	public int addStatus = -2;
	
	public BLESearchFirendModel(byte[] data) {
		super(data);
	}
	
	public BLESearchFirendModel(){
		
	}

	/**
	 * Copies only id, img and name; every other field keeps its default.
	 */
	public BLESearchFirendModel(FirendModel model) {
		this.id = model.id;
		this.img = model.img;
		this.name = model.name;
	}

}
