/*
 * A client binds, calls initialize and then connect, and from there the GATT callback drives the
 * rest. On connect it clears the receive buffer and discovers services, then enables notifications
 * one descriptor at a time. After the last descriptor it starts the alert observers and opens the
 * command gate. Outgoing frames are queued in mPieces and sent one piece per write confirmation.
 * Incoming notifications go into mRx under mRxLock, or into the voice buffer while recording. A
 * drop reconnects unless disconnect was called or auto-reconnect is off.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.dalrino.NuOneCodec;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.voice.YunzhishengRecognizer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that owns the GATT link to the watch. It reports link states to ConnectReceiver,
 * writes frames in 20-byte pieces, joins notification pieces into whole frames, runs the
 * reconnect countdown, turns recorded voice into text and forwards phone alerts to the watch.
 */
public class BluetoothLeService extends Service {

	public static final String TAG = "BluetoothLeService";

	/**
	 * This is the standard Client Characteristic Configuration descriptor; writing the enable
	 * value to it turns on notifications for its characteristic.
	 */
	private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final UUID VOICE = UUID.fromString(BluetoothUuid.UUID_VOICEDATA_CHARACTERISTIC);
	private static final String[] NOTIFY = { BluetoothUuid.UUID_MOVEMENT_DATA_CHARACTERISTIC,
			BluetoothUuid.UUID_CMD_ACK_CHARACTERISTIC, BluetoothUuid.UUID_VOICEDATA_CHARACTERISTIC };
	// ATT payload of the default MTU
	private static final int PIECE = 20;
	// Voice arrives as 40-byte coded blocks, each decoded to 320 bytes of PCM.
	private static final int VOICE_BLOCK = 40, PCM_BLOCK = 320;

	/**
	 * Written by both the GATT callback and public calls; closeGatt resets it to the no-reconnect
	 * state.
	 */
	int mConnectionState = BluetoothConnectStatus.STATE_DISCONNECTED;

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private String mBluetoothDeviceAddress;
	/**
	 * mClosing marks a drop requested through disconnect, so onConnectionStateChange skips the
	 * automatic reconnect; connect clears it again.
	 */
	private boolean mAutoReconnect = true, mAutoSync = true, mClosing;
	private final List<BluetoothGattDescriptor> mDescriptors = new ArrayList<BluetoothGattDescriptor>();
	// pieces of the frame being written, sent one per onCharacteristicWrite
	private final LinkedList<byte[]> mPieces = new LinkedList<byte[]>();
	private BluetoothGattCharacteristic mWriteCharacteristic;
	private final Object mRxLock = new Object();
	/**
	 * Holds bytes that came after the last whole frame, to be joined with the next notification.
	 * It is guarded by mRxLock and emptied on each new connection.
	 */
	private byte[] mRx = new byte[0];
	// coded voice of the recording in progress, null while not recording
	private ByteArrayOutputStream mVoice;
	private boolean mRecognizerReady;
	private Observer[] mObservers;
	/**
	 * mCountDownLeft is -1 while no countdown runs, and stopCountDownDelay reconnects only when it
	 * is 0 or more.
	 */
	private int mCountDownType, mCountDownLeft = -1;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Unbinding closes the GATT client directly, so the link ends without going through
		// disconnect or the reconnect decision.
		closeGatt();
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Removing every pending callback first stops a queued countdown tick from reconnecting
		// after the service is gone.
		mHandler.removeCallbacksAndMessages(null);
		closeGatt();
		super.onDestroy();
	}

	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		// Any previous client is closed first, so at most one BluetoothGatt is held; clearing
		// mClosing undoes an earlier disconnect.
		closeGatt();
		mBluetoothDeviceAddress = address;
		mClosing = false;
		mConnectionState = BluetoothConnectStatus.STATE_CONNECTING;
		sendStatus(mConnectionState);
		// autoConnect is false, so this is a direct attempt; its outcome arrives later in
		// onConnectionStateChange.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public boolean reconnect() {
		// Fails until connect has stored an address.
		return mBluetoothDeviceAddress != null && connect(mBluetoothDeviceAddress);
	}

	/**
	 * Drops the link on purpose: 611 follows and no reconnect is made for this drop.
	 */
	public void disconnect() {
		// Set before the disconnect call, so the state callback that follows sees it.
		mClosing = true;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	public void disconnect(boolean autoReconnect) {
		mAutoReconnect = autoReconnect;
		disconnect();
	}

	public void setAutoReconnectEnable(boolean enable) {
		mAutoReconnect = enable;
	}

	public void setAutoSyncDataEnabled(boolean enable) {
		mAutoSync = enable;
	}

	/**
	 * Drops the link, broadcasts [type, secondsLeft] once a second down to 0, then reconnects.
	 */
	public void startCountDownDelay(int type, int seconds) {
		// A restart cancels any running countdown, so only one chain of ticks exists.
		mHandler.removeCallbacks(mCountDown);
		mCountDownType = type;
		mCountDownLeft = seconds;
		// disconnect sets mClosing, so the resulting drop does not reconnect; the countdown's
		// final tick reconnects instead.
		disconnect();
		mHandler.post(mCountDown);
	}

	/** Cancels a running countdown and reconnects at once. */
	public void stopCountDownDelay() {
		mHandler.removeCallbacks(mCountDown);
		if (mCountDownLeft >= 0) {
			mCountDownLeft = -1;
			reconnect();
		}
	}

	private final Runnable mCountDown = new Runnable() {
		@Override
		public void run() {
			Intent intent = new Intent(BluetoothConnectStatus.STATE_CLOSED_RECONNECT_ACTION);
			intent.putExtra(BluetoothConnectStatus.EXTRA_DATA, new byte[] { (byte) mCountDownType, (byte) mCountDownLeft });
			send(intent);
			// With seconds 3, the broadcasts carry 3, 2, 1 and 0 one second apart, and the
			// reconnect follows the tick that sent 0.
			if (mCountDownLeft > 0) {
				mCountDownLeft--;
				mHandler.postDelayed(this, 1000);
			} else {
				mCountDownLeft = -1;
				reconnect();
			}
		}
	};

	/**
	 * Writes one frame, in pieces of at most 20 bytes; the next piece goes out when the previous
	 * one is confirmed, and the write gate reopens after the last one.
	 */
	public boolean writeCharacteristic(String serviceUuid, String charUuid, byte[] value) {
		synchronized (mPieces) {
			// A local copy, so closeGatt nulling the field between the check and the use has no
			// effect here.
			BluetoothGatt gatt = mBluetoothGatt;
			BluetoothGattService service = gatt == null ? null : gatt.getService(UUID.fromString(serviceUuid));
			mWriteCharacteristic = service == null ? null : service.getCharacteristic(UUID.fromString(charUuid));
			if (mWriteCharacteristic == null) {
				return false;
			}
			// A new frame throws away any pieces still queued from an earlier one.
			mPieces.clear();
			// For example, a 45-byte frame becomes pieces of 20, 20 and 5 bytes.
			for (int i = 0; i < value.length; i += PIECE) {
				mPieces.add(Arrays.copyOfRange(value, i, Math.min(value.length, i + PIECE)));
			}
			return writeNextPiece();
		}
	}

	private boolean writeNextPiece() {
		synchronized (mPieces) {
			BluetoothGatt gatt = mBluetoothGatt;
			// Takes the head piece; both callers already hold the mPieces lock, so the queue
			// cannot change between their check and this removal.
			mWriteCharacteristic.setValue(mPieces.removeFirst());
			return gatt != null && gatt.writeCharacteristic(mWriteCharacteristic);
		}
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			Debugger.d(TAG, "connection state " + newState + " status " + status);
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				synchronized (mRxLock) {
					// A new link starts with no partial frame, so leftovers from the old link
					// cannot join the new stream.
					mRx = new byte[0];
				}
				mConnectionState = BluetoothConnectStatus.STATE_CONNECTED;
				sendStatus(mConnectionState);
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// A reconnect follows only a drop the app did not ask for, and only while
				// auto-reconnect is on; the broadcast state tells receivers which case happened.
				boolean again = mAutoReconnect && !mClosing;
				// The client is closed on every drop, and connect makes a new one.
				closeGatt();
				mConnectionState = again ? BluetoothConnectStatus.STATE_DISCONNECTED
						: BluetoothConnectStatus.STATE_DISCONNECTED_NoNReconnect;
				sendStatus(mConnectionState);
				if (again) {
					reconnect();
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(UUID.fromString(BluetoothUuid.BLESERVICE));
			mDescriptors.clear();
			// Characteristics missing from the service are skipped. A missing service leaves the
			// list empty, so writeNextDescriptor goes straight to the ready step.
			for (int i = 0; service != null && i < NOTIFY.length; i++) {
				BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(NOTIFY[i]));
				if (c == null) {
					continue;
				}
				gatt.setCharacteristicNotification(c, true);
				BluetoothGattDescriptor descriptor = c.getDescriptor(CCC);
				if (descriptor != null) {
					descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					mDescriptors.add(descriptor);
				}
			}
			// Starts the descriptor chain, and each onDescriptorWrite continues it, since a GATT
			// client handles one write at a time.
			writeNextDescriptor(gatt);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// The status is not checked, so a failed descriptor write still moves the chain on.
			writeNextDescriptor(gatt);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			synchronized (mPieces) {
				// On success the next piece goes out and the gate stays closed. A failed status,
				// an empty queue or a refused write ends the frame, clears what is left and
				// reopens the gate.
				if (status == BluetoothGatt.GATT_SUCCESS && !mPieces.isEmpty() && writeNextPiece()) {
					return;
				}
				mPieces.clear();
			}
			BluetoothLeServiceManager.getInstance().setEnableWriteCmd(true);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			synchronized (mRxLock) {
				// Voice pieces skip framing and are buffered raw; they are dropped while no
				// recording is open.
				if (VOICE.equals(characteristic.getUuid())) {
					if (mVoice != null) {
						mVoice.write(value, 0, value.length);
					}
					return;
				}
				receive(value);
			}
		}
	};

	/**
	 * CCC descriptors are written one at a time; after the last one the link is ready: the write
	 * gate opens and 640 or 641 goes out. Posted, so it follows the 60 broadcast that makes the
	 * manager's writer.
	 */
	private void writeNextDescriptor(BluetoothGatt gatt) {
		if (!mDescriptors.isEmpty()) {
			// remove(0) consumes each descriptor, so each is written once per discovery.
			gatt.writeDescriptor(mDescriptors.remove(0));
			return;
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				registerObservers();
				BluetoothLeServiceManager.getInstance().setEnableWriteCmd(true);
				sendStatus(mAutoSync ? BluetoothConnectStatus.STATE_SENDDATA : BluetoothConnectStatus.STATE_SENDDATA_NoNSync);
				mAutoSync = true; // off for one connection only (the reconnect after a group search)
			}
		});
	}

	/** Appends a notification piece and hands on every whole frame (0x55 ... length byte3 + 6). */
	private void receive(byte[] piece) {
		byte[] rx = new byte[mRx.length + piece.length];
		System.arraycopy(mRx, 0, rx, 0, mRx.length);
		System.arraycopy(piece, 0, rx, mRx.length, piece.length);
		int start = 0;
		while (true) {
			// Bytes before the next 0x55 are discarded when mRx is rebuilt below.
			while (start < rx.length && rx[start] != 0x55) {
				start++;
			}
			// The byte at start+3 is checked only after at least 4 bytes are known, and the frame
			// size is that byte plus 6. For example, a header whose fourth byte is 02 needs 8
			// bytes; with 7 buffered, the loop waits for the next piece.
			if (rx.length - start < 4 || rx.length - start < (rx[start + 3] & 0xFF) + 6) {
				break;
			}
			int size = (rx[start + 3] & 0xFF) + 6;
			onFrame(Arrays.copyOfRange(rx, start, start + size));
			start += size;
		}
		// Keeps only the unused tail, which either begins at a 0x55 or is empty.
		mRx = Arrays.copyOfRange(rx, start, rx.length);
	}

	private void onFrame(byte[] frame) {
		// The command is the fifth byte; every frame is at least 6 bytes long, so index 4 exists.
		int cmd = frame[4] & 0xFF;
		if (cmd == BluetoothCmd.Voice_Prepare) {
			if (!mRecognizerReady) {
				YunzhishengRecognizer.initRecognizer(this);
				mRecognizerReady = true;
			}
			// Each prepare opens a new buffer and discards any unfinished earlier recording.
			mVoice = new ByteArrayOutputStream();
		} else if (cmd == BluetoothCmd.Voice_Ing && mVoice != null) {
			// The buffer is cleared before decoding, so voice pieces that arrive later are ignored
			// until the next prepare.
			byte[] src = mVoice.toByteArray();
			mVoice = null;
			YunzhishengRecognizer.recongnizerVoice(decodeVoice(src));
		}
		// Every frame, including the voice commands handled above, is also broadcast.
		Intent intent = new Intent(BluetoothConnectStatus.ACTION_DATA_INITIATIVE);
		intent.putExtra(BluetoothConnectStatus.EXTRA_DATA, frame);
		send(intent);
	}

	/** Decodes each whole 40-byte block to 320 bytes of PCM; a trailing partial block is dropped. */
	private static byte[] decodeVoice(byte[] src) {
		NuOneCodec codec = new NuOneCodec();
		byte[] block = new byte[VOICE_BLOCK], pcm = new byte[PCM_BLOCK];
		// For example, 100 coded bytes make 2 whole blocks and 640 PCM bytes, and the last 20
		// coded bytes are ignored.
		byte[] out = new byte[src.length / VOICE_BLOCK * PCM_BLOCK];
		for (int i = 0; i < src.length / VOICE_BLOCK; i++) {
			System.arraycopy(src, i * VOICE_BLOCK, block, 0, VOICE_BLOCK);
			codec.decode(block, pcm);
			System.arraycopy(pcm, 0, out, i * PCM_BLOCK, PCM_BLOCK);
		}
		return out;
	}

	private final OnObserverCallback mAlertCallback = new OnObserverCallback() {
		@Override
		public void onObserverCallback(ObserverEntry entry) {
			// A null sender or null content is sent as empty.
			byte[] sender = Util.getBytes(entry.sender == null ? "" : entry.sender);
			byte[] content = Util.getBytes(entry.content == null ? "" : entry.content);
			// The layout is sender length, sender bytes, content length, content bytes, with each
			// length in one byte; an 11-byte sender and 5-byte content give 18 bytes.
			byte[] data = new byte[2 + sender.length + content.length];
			data[0] = (byte) sender.length;
			System.arraycopy(sender, 0, data, 1, sender.length);
			data[1 + sender.length] = (byte) content.length;
			System.arraycopy(content, 0, data, 2 + sender.length, content.length);
			// Any type other than SMS or PHONE is sent as an email reminder.
			int cmd = entry.type == ObserverType.SMS ? BluetoothCmd.Sms_Remind
					: entry.type == ObserverType.PHONE ? BluetoothCmd.InComing_Remind : BluetoothCmd.Email_Remind;
			BluetoothLeServiceManager.getInstance().writeCmd(data, cmd);
		}
	};

	private void registerObservers() {
		// Observers are registered once per connection; closeGatt unregisters them and resets the
		// array.
		if (mObservers != null) {
			return;
		}
		mObservers = new Observer[] { new SmsObserver(mAlertCallback), new PhoneObserver(mAlertCallback),
				new EmailObserver(mAlertCallback) };
		for (Observer observer : mObservers) {
			observer.register(this);
		}
	}

	/** Closes the GATT client and ends what lives only while connected. */
	private void closeGatt() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
		mConnectionState = BluetoothConnectStatus.STATE_DISCONNECTED_NoNReconnect;
		if (mObservers != null) {
			for (Observer observer : mObservers) {
				observer.unregister();
			}
			mObservers = null;
		}
		synchronized (mRxLock) {
			// Clearing the buffer under mRxLock ends any recording, so a new connection cannot
			// finish an old one.
			mVoice = null;
		}
	}

	private void sendStatus(int state) {
		Intent intent = new Intent(BluetoothConnectStatus.STATE_CONNECTSTATUS_CHANGED);
		intent.putExtra(BluetoothConnectStatus.EXTRA_STATE, state);
		send(intent);
	}

	/** ConnectReceiver is declared only in the manifest, so every broadcast names it. */
	private void send(Intent intent) {
		intent.setClass(this, ConnectReceiver.class);
		sendBroadcast(intent);
	}
}
