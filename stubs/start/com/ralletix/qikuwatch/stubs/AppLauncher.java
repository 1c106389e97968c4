package com.ralletix.qikuwatch.stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.ralletix.qikuwatch.stubs.server.AppServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the app server replacement on 127.0.0.1, then launches the app
 * in Robolectric as Android does (the manifest's application class, then the activity answering
 * MAIN/LAUNCHER) and follows the screens it opens, saving each as a PNG under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

	public static void main(String[] args) throws Exception {
		AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		server.start();
		System.setProperty("qikuwatch.server", "http://127.0.0.1:" + server.getPort() + "/");
		System.out.println("app server replacement on port " + server.getPort());
		Result result = JUnitCore.runClasses(AppLauncher.class);
		server.stop();
		if (!result.wasSuccessful()) {
			System.out.println(result.getFailures());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
		intent.setClassName(app, found.get(0).activityInfo.name);
		Activity activity = startActivity(intent);
		for (int screen = 1; activity != null && screen <= 5; screen++) {
			pump(3000);
			screenshot(activity, String.format("%02d-%s", screen, activity.getClass().getSimpleName()));
			Intent next = shadowOf(activity).getNextStartedActivity();
			activity = next == null ? null : startActivity(next);
		}
	}

	@SuppressWarnings("unchecked")
	public static Activity startActivity(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Runs the main looper for about ms of real time, so replies from worker threads arrive. */
	public static void pump(long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	/** Draws the activity's window into target/screens/NAME.png. */
	public static File screenshot(Activity activity, String name) throws Exception {
		return screenshot(activity.getWindow().getDecorView(), name);
	}

	/** Draws a window's root view (of a dialog or popup too) into target/screens/NAME.png. */
	public static File screenshot(View root, String name) throws Exception {
		if (root.getWidth() == 0) {
			root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, 480, 800);
		}
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new android.graphics.Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}
}
