/*
 * Checks the cold start of the app. The launcher intent for the app's own package must resolve
 * first to SplashActivity. After the pump, the splash must have started LoginActivity, and that
 * screen must build its username, password and next views.
 */
package com.ralletix.qikuwatch.ui;

import com.ralletix.qikuwatch.AppTestBase;
import com.ralletix.qikuwatch.SmartWatchApplication;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.ralletix.qikuwatch.stubs.AppLauncher;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AppLaunchTest extends AppTestBase {

	@Test
	public void launcherIntentLeadsToLoginWithoutSavedUser() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof SmartWatchApplication);
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
		// If nothing resolves, get(0) throws and the test fails before any screen starts.
		assertEquals(SplashActivity.class.getName(), found.get(0).activityInfo.name);
		// Makes the intent explicit, so AppLauncher starts exactly the resolved class.
		intent.setClassName(RuntimeEnvironment.getApplication(), found.get(0).activityInfo.name);

		Activity splash = AppLauncher.startActivity(intent);
		AppLauncher.pump(2600);
		// This is null if the splash started nothing during the pump, so the next line fails.
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = (LoginActivity) AppLauncher.startActivity(next);
		assertNotNull(login.username_text);
		assertNotNull(login.password_text);
		assertNotNull(login.button_next);
	}
}
