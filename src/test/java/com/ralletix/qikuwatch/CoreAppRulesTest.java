/*
 * Each test builds what it checks through the app itself. Alarms are written with Alarms.addAlarm
 * and read back with a fresh Query. Screens are started through AppLauncher, so AppManager tracks
 * them. The image loader is paused so that a load is still pending when another screen is
 * destroyed. The count of three screens relies on the base class having reset AppManager before
 * the test.
 */
package com.ralletix.qikuwatch;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.toolbox.TypeFaceUtil;
import com.ralletix.qikuwatch.toolbox.UniversalImageLoadTool;
import com.ralletix.qikuwatch.ui.LoginActivity;
import com.ralletix.qikuwatch.ui.AlarmNameUpdateActivity;
import com.ralletix.qikuwatch.ui.RegisterActivity;
import com.ralletix.qikuwatch.widget.alarmclock.Alarm;
import com.ralletix.qikuwatch.widget.alarmclock.Alarms;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the app core that screens rest on: the table helpers (a single-row query reads the
 * first row, update reports whether a row changed, which decides update-or-insert), closing
 * every screen but the named one (log out, session conflict), an older screen closing leaves the
 * others' image loads running, and a text span takes the colour it is given.
 */
public class CoreAppRulesTest extends AppTestBase {

	@Test
	public void queryReadsTheFirstRowAndUpdateTellsWhetherARowChanged() throws Exception {
		// The two createtime values differ, so ordering by "createtime desc" puts the second alarm
		// first. The id check shows that addAlarm stored both rows and set their ids in order.
		Alarm first = alarm(7, "2026-01-01 07:00:00");
		Alarm second = alarm(8, "2026-01-02 08:00:00");
		assertTrue(first.getAlarmid() > 0 && second.getAlarmid() > first.getAlarmid());
		Query query = new Query();
		// With no selection and the newest row first, getting hour 8 back shows that the
		// single-row query returns the first row of the result.
		Alarm newest = query.query(Alarm.class, "tb_alarmclock", null, null, null, null, null, "createtime desc", null, false);
		assertEquals(8, newest.getHour());
		assertEquals(second.getAlarmid(), newest.getAlarmid());
		// A selection that matches nothing gives null, not an empty Alarm.
		assertNull(query.query(Alarm.class, "tb_alarmclock", "alarmid = ?", new String[] { "999" }));
		ContentValues values = new ContentValues();
		values.put("label", "x");
		// An update that touches no row reports false; that result is what decides between update
		// and insert.
		assertFalse(query.update("tb_alarmclock", values, "alarmid = ?", new String[] { "999" }));
		assertTrue(query.update("tb_alarmclock", values, "alarmid = ?", new String[] { "" + first.getAlarmid() }));
		// Reading the label column back through getAlarmtitle shows that the update changed the
		// stored row.
		assertEquals("x", ((Alarm) query.query(Alarm.class, "tb_alarmclock", "alarmid = ?",
				new String[] { "" + first.getAlarmid() })).getAlarmtitle());
	}

	private static Alarm alarm(int hour, String createtime) {
		Alarm alarm = new Alarm();
		alarm.setHour(hour);
		alarm.setAlarmtitle("闹钟");
		alarm.setCreatetime(createtime);
		// The same object is returned, carrying the id that addAlarm gave it.
		Alarms.addAlarm(RuntimeEnvironment.getApplication(), alarm);
		return alarm;
	}

	@Test
	public void finishAllButTheNamedScreen() throws Exception {
		Activity register = AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		Activity login = AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		Activity name = AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), AlarmNameUpdateActivity.class));
		assertEquals(3, AppManager.getAppManager().getCurrentStackSize());
		// The screen to keep is named by its simple class name, without the package.
		AppManager.getAppManager().finishAllActivity("LoginActivity");
		// isFinishing being true shows finish() was called on both other screens.
		assertTrue(register.isFinishing() && name.isFinishing());
		assertFalse(login.isFinishing());
		// The kept screen is still in the manager's stack, not only left unfinished.
		assertTrue(AppManager.getAppManager().isExists(LoginActivity.class));
	}

	@Test
	public void anOlderScreenClosingLeavesImagesLoadingAndSpansTakeTheColor() throws Exception {
		// The older screen is driven by its own controller, so its destroy can be run while a
		// newer screen stays in front.
		ActivityController<RegisterActivity> older = Robolectric.buildActivity(RegisterActivity.class).setup();
		Activity front = AppLauncher.startActivity(new Intent(RuntimeEnvironment.getApplication(), AlarmNameUpdateActivity.class));
		ImageView view = new ImageView(front);
		UniversalImageLoadTool.pause(); // the load waits, so it is still pending below
		UniversalImageLoadTool.displayImage(server.getBaseUrl() + "files/none.jpg", view);
		assertNotNull(UniversalImageLoadTool.getImageLoader().getLoadingUriForView(view));
		// This runs the older screen's pause, stop and destroy callbacks while the front screen's
		// load is still pending.
		older.pause().stop().destroy();
		assertNotNull(UniversalImageLoadTool.getImageLoader().getLoadingUriForView(view));
		// Undoes the pause above, so the loader is not left holding loads.
		UniversalImageLoadTool.resume();

		TextView text = new TextView(front);
		text.setText("abc");
		// The span covers [0, 1), only "a", and the read-back takes the first colour span over
		// that range.
		TypeFaceUtil.setSpanColor(text, Color.BLUE, 0, 1);
		assertEquals(Color.BLUE, ((Spanned) text.getText()).getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
	}
}
