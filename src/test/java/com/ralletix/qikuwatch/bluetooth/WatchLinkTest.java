/*
 * Runs one battery request end to end under Robolectric. A stub W5 watch advertises and a
 * ScanClass scan collects it. The BluetoothLeServiceManager then connects through a real
 * BluetoothLeService bound by the shadow application. CmdSendTool's request is checked twice: as
 * the frame the watch received and as the value the data listener is given. Broadcasts and
 * listener calls land on the main looper, so the test idles it between steps.
 */
package com.ralletix.qikuwatch.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.Looper;

import com.ralletix.qikuwatch.stubs.watch.W5Watch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Smoke test of the watch link: scan, connect, one request written by the app and the watch's
 * answer read back through the manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WatchLinkTest {

	@Test
	public void batteryRequestReachesWatchAndAnswerReachesApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		W5Watch watch = new W5Watch("C0:FF:EE:00:00:05");
		// The value 73 is what must come back to the listener at the end.
		watch.battery = 73;
		// bindService hands the manager this service's binder
		BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName(app, BluetoothLeService.class), service.onBind(null));

		final List<BluetoothDevice> found = new ArrayList<BluetoothDevice>();
		// Each scanned device is kept in found; rssi and the scan record are ignored.
		ScanClass scan = new ScanClass(app, (device, rssi, record) -> found.add(device));
		scan.startScan();
		// Idling before the watch advertises lets whatever startScan posted to the main looper run
		// first.
		idle();
		watch.advertise();
		scan.stopScan();
		// found.get(0) throws if nothing arrived, so this line also proves the advertisement
		// reached the callback.
		assertEquals("W5", found.get(0).getName());

		final List<Integer> statuses = new ArrayList<Integer>();
		final AtomicInteger battery = new AtomicInteger(-1);
		BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
		// Only connect statuses are recorded; the other callbacks stay empty so they cannot
		// disturb the list checked below.
		manager.addBluetoothEventListener(new BluetoothEventListener() {
			public void onBluetoothConnectEvent(int status) {
				statuses.add(status);
			}

			public void onReconnectAfterDelayClosed(int type, int seconds) {
			}

			public void onBluetoothBondEvent(boolean bonded, String address) {
			}
		});
		manager.addBluetoothDataChangedListener(new BluetoothDataChangedListener() {
			public void onDataChanged(int cmd, byte[] data) {
			}

			public void onSportChanged(int cmd, byte[] data) {
			}

			public void onAckChanged(int ack) {
			}

			public void onBatteryPowerChanged(int power) {
				battery.set(power);
			}
		});

		// True only means the attempt started; completion is awaited through status 640.
		assertTrue(manager.connectBluetooth(found.get(0).getAddress()));
		await(() -> statuses.contains(640));
		// The statuses must arrive exactly as 62, 60, 640 in this order; an extra or reordered
		// status fails.
		assertEquals(Arrays.asList(62, 60, 640), statuses);
		assertTrue(manager.isConnected());

		CmdSendTool.getBatteryPower();
		await(() -> battery.get() >= 0);
		// Expected frame: header 0x55 0x81, length 0x00 0x02 (cmd plus one payload byte), cmd
		// 0x60, payload 0x00, checksum 0x60 (0x60 + 0), end 0x0D.
		assertArrayEquals(new byte[] { 0x55, (byte) 0x81, 0x00, 0x02, 0x60, 0x00, 0x60, 0x0D }, watch.frames.get(0));
		assertEquals(73, battery.get());
	}

	private static void idle() {
		// Runs every task queued on the main looper up to now.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds; the writer and reader have threads of their own. */
	private static void await(Callable<Boolean> condition) throws Exception {
		// 500 rounds with a 10 ms sleep bound the wait to about 5 s plus idling time; the
		// condition is checked after each idle.
		for (int i = 0; i < 500; i++) {
			idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
