/*
 * Keeps AsyncRequest jobs keyed by an integer position and feeds them to a cached thread pool.
 * addTask records each job in a map and in a FIFO queue, and each start() call submits one pool
 * task that polls one job off the queue and submits it to the same pool. stop, removeTask and
 * release cancel jobs through the map, while the queue only sets the order of execution. release
 * cancels everything and drops the pool and both collections, restore resets the flags, and the
 * next addTask builds fresh ones.
 */
package com.ralletix.qikuwatch.toolbox;

import com.ralletix.qikuwatch.debug.Debugger;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncRequestQueue {
	
	private ConcurrentLinkedQueue<AsyncRequest<?>> taskQueue = null;
	private ConcurrentMap<Integer, AsyncRequest<?>> taskMap = null;
	private ExecutorService mES = null;
	private Object lock = new Object();
	private boolean isNotify = true;
	private volatile boolean isRuning = true;
	
	
	public AsyncRequestQueue() {
	}
	
	/**
	 * Creates the pool, queue and map lazily, so an addTask after release() starts over with empty
	 * ones.
	 */
	private void initThreadTool(){
		if(mES == null){
			mES = Executors.newCachedThreadPool();
			notifyWork();
		}

		if(taskQueue == null){
			taskQueue = new ConcurrentLinkedQueue<AsyncRequest<?>>();
		}
		
		if(taskMap == null){
			taskMap = new ConcurrentHashMap<Integer, AsyncRequest<?>>();
		}
	}
	
	public synchronized <T> void addTask(AsyncRequest<T> mr, int position){
		initThreadTool();

		// A job already at this position is cancelled and removed from the map but may stay in the
		// queue; when it is polled later, its run() sees the cancel flag and returns at once.
		if(taskMap.containsKey(position)){
			removeTask(position);
		}
		
		taskMap.put(position, mr);
		Debugger.d("queue",  "offer to Queue");
		taskQueue.offer(mr);
		notifyWork();
		Debugger.d("queue",  "notifyWork");
		start();
	}
	
	public synchronized void release(){
			if(taskMap == null || taskQueue == null || mES == null){
				return ;
			}
			Debugger.d("queue",  "release");
			isRuning = false;

			stop();
			
			mES = null;
			taskMap = null;
			taskQueue = null;
	}
	
	public synchronized void restore(){
		isRuning = true;
		isNotify = true;
	}
	
	public synchronized void removeTask(int position){
		Debugger.d("queue",  "remove position:" + position);
			
		if(taskMap == null){
			return ;
		}
		
		if(taskMap.containsKey(position)){
			AsyncRequest<?> runnable = taskMap.get(position);
			if(runnable == null){
				return ;
			}
			
			taskMap.remove(position);
			runnable.setCancleTaskUnit(true);
		}
	}

	public synchronized void stop(){
		if(taskMap == null){
			return ;
		}
		
		Collection<AsyncRequest<?>> coll = taskMap.values();
		Iterator<AsyncRequest<?>> it = coll.iterator();
		while(it.hasNext()){
			AsyncRequest<?> runnable = it.next();
			Debugger.d("queue",  "stop runnable:" + runnable );
			runnable.setCancleTaskUnit(true);
		}
		
		taskMap.clear();
	}
	
	public void start(){
		// The task keeps the pool and queue it was made for: release() may null the fields first.
		final ExecutorService es = mES;
		final ConcurrentLinkedQueue<AsyncRequest<?>> queue = taskQueue;
		if(es == null || queue == null || taskMap == null){
			return ;
		}

		es.execute(new Runnable() {
			@Override
			public void run() {
				// After release() this pool task does nothing, and its job is never run.
				if (isRuning) {
					AsyncRequest<?> myRunnable = null;
					synchronized (lock) {
						myRunnable = queue.poll();
						Debugger.d("queue",  "get Submit task");
						if (myRunnable == null) {
							Debugger.d("queue",  "get Submit null");
							isNotify = true;
						}
					}

					if (myRunnable != null) {
						es.submit(myRunnable);
						Debugger.d("queue",  "taks Submit to ExcuteService");
					}
				}
			}
		});
 
	}

	/**
	 * Notifies only while isNotify is set and then clears it; the poller in start() sets it again
	 * when it finds the queue empty.
	 */
	private void notifyWork() {
		synchronized (lock) {
			if (isNotify) {
				lock.notifyAll();
				isNotify = !isNotify;
			}
		}
	}

}
