/*
 * Keeps one shared connection to the app database and closes it when it has been idle. getInstance
 * builds the singleton, which opens the database through DBHelper, creating the tables on first
 * run, and starts a daemon monitor thread. Callers get the connection from openDatabase, which
 * stamps lastActive and reopens the file if the monitor closed it. Every CLOSE_DB_DELAY_TIME ms
 * the monitor closes the database when nothing has called openDatabase for that long.
 * openDatabase, closeDatabase and the monitor's check all lock the same DBManager instance.
 */
package com.ralletix.qikuwatch.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.debug.Debugger;

/**
 * 数据库管理器
 * 
 */
public class DBManager {
	private static final String TAG = "DBManager";
	public static DBManager dbManager;

	/**
	 * 延时某段时间后才关闭数据库，单位ms 防止在延时内有新的数据库操作需要重新打开
	 */
	public static final int CLOSE_DB_DELAY_TIME = 30000;
	Thread monitorRorWThread = null;
	/**
	 * Time of the last openDatabase call, read by the monitor to judge idleness.
	 */
	long lastActive = System.currentTimeMillis();
	/**
	 * Set when the monitor's sleep is interrupted or a close fails; the monitor loop then ends.
	 */
	boolean done = false;

	private boolean isopened = false;
	private DBHelper helper;
	private SQLiteDatabase database;
	private Context context;
	public static final String DB_NAME = "qikuwatch.db";

	private static final int DATABASE_VERSION = 1;

	private DBManager(Context context) {
		this.context = context;
		helper = new DBHelper(context, DB_NAME, DATABASE_VERSION);
		// Opening through the helper here runs DBHelper.onCreate on first use, so later reopens by
		// file name find the tables already present.
		database = helper.getReadableDatabase();
		isopened = true;

		startMonitorDbROrWProcess();
	}

	/**
	 * 开启一个监听线程，每隔（CLOSE_DB_DELAY_TIME） 时间监测数据库是否在工作，如果没有工作则关闭数据库
	 */
	private void startMonitorDbROrWProcess() {
		int delay = DBManager.CLOSE_DB_DELAY_TIME;
		if (delay > 500) {
			MonitorDbROrWTask task = new MonitorDbROrWTask(delay);
			monitorRorWThread = new Thread(task);
			task.setThread(monitorRorWThread);
			monitorRorWThread.setDaemon(true);
			monitorRorWThread
					.setName("This is a monitor Thread for DB ,id="
							+ monitorRorWThread.getId());
			monitorRorWThread.start();
		}
	}

	private class MonitorDbROrWTask implements Runnable {
		private int delay;
		private Thread thread;

		public MonitorDbROrWTask(int delay) {
			this.delay = delay;
		}

		protected void setThread(Thread thread) {
			this.thread = thread;
		}

		public void run() {
			while (true) {
				// A monitor exits when done is set or when a newer thread has replaced it in
				// monitorRorWThread, and it closes the database on its way out.
				if (done || thread != monitorRorWThread) {
					break;
				}
				synchronized (DBManager.this) {
					// Because the check runs once per sleep of delay ms, the database can stay
					// open nearly twice the delay: used at 1 s after a check at 0, it has been
					// idle 29 s at the 30 s check and is closed at the 60 s check.
					if (System.currentTimeMillis() - lastActive >= delay) {
						try {
							closeDatabase();
						} catch (Exception e) {
							e.printStackTrace();
							done = true;
						}
					}
				}
				try {
					Thread.sleep(delay);
				} catch (InterruptedException e) {
					e.printStackTrace();
					done = true;
				}
			}
			closeDatabase();
		}

	}

	/**
	 * Synchronized on the class so two threads cannot each build an instance.
	 */
	public static synchronized DBManager getInstance() {
		if (dbManager == null) {
			dbManager = new DBManager(SmartWatchApplication.getAppContext());
		}
		return dbManager;
	}

	public boolean isOpened() {
		return isopened;
	}

	public static void CreateDatabase(Context context) {
		SQLiteDatabase database;
		DBHelper helper = new DBHelper(context, DBManager.DB_NAME,
				DATABASE_VERSION);
		database = helper.getReadableDatabase();
		Debugger.d("sqlite", "databse is null ?" + database == null);
	}

	/**
	 * 打开数据库，先看看数据库是否已经打开 数据库由于多线程操作会出现异常，所以要注意关闭的条件
	 * 
	 * @return 数据库对象
	 */
	public synchronized SQLiteDatabase openDatabase() {
		try {
			lastActive = System.currentTimeMillis();
			// closeDatabase nulls the field, so after an idle close this path reopens the file.
			if (isopened && database != null) {
				return database;
			}
			database = context.openOrCreateDatabase(DB_NAME,
					Context.MODE_PRIVATE, null);
			if (database == null) {
				throw (new NullPointerException("open database is null"));
			}

			isopened = true;
		} catch (SQLiteException e) {
		}
		return database;
	}

	/**
	 * 关闭数据库
	 */
	public synchronized void closeDatabase() {
		try {
			if (database != null) {
				if (database.isOpen()) {
					database.close();
					isopened = false;
					database = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
