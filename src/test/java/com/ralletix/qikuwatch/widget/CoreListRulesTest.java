package com.ralletix.qikuwatch.widget;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenu;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuCreator;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuItem;
import com.ralletix.qikuwatch.widget.swipemenu.SwipeMenuListView;
import com.ralletix.qikuwatch.widget.swipemenu.XSwipeMenuListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list rules the screens rest on, by real touches: item clicks arrive as adapter index + 1
 * (one header row), a pull past the threshold refreshes instead of clicking, the footer loads
 * more; on a swipe-menu list a menu tap gives the adapter index and a touch beside an open menu
 * only closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreListRulesTest {
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	private final List<String> events = new ArrayList<String>();

	private <T extends XListView> T show(T list) {
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new String[] { "a", "b", "c" }));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				events.add("click " + position);
			}
		});
		list.setXListViewListener(new XListView.IXListViewListener() {
			@Override
			public void onRefresh() {
				events.add("refresh");
			}

			@Override
			public void onLoadMore() {
				events.add("more");
			}
		});
		activity.setContentView(list);
		idle(0);
		return list;
	}

	@Test
	public void tapsPullsAndFooterOfXListView() {
		XListView list = show(new XListView(activity, null));
		assertEquals(1, list.getHeaderViewsCount());
		drag(list, rowY(list, 1), rowY(list, 1), 0);
		assertEquals("[click 2]", events.toString());
		events.clear();
		int y = rowY(list, 0);
		drag(list, y, y + 30, 0); // a short pull springs back
		drag(list, y, y + 300, 0);
		assertEquals("[refresh]", events.toString());
		list.stopRefresh();
		idle(0);
		drag(list, rowY(list, 0), rowY(list, 0), 0);
		list.setPullLoadEnable(true);
		idle(0);
		drag(list, rowY(list, 3), rowY(list, 3), 0); // the footer row
		assertEquals("[refresh, click 1, more]", events.toString());
	}

	@Test
	public void swipeMenuGivesTheAdapterIndex() {
		XSwipeMenuListView list = new XSwipeMenuListView(activity, null);
		list.setMenuCreator(new SwipeMenuCreator() {
			@Override
			public void create(SwipeMenu menu) {
				SwipeMenuItem item = new SwipeMenuItem(activity);
				item.setTitle("删除");
				item.setWidth(100);
				menu.addMenuItem(item);
			}
		});
		list.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
				events.add("menu " + position + "/" + index);
				return false;
			}
		});
		show(list);
		int width = list.getWidth();
		drag(list, rowY(list, 1), rowY(list, 1), 0);
		drag(list, rowY(list, 2), rowY(list, 2), -200); // opens row c's menu
		drag(list, rowY(list, 0), rowY(list, 0), 0); // only closes it
		drag(list, rowY(list, 2), rowY(list, 2), -200);
		drag(list, rowY(list, 2), rowY(list, 2), 0, width - 50); // taps 删除
		assertEquals("[click 2, menu 2/0]", events.toString());
	}

	@Test
	public void scaleWheelReportsHalfHoursAndFlingsStoppedAtTheEnd() {
		ScaleWheelView wheel = new ScaleWheelView(activity, null);
		wheel.setValueChangeListener(new ScaleWheelView.OnValueChangeListener() {
			@Override
			public void onValueChange(String value) {
				events.add(value);
			}
		});
		// half-hour ticks: three hours are 03:00
		wheel.initViewParam(3, 24, ScaleWheelView.MOD_TYPE_HALF);
		assertEquals("[03:00]", events.toString());
		// a fast drag towards the most (100 ten-minute ticks) flings past it: the end is reported
		wheel.initViewParam(90, 100, ScaleWheelView.MOD_TYPE_ONE);
		activity.setContentView(wheel);
		idle(0);
		long t = SystemClock.uptimeMillis();
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 10, 0));
		for (int i = 1; i <= 4; i++) {
			wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 300 - i * 10, 10, 0));
		}
		wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 260, 10, 0));
		for (int i = 0; i < 100; i++) {
			idle(16);
			wheel.computeScroll();
		}
		assertEquals(100f, wheel.getValue(), 0f);
		assertEquals("16:40", events.get(events.size() - 1));
	}

	/** Middle of the index-th row (0 = first item) of the list. */
	private static int rowY(ListView list, int index) {
		View row = list.getChildAt(list.getHeaderViewsCount() + index - list.getFirstVisiblePosition());
		return (row.getTop() + row.getBottom()) / 2;
	}

	private void drag(ListView list, int fromY, int toY, int dx) {
		drag(list, fromY, toY, dx, list.getWidth() / 2);
	}

	/** Down at (x, fromY), moves in steps to (x + dx, toY), up there; then lets posted clicks run. */
	private void drag(ListView list, int fromY, int toY, int dx, int x) {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
		for (int i = 1; i <= 10; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 10,
					fromY + (toY - fromY) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, toY, 0));
		idle(500);
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
