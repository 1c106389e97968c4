package com.ralletix.qikuwatch.bluetooth;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One daemon thread runs every submitted task in order, so a long task delays all later ones.
 */
public class ThreadExecutor {
	private ExecutorService threadPool = Executors
			.newSingleThreadExecutor(new SingleThreadFactory());
	private Object lockObject = new Object();
	// notifyWrite calls not yet taken by a wait, guarded by lockObject
	private int notifyCount = 0;
	private WatiRunnable watiRunnable;

	public <T> void submit(Callable<?> task) {
		if (threadPool != null) {
			threadPool.submit(task);
		}
	}

	public void submit(Runnable task) {
		if (threadPool != null) {
			threadPool.submit(task);
		}
	}

	public void shutdown() {
		if (threadPool != null) {
			threadPool.shutdownNow();
		}
	}

	/**
	 * Queues a task that blocks the single worker on lockObject until notifyWrite. Anything
	 * submitted after it waits too.
	 */
	public void waitRead() {
		watiRunnable = new WatiRunnable(lockObject);
		threadPool.execute(watiRunnable);
	}

	/**
	 * Wakes one waiter on the shared lock, or lets the next wait pass when none is waiting yet.
	 * Only the latest WatiRunnable is kept, but all of them share lockObject.
	 */
	public void notifyWrite() {
		if (watiRunnable != null) {
			watiRunnable.notifyAllWait();
		}
	}

	private class SingleThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setName("Ble Reader thread");
			// A daemon thread does not keep the process alive.
			t.setDaemon(true);
			return t;
		}
	}

	public class WatiRunnable implements Runnable {
		Object lock;

		public WatiRunnable(Object lockObject) {
			this.lock = lockObject;
		}

		@Override
		public void run() {
			synchronized (lock) {
				try {
					while (notifyCount == 0) {
						lock.wait();
					}
					notifyCount--;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		public void notifyAllWait(){
			synchronized (lock) {
				notifyCount++;
				lock.notify();
			}
		}
	}
}
