/*
 * End-to-end Robolectric tests that drive the account and app screens through their real views,
 * then check both what the UI did and what the app server stored. Each test first seeds an account
 * with register and signIn from AppTestBase, then walks one screen flow. The static helpers here
 * are reused by AccountRulesTest. start launches a screen, click clicks and drains the main
 * looper, and next and nextOf read the started-activity queue. press and pickPopupItem find
 * buttons or rows through the collect tree walk, and waitFor pumps the looper until a condition
 * holds or its time runs out.
 */
package com.ralletix.qikuwatch.ui;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.ralletix.qikuwatch.AppTestBase;
import com.ralletix.qikuwatch.R;
import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.SmartWatchApplication.UserSession;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeServiceManager;
import com.ralletix.qikuwatch.bluetooth.Util;
import com.ralletix.qikuwatch.model.FeedbackModel;
import com.ralletix.qikuwatch.model.UserInfo;
import com.ralletix.qikuwatch.provider.Query;
import com.ralletix.qikuwatch.pub.CommonTitleBar;
import com.ralletix.qikuwatch.pub.NewVersionService;
import com.ralletix.qikuwatch.pub.RequestWrapper;
import com.ralletix.qikuwatch.stubs.AppLauncher;
import com.ralletix.qikuwatch.stubs.watch.W5Watch;
import com.ralletix.qikuwatch.widget.dialog.AnimationDialog;
import com.ralletix.qikuwatch.widget.sorter.CountryActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account and app jobs (J1-J11 of JOBS.md), each run from its own screen against the app
 * server replacement.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountJobsTest extends AppTestBase {

	/**
	 * The Robolectric application, used as the context for intents and as the target of the shadow
	 * lookups that track started activities, services and popups.
	 */
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Launches through AppLauncher and returns the Activity it gives back, which callers cast to
	 * the screen class they expect so they can reach its view fields directly.
	 */
	static Activity start(Intent intent) throws Exception {
		return AppLauncher.startActivity(intent);
	}

	static Activity start(Class<? extends Activity> cls) throws Exception {
		return start(new Intent(app(), cls));
	}

	/** Clicks like a finger: ButterKnife's click guard is reset by a runnable the click posts. */
	static void click(View v) {
		v.performClick();
		// Without draining the main looper, the posted reset never runs, and a later click on the
		// same view would be swallowed by the guard.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The screen the activity opened for a result (also taken off the started list). */
	static IntentForResult nextForResult(Activity a) {
		// Pops the same start from the application's list first, so a later next() or nextOf does
		// not return this screen a second time.
		next();
		return shadowOf(a).getNextStartedActivityForResult();
	}

	/** The next activity the app started (from any context), or null. */
	static Intent next() {
		return shadowOf(app()).getNextStartedActivity();
	}

	/** Pumps the main looper until the condition holds; fails after ms. */
	static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
		// The deadline is checked only after the condition has failed, so a condition that already
		// holds returns at once. Each failed round pumps 50 ms through AppLauncher so posted work
		// and network replies can arrive.
		long end = System.currentTimeMillis() + ms;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			AppLauncher.pump(50);
		}
	}

	/** Waits for the next started activity and checks its class. */
	static Intent nextOf(Class<?> cls) throws Exception {
		final Intent[] found = new Intent[1];
		// Each poll pops one started intent, and the first one found is the one checked. An
		// unrelated start still left on the list therefore fails the class assertion rather than
		// being skipped.
		waitFor(() -> (found[0] = next()) != null, 8000);
		assertEquals(cls.getName(), found[0].getComponent().getClassName());
		return found[0];
	}

	/** Clicks button index (0 left, 1 middle) of the newest open app dialog. */
	static void press(int index) throws Exception {
		final AnimationDialog[] open = new AnimationDialog[1];
		waitFor(() -> {
			// Scans every shown dialog and keeps the last AnimationDialog in the list that is
			// still showing. Dismissed dialogs stay in the list, which is why isShowing is
			// checked.
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AnimationDialog && d.isShowing()) {
					open[0] = (AnimationDialog) d;
				}
			}
			return open[0] != null;
		}, 8000);
		List<View> buttons = new ArrayList<View>();
		// Buttons are gathered in depth-first layout order, so index follows their order in the
		// dialog's view tree. A null text means any Button matches.
		collect(open[0].getWindow().getDecorView(), Button.class, null, buttons);
		click(buttons.get(index));
	}

	/** Clicks the item with this text in the newest popup window. */
	static void pickPopupItem(String text) {
		List<View> items = new ArrayList<View>();
		// Matches a TextView by its exact text and clicks the first match. If no row has that
		// text, get(0) throws.
		collect(shadowOf(app()).getLatestPopupWindow().getContentView(), TextView.class, text, items);
		click(items.get(0));
	}

	/**
	 * Pre-order depth-first walk: a parent is tested before its children, so parents come first in
	 * out. When text is non-null the view is cast to TextView, so type must be TextView or a
	 * subclass of it. When text is null, any instance of type is kept.
	 */
	static void collect(View v, Class<?> type, String text, List<View> out) {
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), type, text, out);
			}
		}
	}

	static JSONObject profile(String mobile, String password) throws Exception {
		// Logs in straight against the server with 86 prefixed to the number and returns the raw
		// reply, so tests can read stored fields under data. It also opens a fresh server session
		// for the account.
		return call("user/login", "username", "86" + mobile, "password", password, "clientId", "2");
	}

	/** The URLs of the requests the app's shared queue finishes from now on. */
	static List<String> requestUrls() {
		// A copy-on-write list, because the finished-listener may run on another thread while the
		// test reads the list. Requests that finished before this call are not recorded, so
		// callers install it just before the action they check.
		List<String> urls = new java.util.concurrent.CopyOnWriteArrayList<String>();
		RequestWrapper.getRequestQueue().<Object>addRequestFinishedListener(r -> urls.add(r.getUrl()));
		return urls;
	}

	/** A new process: the saved user stays, memory is gone; the application restores the session. */
	static void restartProcess() throws Exception {
		// Clears the in-memory session fields and the cached static login user, then reruns
		// Application.onCreate. That call has to rebuild UserSession from storage, which J1
		// asserts right after.
		UserSession.clearSession();
		setStatic(SmartWatchApplication.class, "mLoginUserInfo", null);
		app().onCreate();
	}

	// ------------------------------------------------------------------ J1

	@Test
	public void startLogsSavedUserInAgainOrAsksForProfile() throws Exception {
		// Part one: a saved user with a nickname is logged in again by the splash. user/login must
		// appear in the request URLs but the plain password must not, and the fresh token must
		// replace the restored one both in UserSession and in the saved login info.
		int uid = register("13719000101", "secret1", "Ann");
		signIn("13719000101", "secret1");
		String token = UserSession.User_Token;
		restartProcess();
		assertEquals(uid + "", UserSession.Uid);
		assertEquals(token, UserSession.User_Token);

		List<String> urls = requestUrls();
		start(SplashActivity.class);
		nextOf(HomeActivity.class);
		assertTrue(urls.toString().contains("/user/login") && !urls.toString().contains("secret1"));
		assertNotEquals(token, UserSession.User_Token);
		assertEquals(UserSession.User_Token, SmartWatchApplication.getLoginInfo().getToken());

		// Part two: an account registered with a null nickname is sent from the splash to
		// MyInfoActivity with forLogin set, so the profile can be completed.
		register("13719000102", "secret2", null);
		signIn("13719000102", "secret2");
		restartProcess();
		start(SplashActivity.class);
		Intent info = nextOf(MyInfoActivity.class);
		assertTrue(info.getBooleanExtra("forLogin", false));

		// the saved password no longer holds: the login screen, with the number filled in
		UserInfo saved = signIn("13719000101", "secret1");
		// The saved password is changed behind the app's back, so the splash's automatic login is
		// rejected and LoginActivity opens with the full number prefilled.
		saved.setPassword("changed1");
		SmartWatchApplication.setLoginInfo(saved);
		restartProcess();
		start(SplashActivity.class);
		assertEquals("+8613719000101", nextOf(LoginActivity.class).getStringExtra("mobile"));

		// back during the splash delay: no screen opens after it
		SplashActivity splash = (SplashActivity) start(SplashActivity.class);
		splash.onBackPressed();
		// Waits in real time, without pumping, until message 1000 is queued on the splash handler.
		// It then drains the looper and checks that no activity was started after back was
		// pressed. The assertTrue fails the test once eight seconds pass.
		for (long end = System.currentTimeMillis() + 8000; !splash.mHandler.hasMessages(1000);) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(next());
	}

	// ------------------------------------------------------------------ J2

	@Test
	public void logInWithCountryCodeShowsErrorsThenOpensHome() throws Exception {
		// A wrong password is tried twice. With the +852 prefix (row 1) the app must report an
		// unknown user. With row 0, the +86 prefix the account was registered under, it must
		// report a wrong password. Only then does the right password open Home.
		int uid = register("13719000201", "secret1", "Bob");
		List<String> urls = requestUrls();
		LoginActivity login = (LoginActivity) start(LoginActivity.class);
		login.username_text.setText("13719000201");
		login.password_text.setText("wrong99");
		assertTrue(login.button_next.isEnabled());

		chooseCountry(login, 1);
		assertEquals("+852", login.country_mobile_prefix_text.getText().toString());
		click(login.button_next);
		waitFor(() -> login.getString(R.string.login_user_notexist).equals(login.error_textview.getText().toString()), 8000);

		chooseCountry(login, 0);
		click(login.button_next);
		waitFor(() -> login.getString(R.string.login_user_psw_error).equals(login.error_textview.getText().toString()), 8000);

		login.password_text.setText("secret1");
		click(login.button_next);
		nextOf(HomeActivity.class);
		assertEquals(uid + "", UserSession.Uid);
		assertEquals("+8613719000201", SmartWatchApplication.getLoginInfo().getMobile_No());
		// The regex fails the test if either password appears anywhere in the recorded request
		// URLs.
		assertTrue(urls.toString().contains("/user/login") && !urls.toString().matches(".*(wrong99|secret1).*"));
	}

	/**
	 * Completes the startActivityForResult round trip by hand. It clicks the chooser and starts
	 * the picker from the captured intent. It then clicks the list row at the given position (the
	 * ListView is taken as the first child of the content view) and passes the picker's result
	 * code and intent back to the calling screen.
	 */
	static void chooseCountry(Activity screen, int row) throws Exception {
		click(screen.findViewById(R.id.linear_login_choose));
		IntentForResult pick = nextForResult(screen);
		CountryActivity country = (CountryActivity) start(pick.intent);
		ListView list = (ListView) ((ViewGroup) country.findViewById(android.R.id.content)).getChildAt(0);
		list.performItemClick(null, row, row);
		shadowOf(screen).receiveResult(pick.intent, shadowOf(country).getResultCode(), shadowOf(country).getResultIntent());
	}

	// ------------------------------------------------------------------ J3 (+ J5 first-login mode)

	@Test
	public void registerThenCompleteProfileInFirstLoginMode() throws Exception {
		// Registration opened from the login screen. The next button stays disabled after a number
		// is typed and only turns enabled once sns_check is clicked.
		RegisterActivity reg = (RegisterActivity) start(new Intent(app(), RegisterActivity.class)
				.putExtra("regtype", 1).putExtra("fromlogin", true));
		reg.mobile_num_tv.setText("13719000301");
		assertFalse(reg.button_next.isEnabled());
		click(reg.sns_check);
		assertTrue(reg.button_next.isEnabled());
		click(reg.button_next);

		RegisterNewAccountActivity confirm = (RegisterNewAccountActivity) start(nextOf(RegisterNewAccountActivity.class));
		click(confirm.button_next);
		// Button 1 of the dialog raised by the confirm screen leads to the password screen, which
		// must be told vertype 1.
		press(1);
		Intent setIntent = nextOf(RegisterSetPasswordActivity.class);
		assertEquals(1, setIntent.getIntExtra("vertype", 0));
		RegisterSetPasswordActivity set = (RegisterSetPasswordActivity) start(setIntent);
		// Recording starts here, so the register request is caught but the earlier number-check
		// requests are not.
		List<String> urls = requestUrls();
		// Opening the password screen triggers the SMS. The test waits until the server holds a
		// code for the number and types that code in.
		waitFor(() -> server.lastSmsCode("13719000301") != null, 8000);
		set.smscode_text.setText(server.lastSmsCode("13719000301"));
		set.password_text.setText("secret3");
		set.password_againtext.setText("secret3");
		click(set.button_next);

		Intent infoIntent = nextOf(MyInfoActivity.class);
		assertTrue(urls.toString().contains("/user/register") && !urls.toString().contains("secret3"));
		MyInfoActivity info = (MyInfoActivity) start(infoIntent);
		// In first-login mode the exit button is gone and back is consumed, because onKeyDown
		// returns true. The profile can only be left by submitting it.
		assertEquals(View.GONE, info.findViewById(R.id.btn_my_info_exist).getVisibility());
		assertTrue(info.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		info.mName.setText("Cat");
		info.mHeight.setText("165");
		info.mWeight.setText("52");
		// Clicking the title bar's right child submits the profile and moves on to Home, with the
		// nickname updated in the saved login info.
		click(CommonTitleBar.getTitleLayoutRight(info).getChildAt(0));
		nextOf(HomeActivity.class);
		assertEquals("Cat", SmartWatchApplication.getLoginInfo().getNick());
		// A fresh login reads back what the server stored: nickname Cat and height 165.
		JSONObject data = profile("13719000301", "secret3").getJSONObject("data");
		assertEquals("Cat", data.getString("nickName"));
		assertEquals(165, data.getInt("height"));
	}

	// ------------------------------------------------------------------ J4

	@Test
	public void forgotPasswordSetsNewOneAndLogsIn() throws Exception {
		// regtype 2 is the reset path. No sns_check click is needed before next, the confirm
		// dialog follows directly, and the password screen is told vertype 2.
		register("13719000401", "oldpass1", "Dan");
		RegisterActivity reg = (RegisterActivity) start(new Intent(app(), RegisterActivity.class).putExtra("regtype", 2));
		reg.mobile_num_tv.setText("13719000401");
		click(reg.button_next);
		press(1);
		Intent setIntent = nextOf(RegisterSetPasswordActivity.class);
		assertEquals(2, setIntent.getIntExtra("vertype", 0));
		RegisterSetPasswordActivity set = (RegisterSetPasswordActivity) start(setIntent);
		List<String> urls = requestUrls();
		waitFor(() -> server.lastSmsCode("13719000401") != null, 8000);
		set.smscode_text.setText(server.lastSmsCode("13719000401"));
		set.password_text.setText("newpass1");
		set.password_againtext.setText("newpass1");
		click(set.button_next);
		nextOf(HomeActivity.class);
		// reset_pwd must be requested without the new password appearing in any URL. The nickname
		// from the original registration carries over.
		assertTrue(urls.toString().contains("/user/reset_pwd") && !urls.toString().contains("newpass1"));
		assertEquals("Dan", SmartWatchApplication.getLoginInfo().getNick());
		// The server answers code 200 for the new password and a different code, 3115, for the old
		// one, which shows the reset replaced it.
		assertEquals(200, profile("13719000401", "newpass1").getJSONObject("_status").getInt("_code"));
		assertEquals(3115, profile("13719000401", "oldpass1").getJSONObject("_status").getInt("_code"));
	}

	// ------------------------------------------------------------------ J7 (issue item 5)

	@Test
	public void sessionConflictAndExpiryLeadBackToLogin() throws Exception {
		register("13719000501", "secret5", "Eve");
		signIn("13719000501", "secret5");
		profile("13719000501", "secret5"); // the same account logs in on another phone
		// Sending feedback with the replaced session must not send anything through. Instead the
		// app starts an implicit intent whose action is SessionInvalidDialog.Action.
		MyFeedbackActivity fb = (MyFeedbackActivity) start(MyFeedbackActivity.class);
		fb.mContentEditText.setText("hi");
		click(fb.findViewById(R.id.btn_chat_sendmsg));
		final Intent[] found = new Intent[1];
		waitFor(() -> (found[0] = next()) != null, 8000);
		assertEquals(SessionInvalidDialog.Action, found[0].getAction());
		// Checks that the manifest resolves the implicit action to SessionInvalidDialog. The class
		// is then set explicitly so AppLauncher can start it.
		assertEquals(SessionInvalidDialog.class.getName(), app().getPackageManager()
				.resolveActivity(found[0], 0).activityInfo.name);
		found[0].setClass(app(), SessionInvalidDialog.class);
		SessionInvalidDialog dialog = (SessionInvalidDialog) start(found[0]);
		// Back is consumed, so the dialog can only be left through its confirm button.
		assertTrue(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		click(dialog.mConfirmBtn);
		Intent login = nextOf(LoginActivity.class);
		// The login screen gets the number and the password back so the user can log in again.
		// Session and saved user are already cleared by then.
		assertEquals("+8613719000501", login.getStringExtra("mobile"));
		assertEquals("secret5", login.getStringExtra("pwd"));
		assertNull(UserSession.Uid);
		assertNull(SmartWatchApplication.getLoginInfo());

		// expiry: the token is dropped on the server
		signIn("13719000501", "secret5");
		// Expiry: logging out through the raw API drops the token without the app knowing. The
		// next send then opens LoginActivity directly, with no dialog, and the feedback screen
		// finishes itself.
		call("user/logout", "access_token", UserSession.User_Token);
		fb = (MyFeedbackActivity) start(MyFeedbackActivity.class);
		fb.mContentEditText.setText("hi again");
		click(fb.findViewById(R.id.btn_chat_sendmsg));
		login = nextOf(LoginActivity.class);
		assertEquals("secret5", login.getStringExtra("pwd"));
		final MyFeedbackActivity last = fb;
		waitFor(() -> last.isFinishing(), 3000);
		assertNull(UserSession.Uid);
	}

	// ------------------------------------------------------------------ J5 edit + photo

	@Test
	public void editProfileWithPhotoSavesAndSyncs() throws Exception {
		// External storage has to read as mounted, and a provider has to answer under the
		// MediaStore authority, for the photo paths this screen uses.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		int uid = register("13719000601", "secret6", "Fay");
		signIn("13719000601", "secret6");
		final MyInfoActivity info = (MyInfoActivity) start(MyInfoActivity.class);
		assertEquals("Fay", info.mName.getText().toString());
		// The fields are read-only until the title bar's right child switches the screen into edit
		// mode. The same child saves later.
		assertFalse(info.mName.isEnabled());
		click(CommonTitleBar.getTitleLayoutRight(info).getChildAt(0));
		assertTrue(info.mName.isEnabled());

		info.mName.setText("Fay Lee");
		click(info.findViewById(R.id.relative_myinfo_sex));
		pickPopupItem(info.getString(R.string.my_info_woman));
		click(info.findViewById(R.id.relative_myinfo_birthday));
		List<View> pickers = new ArrayList<View>();
		// DatePicker months start at zero, so updateDate(1991, 4, 6) means 6 May 1991. The server
		// stores it as 1991-05-06, as asserted below.
		collect(shadowOf(app()).getLatestPopupWindow().getContentView(), DatePicker.class, null, pickers);
		((DatePicker) pickers.get(0)).updateDate(1991, 4, 6);
		// The date popup's confirm row is found by its literal label text.
		pickPopupItem("确定");
		info.mHeight.setText("180");
		info.mWeight.setText("75");

		// a photo from the gallery goes to the crop; so does one from the camera, used here
		click(info.mLogoImage);
		pickPopupItem(info.getString(R.string.popup_alum));
		IntentForResult gallery = nextForResult(info);
		assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
		// A gallery pick returns a content Uri, and the screen hands that same Uri to the next
		// activity it starts for a result, as the following assertion checks.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(info).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(picked, nextForResult(info).intent.getData());
		click(info.mLogoImage);
		pickPopupItem(info.getString(R.string.popup_takephoto));
		IntentForResult camera = nextForResult(info);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The camera and crop activities do not run. The test writes a small PNG at each
		// EXTRA_OUTPUT path itself, then delivers RESULT_OK with no data intent.
		writePng(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(info).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult crop = nextForResult(info);
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		writePng(((Uri) crop.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		shadowOf(info).receiveResult(crop.intent, Activity.RESULT_OK, null);
		// The cropped image shows in the avatar, and the most recent dialog must close before the
		// save click below.
		assertTrue(info.mLogoImage.getDrawable() instanceof BitmapDrawable);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 8000);

		// Logs are cleared so the BLEWriter check sees only what the save produced.
		ShadowLog.clear();
		click(CommonTitleBar.getTitleLayoutRight(info).getChildAt(0));
		waitFor(() -> "Fay Lee".equals(SmartWatchApplication.getLoginInfo().getNick()), 8000);
		assertFalse(ShadowLog.getLogsForTag("BLEWriter").isEmpty()); // 0x02 to the watch was tried
		JSONObject data = profile("13719000601", "secret6").getJSONObject("data");
		assertEquals("Fay Lee", data.getString("nickName"));
		assertEquals(2, data.getInt("gender"));
		assertEquals("1991-05-06", data.getString("birthday"));
		assertEquals(180, data.getInt("height"));
		assertEquals(75, data.getInt("weight"));
		// The server's stored head-image path ends with _s.jpg, so the avatar reached the server
		// along with the other fields.
		assertTrue(data.getString("headimg").endsWith("_s.jpg"));
		assertEquals(uid + "", SmartWatchApplication.getLoginInfo().getUid());
	}

	/** The phone's media provider as far as the camera intent needs it: a scanned file keeps its Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The other provider operations do nothing: queries and type lookups return null,
			// inserts return null and deletes and updates report zero rows.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static void writePng(String path) throws Exception {
		// An 8x8 ARGB bitmap saved as PNG is enough for the screen to decode and show a drawable.
		Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(path);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	// ------------------------------------------------------------------ J6

	@Test
	public void logOutEndsSessionEverywhere() throws Exception {
		register("13719000701", "secret7", "Gil");
		signIn("13719000701", "secret7");
		String token = UserSession.User_Token;
		MyInfoActivity info = (MyInfoActivity) start(MyInfoActivity.class);
		// Logout goes through the exit button and the confirm dialog's middle button. After it,
		// LoginActivity gets the full number, session and saved user are cleared, and MyInfo is
		// finishing.
		click(info.findViewById(R.id.btn_my_info_exist));
		press(1);
		Intent login = nextOf(LoginActivity.class);
		assertEquals("+8613719000701", login.getStringExtra("mobile"));
		assertNull(UserSession.Uid);
		assertNull(SmartWatchApplication.getLoginInfo());
		assertTrue(info.isFinishing());
		// The server is polled because the logout request may finish after the screen change. With
		// the old token, user/update must come back with code 3233.
		waitFor(() -> call("user/update", "access_token", token).getJSONObject("_status").getInt("_code") == 3233, 8000);
	}

	// ------------------------------------------------------------------ J10

	@Test
	public void feedbackIsSentAndHistoryPagesBack() throws Exception {
		int uid = register("13719000801", "secret8", "Hal");
		signIn("13719000801", "secret8");
		Query query = new Query();
		// Twelve rows for this user with times 1000 to 1011, plus one for another user, are
		// inserted straight into the local tb_feedback table. The screen first shows only the
		// newest 10 of this user's rows, oldest first, so item 0 is old 2 and the last item is old
		// 11.
		for (int i = 0; i < 12; i++) {
			insertFeedback(query, uid + "", "old " + i, 1000 + i);
		}
		insertFeedback(query, "999", "someone else", 2000);
		MyFeedbackActivity fb = (MyFeedbackActivity) start(MyFeedbackActivity.class);
		assertEquals(10, fb.adapter.getCount());
		assertEquals("old 2", fb.adapter.getItem(0).content);

		fb.mContentEditText.setText("Screen is dim");
		click(fb.findViewById(R.id.btn_chat_sendmsg));
		// Sending adds an eleventh row, logs the message on the server and clears the input. It is
		// also stored locally: 12 old rows plus 1 new gives 13 for this uid.
		waitFor(() -> fb.adapter.getCount() == 11, 8000);
		assertTrue(server.log().contains("feedback from " + uid + ": Screen is dim"));
		assertEquals("", fb.mContentEditText.getText().toString());
		assertEquals(13, query.queryCount("tb_feedback", "userid = ?", new String[] { uid + "" }));

		// A pull-down loads the two remaining older rows: 10 + 1 + 2 = 13, with old 0 now first.
		// The 700 ms pump gives the refresh time to finish.
		pullDown(fb.mListView);
		AppLauncher.pump(700);
		assertEquals(13, fb.adapter.getCount());
		assertEquals("old 0", fb.adapter.getItem(0).content);
		List<View> shown = new ArrayList<View>(); // the first row under the header shows the oldest
		collect(fb.mListView.getChildAt(1), TextView.class, "old 0", shown);
		assertEquals(1, shown.size());
	}

	static void insertFeedback(Query query, String userid, String content, long time) {
		// Builds one feedback row for the given user, content and time with status 1, then inserts
		// it through Query into tb_feedback.
		FeedbackModel m = new FeedbackModel();
		m.userid = userid;
		m.content = content;
		m.time = time;
		m.status = 1;
		query.insert("tb_feedback", m, new String[] { "id" });
	}

	static void pullDown(View list) {
		// A synthetic drag at x 50 from y 10 to 400 in two moves, 50 ms apart, then released. All
		// events share t as their down time.
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	// ------------------------------------------------------------------ J9

	@Test
	public void versionCheckDownloadsAndOnlyInstallsThisAppSignedAlike() throws Exception {
		register("13719000901", "secret9", "Ivy");
		signIn("13719000901", "secret9");
		MyActivity my = (MyActivity) start(MyActivity.class);
		// With latest version 1, the check only sets the version label to V1.0. With version 2, a
		// dialog appears, and its middle button starts NewVersionService with the url of
		// qikuwatch-2.apk.
		server.setLatestVersion(1);
		click(my.rel_softversion);
		waitFor(() -> my.getString(R.string.my_softversion_tip, "V1.0").equals(my.tv_my_softversion.getText().toString()), 8000);

		server.setLatestVersion(2);
		click(my.rel_softversion);
		press(1);
		Intent download = shadowOf(app()).getNextStartedService();
		assertEquals(NewVersionService.class.getName(), download.getComponent().getClassName());
		assertTrue(download.getStringExtra("url").endsWith("/qikuwatch-2.apk"));
		File cache = new File(Environment.getExternalStorageDirectory(), "QikuWatch/VersionCache");
		File apk = new File(cache, "qikuwatch-2.apk");
		// Starting the service intent writes nothing yet: not even the QikuWatch folder on
		// external storage exists.
		assertFalse(cache.getParentFile().exists());

		// the server's file is not this app: refused
		NotificationManager nm = (NotificationManager) app().getSystemService(Application.NOTIFICATION_SERVICE);
		ShadowNotificationManager notes = shadowOf(nm);
		// The service is created and started by hand so the return value of onStartCommand can be
		// checked. While it runs, notification 1024 is posted, and it is gone once
		// getDownloadingNewVersion turns false.
		NewVersionService service = Robolectric.buildService(NewVersionService.class, download).create().get();
		// killed mid-download, the system starts it again with this intent, never with none
		assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(download, 0, 1));
		assertNotNull(notes.getNotification(1024));
		waitFor(() -> !SmartWatchApplication.getAppContext().getDownloadingNewVersion(), 8000);
		assertNull(notes.getNotification(1024));
		assertTrue(cache.isDirectory());
		// The served archive does not match this app, so the cache folder exists but no apk is
		// left in it, no installer is started and the service does not stop itself.
		assertFalse(apk.exists());
		assertNull(next());
		assertFalse(shadowOf(service).isStoppedBySelf());

		// this app signed alike: handed to the installer
		PackageManager pm = app().getPackageManager();
		// The package manager shadow is given the same signature for the installed app and for the
		// archive at the apk path, so the second run passes the package and signature check.
		Signature[] sigs = { new Signature("0a0b0c") };
		PackageInfo self = pm.getPackageInfo(app().getPackageName(), PackageManager.GET_SIGNATURES);
		self.signatures = sigs;
		shadowOf(pm).installPackage(self);
		PackageInfo archive = new PackageInfo();
		archive.packageName = app().getPackageName();
		archive.signatures = sigs;
		shadowOf(pm).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		service = Robolectric.buildService(NewVersionService.class, download).create().startCommand(0, 2).get();
		waitFor(() -> !SmartWatchApplication.getAppContext().getDownloadingNewVersion(), 8000);
		// The installer hand-off is ACTION_VIEW on the file Uri with the package-archive MIME
		// type, after which the service stops itself.
		Intent install = next();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Uri.fromFile(apk), install.getData());
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	// ------------------------------------------------------------------ J17/J18 (issue item 10)

	@Test
	public void boundWatchPageShowsWatchLinksServicesAndUnbinds() throws Exception {
		String mac = "C0:FF:EE:00:10:01";
		register("13719001001", "secret10", "Jo");
		JSONObject login = profile("13719001001", "secret10");
		// The watch is bound on the server with the token from the raw login reply, before signIn,
		// so the app's session comes back with this address as WatchId.
		call("watch/bindWatch", "access_token", login.getJSONObject("data").getJSONObject("global_sesison")
				.getString("token"), "watchId", mac);
		signIn("13719001001", "secret10");
		assertEquals(mac, UserSession.WatchId);
		SmartWatchApplication.Version.Hardware_Watch_Version = "";
		// the bound watch is in range and linked, as Home leaves it
		W5Watch w5 = new W5Watch(mac);
		// The real BLE service is bound through the shadow and listed as running in
		// ActivityManager, so initBleService can reach it. Link-up is awaited through
		// isEnableWrite.
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BluetoothLeService.class),
				service.onBind(null));
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app(), BluetoothLeService.class);
		shadowOf((ActivityManager) app().getSystemService(Application.ACTIVITY_SERVICE)).setServices(
				Arrays.asList(running));
		final BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
		manager.initBleService();
		shadowOf(Looper.getMainLooper()).idle();
		manager.connectBluetooth(mac);
		waitFor(() -> manager.isEnableWrite(), 8000);

		MyActivity my = (MyActivity) start(MyActivity.class);
		// While a watch is bound the binding button is invisible. It turns visible only after
		// MyActivity receives the OK result from the watch page.
		assertEquals(View.INVISIBLE, my.btn_my_binding.getVisibility());
		click(my.rel_binding);
		IntentForResult open = nextForResult(my);
		MyBindedWatchActivity watch = (MyBindedWatchActivity) start(open.intent);
		assertEquals("V1.0", watch.mWatchBleVer.getText().toString());
		assertEquals(mac, watch.mWatchNameAddr.getText().toString());
		waitFor(() -> "W5 V2.1".equals(watch.mWatchVer.getText().toString()), 8000); // asked with 0x61

		// Each row opens LocalServiceAcitivity with its position as index: clock 0, world clock 1,
		// weather 2.
		int[] rows = { R.id.rel_my_clock, R.id.rel_my_worldclock, R.id.rel_weather };
		for (int i = 0; i < rows.length; i++) {
			click(watch.findViewById(rows[i]));
			assertEquals(i, nextOf(LocalServiceAcitivity.class).getIntExtra("index", -1));
		}

		click(watch.findViewById(R.id.btn_mywatch_unbind));
		// On the unbind dialog, press(0), the left button, confirms. The page then finishes with
		// RESULT_OK, and WatchId, the stored mac and the BLE link are all cleared.
		press(0);
		waitFor(() -> watch.isFinishing(), 8000);
		assertEquals(Activity.RESULT_OK, shadowOf(watch).getResultCode());
		assertNull(UserSession.WatchId);
		assertEquals("", Util.getBindBleMac(app()));
		assertFalse(manager.isConnected());
		// After the unbind the server reports watchId as the string null.
		assertEquals("null", profile("13719001001", "secret10").getJSONObject("data").getString("watchId"));
		shadowOf(my).receiveResult(open.intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, my.btn_my_binding.getVisibility());
		byte[] last = w5.frames.get(w5.frames.size() - 1); // 0x02 with the user's lengths, all else zero
		// The expected payload is a uid-length byte, that many zero bytes, then a 2 and two zero
		// bytes. For a 4-digit uid that is 4,0,0,0,0,2,0,0, which is 8 = 4 + 4 bytes. It is
		// compared with the frame from byte 5 up to the last two bytes, and byte 4 must be 2.
		int uidLength = String.valueOf(login.getJSONObject("data").getInt("uid")).length();
		byte[] zeros = new byte[uidLength + 4];
		zeros[0] = (byte) uidLength;
		zeros[uidLength + 1] = 2;
		assertEquals(2, last[4]);
		assertArrayEquals(zeros, Arrays.copyOfRange(last, 5, last.length - 2));
	}

	// ------------------------------------------------------------------ J11

	@Test
	public void agreementLinkShowsBundledPage() throws Exception {
		RegisterActivity reg = (RegisterActivity) start(new Intent(app(), RegisterActivity.class).putExtra("regtype", 1));
		// Clicking snss_check opens MyWebViewActivity on the bundled agreement asset, which must
		// be non-empty, and a TextView in the window shows the register_snss string.
		click(reg.snss_check);
		MyWebViewActivity web = (MyWebViewActivity) start(nextOf(MyWebViewActivity.class));
		WebView view = (WebView) web.findViewById(R.id.web_webview);
		assertEquals("file:///android_asset/web/agreement.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(web.getAssets().open("web/agreement.html").available() > 0);
		List<View> titles = new ArrayList<View>();
		collect(web.getWindow().getDecorView(), TextView.class, web.getString(R.string.register_snss), titles);
		assertFalse(titles.isEmpty());
	}
}
