package com.ralletix.qikuwatch.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralletix.qikuwatch.AppTestBase;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.stubs.watch.W5Watch;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Shared steps of the local service tests: a connected watch stand-in, the frames it got, bounded
 * waits on the main looper, results handed between screens and the swipe-delete gesture.
 */
@Config(qualifiers = "w480dp-h1200dp")
public abstract class LocalServiceTestBase extends AppTestBase {
	protected W5Watch watch;

	/** A W5 watch in range, and the app's Bluetooth service ready to be bound. */
	protected W5Watch watchInRange() {
		Application app = RuntimeEnvironment.getApplication();
		watch = new W5Watch("C0:FF:EE:00:00:13");
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				service.onBind(null));
		return watch;
	}

	/** The watch, connected through the manager as Home does; no sync runs. */
	protected W5Watch connectWatch() throws Exception {
		watchInRange();
		final BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
		manager.initBleService();
		shadowOf(Looper.getMainLooper()).idle();
		manager.connectBluetooth(watch.device.getAddress());
		await(new Callable<Boolean>() {
			public Boolean call() {
				return manager.isEnableWrite();
			}
		});
		AppLauncher.pump(300);
		return watch;
	}

	/** Payloads of the frames of cmd the watch got, in order. */
	protected List<byte[]> sent(int cmd) {
		List<byte[]> out = new ArrayList<byte[]>();
		synchronized (watch.frames) {
			for (byte[] f : watch.frames) {
				if ((f[4] & 0xFF) == cmd) {
					out.add(Arrays.copyOfRange(f, 5, f.length - 2));
				}
			}
		}
		return out;
	}

	/** Waits (at most 8 s) until the watch has got count frames of cmd. */
	protected List<byte[]> awaitSent(final int cmd, final int count) throws Exception {
		await(new Callable<Boolean>() {
			public Boolean call() {
				return sent(cmd).size() >= count;
			}
		});
		return sent(cmd);
	}

	/** Starts the screen that from last opened for a result. */
	protected static Activity next(Activity from) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		return AppLauncher.startActivity(intent);
	}

	/** Gives the finished screen's result to the screen that opened it. */
	protected static void returnResult(Activity from, Activity child) {
		Intent started = child.getIntent();
		shadowOf(from).receiveResult(started, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the row of adapter index i of a list with one header row. */
	protected static void clickRow(ListView list, int i) {
		layout(list);
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Swipes row i of a swipe-menu list to the left and taps its delete button. */
	protected static void swipeDelete(ListView list, int i) {
		layout(list);
		ViewGroup row = (ViewGroup) list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
		int y = row.getTop() + row.getHeight() / 2, x = list.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int dx = 20; dx <= 400; dx += 20) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + dx, MotionEvent.ACTION_MOVE, x - dx, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x - 400, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		assertTrue("menu open", row.getChildAt(0).getTranslationX() < 0);
		View delete = ((ViewGroup) row.getChildAt(1)).getChildAt(0);
		delete.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the window lay out pending changes (a frame), or lays out a view not yet shown. */
	protected static void layout(View view) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		View root = view.getRootView();
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
	}

	protected static String rowText(ListView list, int i, int id) {
		return ((TextView) rowView(list, i, id)).getText().toString();
	}

	protected static View rowView(ListView list, int i, int id) {
		layout(list);
		return list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition()).findViewById(id);
	}

	/** Now in the zone, as pattern. */
	protected static String time(String zone, String pattern) {
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone(zone));
		return format.format(new Date());
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
