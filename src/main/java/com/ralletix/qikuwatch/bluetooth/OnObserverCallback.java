/*
 * Callback receiving an ObserverEntry with title, content, sender and a type code; ObserverType
 * defines the SMS, phone and email codes 0x200 to 0x202.
 */
package com.ralletix.qikuwatch.bluetooth;

public interface OnObserverCallback {
	
	public class ObserverEntry {
		public String title;
		public String content;
		public int type;
		public String sender;
	}
	
	public static final class ObserverType {
		public static final int SMS = 0x200;
		public static final int PHONE = 0x201;
		public static final int EMAIL = 0x202;
	}
	
	/**
	 * 观察者把获取的值通过这个对象回传
	 * @param entry
	 */
	public void onObserverCallback(ObserverEntry entry);
}
