/*
 * Stand-in for the W5 watch device, for Robolectric tests. The app's Bluetooth calls land on
 * Robolectric's shadows; this class stands behind them as the watch: it is found by LE scans,
 * accepts the GATT connection, reads every frame the app writes and answers from its own state.
 */
package com.ralletix.qikuwatch.stubs.watch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * A W5 watch in range of the phone. Frames (55 xx 00 n cmd payload cs 0D, n = payload + 1) come
 * in from the app in 20-byte writes and go out as notifications of at most 20 bytes.
 */
public class W5Watch {

	static final UUID SERVICE = uuid(0x1892), WRITE = uuid(0x1893), DATA = uuid(0x1894), ACK = uuid(0x1895),
			VOICE = uuid(0x1896), CCC = uuid(0x2902);
	static final Charset GB = Charset.forName("GB2312");

	public final BluetoothDevice device;
	public int battery = 80;
	public String version = "W5 V2.1";
	/** The user the app bound to this watch (0x02). */
	public String uid = "", nick = "";
	/** Today's activity record (0x40 [0x02]) and the stored, not yet uploaded days. */
	public Day today;
	public final List<Day> days = new ArrayList<Day>();
	/** The session running now, if any (status 0), and the finished ones not yet uploaded. */
	public Session running;
	public final List<Session> sessions = new ArrayList<Session>();
	/** Every whole frame the app wrote, in order. */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	/** When set, the watch goes out of range as the app asks for today's record, before it answers. */
	public boolean leavesWhenAskedForToday;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Set<UUID> notifying = new HashSet<UUID>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic data, voice;
	private byte[] rx = new byte[0];
	private boolean away;
	private BluetoothGatt pending;

	/** Puts the watch in range of a phone whose Bluetooth (with LE) is on. */
	public W5Watch(String address) {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		device = named(address);
		shadowOf(device).setGattConnectionInterceptor(g -> accept(g));
	}

	/** Shows this watch, with its bound user, to the app's running LE scans. */
	public void advertise() {
		scan(device, record(uid, nick));
	}

	/** Shows another user's W5 watch to the app's running LE scans (the friend radar). */
	public static void advertise(String address, String uid, String nick) {
		scan(named(address), record(uid, nick));
	}

	/** The watch goes out of range: the link drops, and a new connection waits until it is back. */
	public void leave() {
		away = true;
		final BluetoothGatt g = gatt;
		if (g != null) {
			main.post(() -> shadowOf(g).notifyDisconnection(device.getAddress()));
		}
	}

	/** The watch is in range again: a connection the phone started meanwhile goes through. */
	public void comeBack() {
		away = false;
		final BluetoothGatt g = pending;
		pending = null;
		if (g != null) {
			main.post(() -> shadowOf(g).notifyConnection(device.getAddress()));
		}
	}

	/** The wearer asks to add a friend the watch found: 0x97 [uidLen, uid, nameLen, name]. */
	public void requestFriend(String friendUid, String name) {
		send(0x97, lv(friendUid.getBytes(GB), name.getBytes(GB)));
	}

	/** The wearer records a voice letter: 0xB0, the coded voice on 0x1896, then 0xB1. */
	public synchronized void speak(byte[] codedVoice) {
		send(0xB0, new byte[0]);
		notifyApp(voice, codedVoice);
		send(0xB1, new byte[0]);
	}

	/** The wearer picks the friend for the recognised letter, or cancels with null: 0xB5. */
	public void chooseFriend(String name) {
		byte[] lv = name == null ? new byte[0] : lv(name.getBytes(GB));
		byte[] payload = new byte[lv.length + 1];
		payload[0] = (byte) (name == null ? 0 : 1);
		System.arraycopy(lv, 0, payload, 1, lv.length);
		send(0xB5, payload);
	}

	/** 0x94: mode 0 asks the phone to drop and reconnect later, mode 1 to open group search. */
	public void requestDelay(int mode) {
		send(0x94, new byte[] { (byte) mode });
	}

	private void accept(BluetoothGatt g) {
		ShadowBluetoothGatt shadow = shadowOf(g);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(WRITE, BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE));
		data = notifier(service, DATA);
		notifier(service, ACK);
		voice = notifier(service, VOICE);
		shadow.addDiscoverableService(service);
		app = shadow.getGattCallback();
		shadow.setGattCallback(new Link());
		gatt = g;
		if (away) {
			pending = g;
		} else {
			main.post(() -> shadow.notifyConnection(device.getAddress()));
		}
	}

	private static BluetoothGattCharacteristic notifier(BluetoothGattService service, UUID uuid) {
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		c.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		return c;
	}

	/** The watch's end of the link: sees what the app does and passes the results back. */
	private class Link extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
			if (state == BluetoothProfile.STATE_DISCONNECTED) {
				notifying.clear();
			}
			app.onConnectionStateChange(g, status, state);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
				notifying.add(d.getCharacteristic().getUuid());
			}
			app.onDescriptorWrite(g, d, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			receive(c.getValue());
			app.onCharacteristicWrite(g, c, BluetoothGatt.GATT_SUCCESS);
		}
	}

	private void receive(byte[] piece) {
		byte[] all = Arrays.copyOf(rx, rx.length + piece.length);
		System.arraycopy(piece, 0, all, rx.length, piece.length);
		rx = all;
		while (rx.length >= 4 && rx.length >= (rx[3] & 0xFF) + 6) {
			byte[] frame = Arrays.copyOf(rx, (rx[3] & 0xFF) + 6);
			rx = Arrays.copyOfRange(rx, frame.length, rx.length);
			frames.add(frame);
			answer(frame[4] & 0xFF, Arrays.copyOfRange(frame, 5, frame.length - 2));
		}
	}

	private void answer(int cmd, byte[] p) {
		int sel = p.length > 0 ? p[0] & 0xFF : -1, i = sel & 0x7F;
		boolean indexed = sel >= 0x80;
		if (cmd == 0x02) {
			uid = new String(p, 1, p[0], GB);
			nick = new String(p, 2 + p[0], p[1 + p[0]], GB);
		} else if (cmd == 0x60) {
			send(0x60, new byte[] { (byte) battery });
		} else if (cmd == 0x61) {
			send(0x61, version.getBytes(GB));
		} else if (cmd == 0x40 && sel == 0x02 && leavesWhenAskedForToday) {
			leave();
		} else if (cmd == 0x40) {
			if (sel == 0x02) { // a watch always counts today: zeros when nothing was set
				sendDay(today != null ? today : new Day(System.currentTimeMillis() / 1000, new int[] { 1, 0, 0, 0, 0 },
						new int[] { 2, 0, 0, 0, 0 }, new int[] { 3, 0, 0, 0, 0 }, new int[] { 4, 0, 0, 0, 0 },
						new int[] { 5, 0, 0, 0, 0 }, new int[] { 6, 0, 0, 0, 0 }));
			} else if (sel == 0x00) {
				send(0x40, new byte[] { (byte) days.size() });
			} else if (sel == 0x03) {
				days.clear();
			} else if (indexed && i < days.size()) {
				sendDay(days.get(i));
			}
		} else if (cmd == 0x42) {
			if (sel == 0x02 && running != null) {
				send(0x42, running.record());
			} else if (sel == 0x00) {
				send(0x42, new byte[] { (byte) sessions.size() });
			} else if (sel == 0x03) {
				sessions.clear();
			} else if (indexed && i < sessions.size()) {
				send(0x42, sessions.get(i).record());
			}
		} else if (cmd == 0x44) {
			Session s = sel == 0x02 ? running : indexed && i < sessions.size() ? sessions.get(i) : null;
			if (s != null) {
				send(0x44, s.heart());
			}
		}
	}

	private void sendDay(Day day) {
		for (byte[] packet : day.packets()) {
			send(0x40, packet);
		}
	}

	/** Sends one frame as notifications on the data characteristic. */
	synchronized void send(int cmd, byte[] payload) {
		byte[] frame = new byte[payload.length + 7];
		frame[0] = 0x55;
		frame[1] = (byte) 0x8E;
		frame[3] = (byte) (payload.length + 1);
		frame[4] = (byte) cmd;
		System.arraycopy(payload, 0, frame, 5, payload.length);
		int cs = cmd;
		for (byte b : payload) {
			cs += b;
		}
		frame[payload.length + 5] = (byte) cs;
		frame[payload.length + 6] = 0x0D;
		notifyApp(data, frame);
	}

	private synchronized void notifyApp(BluetoothGattCharacteristic c, byte[] bytes) {
		if (gatt == null || !notifying.contains(c.getUuid())) {
			return;
		}
		for (int i = 0; i < bytes.length; i += 20) {
			byte[] piece = Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20));
			c.setValue(piece);
			app.onCharacteristicChanged(gatt, c, piece);
		}
	}

	private static BluetoothDevice named(String address) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(d).setName("W5");
		return d;
	}

	private static void scan(BluetoothDevice d, byte[] record) {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter())
				.getLeScanCallbacks().toArray(new BluetoothAdapter.LeScanCallback[0])) {
			callback.onLeScan(d, -60, record);
		}
	}

	/** Flags, complete name "W5", manufacturer data [6 bytes, uidLen, uid, nickLen, nick]. */
	static byte[] record(String uid, String nick) {
		byte[] user = lv(uid.getBytes(GB), nick.getBytes(GB));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 2, 0x01, 0x06, 3, 0x09, 'W', '5', (byte) (user.length + 7), (byte) 0xFF }, 0, 9);
		out.write(new byte[6], 0, 6);
		out.write(user, 0, user.length);
		return out.toByteArray();
	}

	/** Each part as [length, bytes]. */
	static byte[] lv(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part.length);
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	static void le(byte[] b, int at, long value, int size) {
		for (int k = 0; k < size; k++) {
			b[at + k] = (byte) (value >> (8 * k));
		}
	}

	static UUID uuid(int short16) {
		return UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", short16));
	}

	/** One day's activity: a type-0 packet with the day's totals, then one packet per sport. */
	public static class Day {
		final long time;
		final int[][] sports;

		/** time in epoch seconds; each sport {type, steps, seconds, meters, calories}, six make a record. */
		public Day(long time, int[]... sports) {
			this.time = time;
			this.sports = sports;
		}

		List<byte[]> packets() {
			int[] total = new int[5];
			List<byte[]> packets = new ArrayList<byte[]>();
			for (int[] sport : sports) {
				for (int k = 1; k < 5; k++) {
					total[k] += sport[k];
				}
				packets.add(packet(sport));
			}
			packets.add(0, packet(total));
			return packets;
		}

		private byte[] packet(int[] sport) {
			byte[] b = new byte[21];
			le(b, 0, time, 4);
			b[4] = (byte) sport[0];
			for (int k = 1; k < 5; k++) {
				le(b, 1 + 4 * k, sport[k], 4);
			}
			return b;
		}
	}

	/** One exercise session; status 0 while it runs. Speeds in tenths, one rate per sample. */
	public static class Session {
		public int status = 1, targetMinutes, targetKm, type, fat;
		public long start, end, steps, seconds, meters, calories;
		public byte[] speeds = new byte[20], rates = new byte[20];

		byte[] record() {
			byte[] b = new byte[32];
			b[0] = (byte) status;
			le(b, 1, start, 4);
			le(b, 5, end, 4);
			le(b, 9, targetMinutes, 2);
			le(b, 11, targetKm, 2);
			b[13] = (byte) type;
			le(b, 14, steps, 4);
			le(b, 18, seconds, 4);
			le(b, 22, meters, 4);
			le(b, 26, calories, 4);
			le(b, 30, fat, 2);
			return b;
		}

		/** [status, start, then sample 0 (the current one) while running, else all 20 (speed, rate) pairs]. */
		byte[] heart() {
			int pairs = status == 0 ? 1 : 20;
			byte[] b = new byte[5 + 2 * pairs];
			b[0] = (byte) status;
			le(b, 1, start, 4);
			for (int k = 0; k < pairs; k++) {
				b[5 + 2 * k] = speeds[k];
				b[6 + 2 * k] = rates[k];
			}
			return b;
		}
	}
}
