/*
 * Checks the byte rules and the concurrency rules of the Bluetooth layer. First it builds frames
 * with BluetoothWriter.createCmd and takes them apart with BluetoothReader. Next it drives a
 * BluetoothWriter whose service only records frames, to show how the write gate and lost wake-ups
 * behave. It also checks ThreadExecutor's wait and notify pair. Last, it sends broadcasts to the
 * application and compares the event strings the manager's listener records.
 */
package com.ralletix.qikuwatch.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.ralletix.qikuwatch.AppTestBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the watch jobs rest on: how frames are built and read, the write gate, and how link
 * statuses and adapter changes reach the listeners.
 */
public class WatchRulesTest extends AppTestBase {

	@Test
	public void framesAreBuiltAndReadAsTheWatchExpects() {
		// Frames are 0x55 0x81, two length bytes holding payload length + 1, cmd, payload,
		// checksum, 0x0D. For "5678" with cmd 0x03 the checksum is 0x03+0x35+0x36+0x37+0x38 =
		// 0xDD. For 0xB0 with F0 3F it is 0x1DF, kept as 0xDF at index 7.
		assertArrayEquals(bytes(0x55, 0x81, 0, 2, 0x60, 0, 0x60, 0x0D), BluetoothWriter.createCmd(new byte[1], 0x60));
		assertArrayEquals(bytes(0x55, 0x81, 0, 5, 0x03, '5', '6', '7', '8', 0xDD, 0x0D),
				BluetoothWriter.createCmd("5678".getBytes(), 0x03));
		// the checksum keeps the low byte of cmd + payload; an empty payload still counts the cmd
		assertEquals((byte) 0xDF, BluetoothWriter.createCmd(bytes(0xF0, 0x3F), 0xB0)[7]);
		// An empty payload gives length 1 and a checksum equal to the cmd alone.
		assertArrayEquals(bytes(0x55, 0x81, 0, 1, 0xB6, 0xB6, 0x0D), BluetoothWriter.createCmd(new byte[0], 0xB6));

		// A reply frame starts 0x55 0x8E. The cmd sits at index 4 and the content follows it.
		// readSize gives the whole frame, here 8 bytes: 4 header bytes, length 2, checksum and
		// end.
		byte[] battery = bytes(0x55, 0x8E, 0, 2, 0x60, 80, 0xB0, 0x0D);
		assertEquals(0x60, BluetoothReader.readCmd(battery));
		assertArrayEquals(bytes(80), BluetoothReader.readContent(battery));
		assertEquals(battery.length, BluetoothReader.readSize(battery));
		// a payload longer than the bytes present is clipped; no payload and too short give none
		assertArrayEquals(bytes(1, 2), BluetoothReader.readContent(bytes(0x55, 0x8E, 0, 9, 0x61, 1, 2)));
		assertArrayEquals(new byte[0], BluetoothReader.readContent(bytes(0x55, 0x8E, 0, 1, 0x05, 0x05, 0x0D)));
		assertArrayEquals(new byte[0], BluetoothReader.readContent(bytes(0x55, 0x8E, 0, 2)));
	}

	@Test
	public void writeGateLetsOneFrameOutUntilTheWriteIsConfirmed() throws Exception {
		// The list is synchronized because the writer thread adds to it while the test thread
		// reads its size.
		final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
		final AtomicBoolean succeeds = new AtomicBoolean(true);
		// The overridden writeCharacteristic records each frame instead of touching Bluetooth;
		// succeeds decides what it reports.
		BluetoothWriter writer = new BluetoothWriter(new BluetoothLeService() {
			@Override
			public boolean writeCharacteristic(String service, String characteristic, byte[] value) {
				written.add(value);
				return succeeds.get();
			}
		});
		writer.startup();
		writer.write(new byte[1], 0x60);
		writer.write("5678", 0x03);
		writer.write(new byte[1], 0x61);
		// 150 ms gives the writer thread time to act; an empty list then shows the gate starts
		// closed.
		Thread.sleep(150);
		assertEquals("closed until the link is ready", 0, written.size());
		// One opening releases only the first frame (0x60); the others wait for the next
		// confirmation.
		writer.setEnableWrite(true);
		awaitSize(written, 1);
		Thread.sleep(150);
		assertEquals("closed again after a write", 1, written.size());
		// a failed write opens the gate again at once, so the next frame follows unasked
		succeeds.set(false);
		// With writes failing, one opening lets both remaining frames out: the 0x03 frame fails,
		// the gate reopens and 0x61 follows.
		writer.setEnableWrite(true);
		awaitSize(written, 3);
		// Queue order holds: the 0x03 frame is second and the third carries cmd 0x61 at index 4.
		assertArrayEquals(BluetoothWriter.createCmd("5678".getBytes(), 0x03), written.get(1));
		assertEquals(0x61, written.get(2)[4]);
		writer.shutdown();
	}

	@Test
	public void aWakeUpThatComesBeforeTheWaitIsNotLost() throws Exception {
		// the writer: a command queued after its poll found nothing, before it waits
		final List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
		BluetoothWriter writer = new BluetoothWriter(new BluetoothLeService() {
			@Override
			public boolean writeCharacteristic(String service, String characteristic, byte[] value) {
				written.add(value);
				return true;
			}
		});
		// The gate is opened before startup, so only a missed wake-up could hold the frame back.
		writer.setEnableWrite(true);
		// These read the private queue and writerThread so the test can hold the same monitor the
		// writer uses.
		Object queue = field(BluetoothWriter.class, writer, "queue");
		Thread thread = (Thread) field(BluetoothWriter.class, writer, "writerThread");
		// With the monitor held here, the writer polls, finds nothing and blocks. The frame is
		// queued and notified before the writer can wait. Once the monitor is released, the writer
		// must see the frame; otherwise awaitSize fails after about 3 s.
		synchronized (queue) {
			writer.startup();
			while (thread.getState() != Thread.State.BLOCKED) { // polled, stopped at the monitor held here
				Thread.sleep(1);
			}
			writer.write(new byte[1], 0x60);
		}
		awaitSize(written, 1);
		writer.shutdown();

		// the reader pool: notifyWrite while its wait task still queues behind another task
		ThreadExecutor pool = new ThreadExecutor();
		final CountDownLatch busy = new CountDownLatch(1), after = new CountDownLatch(1);
		// This first task blocks on busy, so the wait task from waitRead queues behind it and
		// notifyWrite arrives before that wait begins.
		pool.submit(() -> {
			busy.await();
			return null;
		});
		pool.waitRead();
		pool.notifyWrite();
		busy.countDown();
		pool.submit(after::countDown);
		// The after task only runs if the earlier wait returns, so a notify lost before the wait
		// makes this 3 s await fail.
		assertTrue("tasks after the wait run", after.await(3, TimeUnit.SECONDS));
		pool.shutdown();
	}

	@Test
	public void statusesAndAdapterChangesReachTheListenersThroughTheReceiver() {
		Application app = RuntimeEnvironment.getApplication();
		final List<String> events = new ArrayList<String>();
		BluetoothLeServiceManager manager = BluetoothLeServiceManager.getInstance();
		manager.addBluetoothEventListener(new BluetoothEventListener() {
			public void onBluetoothConnectEvent(int status) {
				events.add("status " + status);
			}

			public void onReconnectAfterDelayClosed(int type, int seconds) {
				events.add("closer " + type + " " + seconds);
			}

			public void onBluetoothBondEvent(boolean bonded, String address) {
			}
		});
		// The four adapter states yield only the two statuses 66 and 67 in the list below.
		for (int state : new int[] { BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF,
				BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON }) {
			app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
		}
		// A bare STATE_CONNECTSTATUS_CHANGED broadcast becomes status 700.
		app.sendBroadcast(new Intent(BluetoothConnectStatus.STATE_CONNECTSTATUS_CHANGED));
		// The one-byte extra produces no event; the two-byte extra below becomes type 0, 5
		// seconds.
		app.sendBroadcast(new Intent(BluetoothConnectStatus.STATE_CLOSED_RECONNECT_ACTION)
				.putExtra(BluetoothConnectStatus.EXTRA_DATA, bytes(1)));
		app.sendBroadcast(new Intent(BluetoothConnectStatus.STATE_CLOSED_RECONNECT_ACTION)
				.putExtra(BluetoothConnectStatus.EXTRA_DATA, bytes(0, 5)));
		// The broadcasts are only delivered to the receiver when the main looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("status 66", "status 67", "status 700", "closer 0 5"), events);
	}

	private static void awaitSize(List<?> list, int size) throws InterruptedException {
		// Polls for up to 300 × 10 ms, about 3 s, and returns as soon as the list reaches the
		// size.
		for (int i = 0; i < 300 && list.size() < size; i++) {
			Thread.sleep(10);
		}
		if (list.size() < size) {
			fail("only " + list.size() + " of " + size);
		}
	}

	/**
	 * Each int is narrowed to its low byte, so values such as 0xDD can be written without casts.
	 */
	static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++) {
			b[i] = (byte) values[i];
		}
		return b;
	}
}
