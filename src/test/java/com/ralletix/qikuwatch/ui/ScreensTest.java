/*
 * Registers two users, signs in as the second and binds the Bluetooth service, then opens each
 * manifest activity with the extras from extras, both LocalServiceAcitivity indexes, and a set of
 * dialogs and popups called reflectively on their host screens. Every launch goes through open,
 * which records problems in the shared failed list instead of throwing. The single final assertion
 * therefore reports all broken screens in one run. findMethod resolves the show methods, searching
 * up the class chain.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.ralletix.qikuwatch.AppTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.model.Chat;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.toolbox.TimeTool;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Opens every activity of the manifest (signed in, with the extras its callers give; second tabs
 * too) and the app's dialogs and popups through the methods that show them: each must open with
 * a non-empty content view. A PNG of each goes to target/screens/ to look at its resources.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest extends AppTestBase {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Collects "name: reason" entries across all opens; screens opened after a failure still run.
	 */
	private final List<String> failed = new ArrayList<String>();

	@Test
	public void everyScreenDialogAndPopupOpens() throws Exception {
		// The friend's uid is kept because extras builds the friend model for FirendInfoActivity
		// and LetterChatActivity from it.
		int friendUid = register("13700000002", "123456", "李雷");
		register("13700000001", "123456", "韩梅梅");
		signIn("13700000001", "123456");
		FriendContacts.install();
		// Screens that bind BluetoothLeService receive the binder of a service set up here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.setupService(BluetoothLeService.class).onBind(null));
		for (ActivityInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_ACTIVITIES).activities) {
			// The simple name, e.g. ".ui.HomeActivity" giving "HomeActivity", picks the extras and
			// names the PNG.
			String name = info.name.substring(info.name.lastIndexOf('.') + 1);
			open(extras(name, friendUid).setClassName(app, info.name), name, null);
		}
		// LocalServiceAcitivity takes an "index" extra, so indexes 1 and 2 are opened as well as
		// the manifest pass.
		for (int index = 1; index <= 2; index++) {
			open(new Intent(app, LocalServiceAcitivity.class).putExtra("index", index), "LocalServiceAcitivity-" + index, null);
		}
		// Dialogs and popups, shown by the app's own methods: host, method, String arguments.
		Object[][] shows = { { MyInfoActivity.class, "showLoginOutDialog" },
				{ MyInfoActivity.class, "showDatePickerPopupWindow" },
				{ MyInfoActivity.class, "showImageSelectPopupWindow" },
				{ MyInfoActivity.class, "showSexSelectPopupWindow" },
				{ MyActivity.class, "showNewVersionDialog", "2.0", "http://127.0.0.1/a.apk" },
				{ FriendActivity.class, "onAddClick" },
				{ LoginActivity.class, "showLoadingDialog", "加载中..." } };
		for (Object[] show : shows) {
			// Each row holds the host class, then the method name, then any String arguments; the
			// whole row travels as show.
			open(new Intent(app, (Class<?>) show[0]), ((Class<?>) show[0]).getSimpleName() + "-" + show[1], show);
		}
		// Comparing against "[]" makes the assertion message print every collected failure.
		assertEquals("[]", failed.toString());
	}

	/** Opens the screen, and the dialog or popup that show names; saves a PNG of what is shown. */
	private void open(Intent intent, String name, Object[] show) {
		try {
			Activity activity = AppLauncher.startActivity(intent);
			AppLauncher.pump(100);
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			// the debug TestRunnerActivity sets no content view
			if (content.getChildCount() == 0 && !name.equals("TestRunnerActivity")) {
				failed.add(name + ": empty");
			}
			if (show == null) {
				AppLauncher.screenshot(activity, "screen-" + name);
				// Screens that have this second-tab button get a second PNG after clicking it;
				// others find null and save one.
				View tab2 = activity.findViewById(R.id.rb_movement_b);
				if (tab2 != null) {
					tab2.performClick();
					AppLauncher.pump(100);
					AppLauncher.screenshot(activity, "screen-" + name + "-2");
				}
				return;
			}
			// The String parameter count is the row length minus its two leading entries, e.g. the
			// showNewVersionDialog row has four entries, so the lookup is (String, String).
			Class<?>[] types = new Class<?>[show.length - 2];
			Arrays.fill(types, String.class);
			Method method = findMethod((Class<?>) show[0], (String) show[1], types);
			method.setAccessible(true);
			// Clearing earlier dialogs means getLatestDialog sees only one shown by this call;
			// when it is null, the latest popup window is captured instead.
			ShadowDialog.reset();
			method.invoke(activity, Arrays.copyOfRange(show, 2, show.length));
			AppLauncher.pump(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			AppLauncher.screenshot(dialog != null ? dialog.getWindow().getDecorView()
					: shadowOf(app).getLatestPopupWindow().getContentView().getRootView(), "dialog-" + name);
		} catch (Throwable e) {
			// Throwable also covers assertion errors and reflection failures, so they become
			// entries rather than ending the test.
			e.printStackTrace();
			failed.add(name + ": " + e);
		}
	}

	private static Method findMethod(Class<?> cls, String name, Class<?>[] types) throws NoSuchMethodException {
		// getDeclaredMethod sees only one class, so the loop climbs superclasses until
		// getSuperclass returns null.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				// declared in a superclass
			}
		}
		// Reached only when no class in the chain declares the method with these parameter types.
		throw new NoSuchMethodException(name);
	}

	/** The extras each screen's callers give it. */
	private static Intent extras(String name, int friendUid) {
		Intent intent = new Intent();
		FirendModel friend = new FirendModel();
		friend.setId("" + friendUid);
		friend.setName("李雷");
		friend.setMobile("13700000002");
		if (name.equals("AlarmRepeatSelectActivity")) {
			intent.putExtra("days", new boolean[] { true, false, true, false, true, false, false });
		} else if (name.equals("AlarmNameUpdateActivity")) {
			intent.putExtra("name", "闹钟1");
		} else if (name.equals("FirendInfoActivity")) {
			intent.putExtra("model", friend);
		} else if (name.equals("LetterChatActivity")) {
			Chat chat = new Chat(friend);
			// The chat's uid is the signed-in user's, so this depends on signIn having run first.
			chat.setUid(SmartWatchApplication.UserSession.Uid);
			intent.putExtra("chat", chat);
		} else if (name.equals("MovementSelectExerciseActivity")) {
			intent.putExtra("date", TimeTool.getYearMonthDay());
		} else if (name.equals("MyWebViewActivity")) {
			intent.putExtra("title", "服务条款").putExtra("name", "web/agreement.html");
		} else if (name.startsWith("Register")) {
			intent.putExtra("countrycode", "+86").putExtra("mobileno", "13700000003").putExtra("vertype", 1);
		}
		// Screens not named above get an Intent without extras.
		return intent;
	}
}
