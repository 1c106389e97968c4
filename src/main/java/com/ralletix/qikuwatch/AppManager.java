package com.ralletix.qikuwatch;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Stack of the live BaseActivity screens. Activities add themselves in onCreate and remove
 * themselves in onDestroy, so a size of 0 means no screen is left.
 */
public class AppManager {

	private static AppManager instance;

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static synchronized AppManager getAppManager() {
		if (instance == null) {
			instance = new AppManager();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		activityStack.add(activity);
	}

	public boolean isExists(Activity activity) {
		return activityStack.contains(activity);
	}

	/**
	 * true when any live activity is of the given class
	 */
	public boolean isExists(Class<?> cls) {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (activity.getClass().equals(cls)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only drops the entry; called from onDestroy, so the activity is already finishing.
	 */
	public void finishActivity(Activity activity) {
		activityStack.remove(activity);
	}

	public int getCurrentStackSize() {
		return activityStack.size();
	}

	/**
	 * Finishes every activity except those whose simple class name is simpleName. The entries
	 * are removed when each activity reaches onDestroy.
	 */
	public void finishAllActivity(String simpleName) {
		for (Activity activity : new ArrayList<Activity>(activityStack)) {
			if (!activity.getClass().getSimpleName().equals(simpleName)) {
				activity.finish();
			}
		}
	}

}
