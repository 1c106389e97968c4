/*
 * Queues outgoing BLE commands and sends them one at a time from a single daemon thread. The write
 * overloads wrap a payload in a Cmd, put it on a bounded queue and notify the queue monitor. The
 * writer thread takes a command only while enableWrite is true and done is false, and waits on
 * that monitor while the queue is empty. After taking one it clears enableWrite, frames it with
 * createCmd and passes it to the service's writeCharacteristic. A further command goes out only
 * after setEnableWrite(true) is called or the write fails. Nothing is sent until startup has been
 * called, and shutdown stops the loop and drops pending commands.
 */
package com.ralletix.qikuwatch.bluetooth;

import android.annotation.SuppressLint;

import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.debug.Printer;
import com.ralletix.qikuwatch.toolbox.TimeTool;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

@SuppressLint("DefaultLocale")
public class BluetoothWriter {

	private static final String TAG = "BLEWriter";
	private BluetoothLeService mBluetoothLeService = null;

	private final BlockingQueue<Cmd> queue;
	private static final long SLEEP_WRITEED_TIMEOUT = 5000;
	private static final long SLEEP_WRITE_TIME = 10; // 写出去的数据，隔SLEEP_WRITE_TIME时间后，才发下一帧
	private Thread writerThread;
	/**
	 * Gate for the next send: cleared after each command is taken, and set again by setEnableWrite
	 * or by a failed write.
	 */
	private boolean enableWrite;
	private boolean done;

	public BluetoothWriter(BluetoothLeService mBluetoothLeService) {
		this.mBluetoothLeService = mBluetoothLeService;
		// Holds at most 500 pending commands, and fairness hands blocked producers their turn in
		// arrival order.
		queue = new ArrayBlockingQueue<Cmd>(500, true);
		init();

	}

	private void init() {

		enableWrite = false;
		done = false;

		// The thread passes itself so that writeCmd keeps running only while writerThread still
		// refers to this thread; init creates the thread but does not start it.
		writerThread = new Thread() {
			public void run() {
				writeCmd(this);
			}
		};
		writerThread.setName("Bluetooth Writer Thread");
		writerThread.setDaemon(true);

	}

	public void setEnableWrite(boolean enableWriteCmd) {
		this.enableWrite = enableWriteCmd;
	}

	public void startup() {
		writerThread.start();
	}

	public void shutdown() {
		enableWrite = false;
		// Setting done ends both the send loop and the wait loop, and cleanUp's notifyAll wakes a
		// waiting writer thread so it can see this.
		done = true;

		cleanUp();
		this.mBluetoothLeService = null;
	}

	void cleanUp() {
		synchronized (queue) {
			queue.clear();
			queue.notifyAll();
		}
	}

	public boolean write(String str, int instruct) {
		return write(BluetoothUuid.BLESERVICE,
				BluetoothUuid.BLESERVICE_S, str.getBytes(),
				instruct);
	}

	public boolean write(byte[] data, int instruct) {
		return write(BluetoothUuid.BLESERVICE,
				BluetoothUuid.BLESERVICE_S, data, instruct);
	}

	public boolean write(String ServiceUUID, String CharacteristicUUID,
			String str, int instruct) {
		return write(ServiceUUID, CharacteristicUUID, str.getBytes(), instruct);
	}

	public boolean write(String ServiceUUID, String CharacteristicUUID,
			byte[] data, int instruct) {

		Cmd cmd = new Cmd(ServiceUUID, CharacteristicUUID, instruct, data);
		write(cmd);
		return true;
	}

	private void write(Cmd cmd) {

		try {
			// put blocks the caller while 500 commands are pending; if the caller is interrupted,
			// the command is dropped.
			queue.put(cmd);
		} catch (InterruptedException e) {
			e.printStackTrace();
			return;
		}

		synchronized (queue) {
			queue.notifyAll();
		}
	}

	private Cmd nextPacket() {
		Cmd cmd = null;

		// Returns null at once when writing is disabled or done is set, so writeCmd then just
		// sleeps and tries again.
		while (!done && enableWrite) {
			cmd = queue.poll();
			if (cmd != null) {
				break;
			}

			try {
				synchronized (queue) {
					// Woken by write() or cleanUp(), which notify on the same monitor; checked under
					// it, so a command queued or a shutdown since the poll is not slept through.
					if (!done && queue.isEmpty()) {
						queue.wait();
					}
				}
			} catch (InterruptedException ie) {
			}
		}

		return cmd;
	}

	private void writeCmd(Thread thisThread) {

		while (!done && writerThread == thisThread) {
			try {
				// This 10 ms pause also runs when no command is returned, so a disabled writer
				// checks again every 10 ms.
				Thread.sleep(SLEEP_WRITE_TIME);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}

			Cmd cmd = nextPacket();
			if (cmd != null) {
				// block further writes until writing is enabled again
				enableWrite = false;
				// The send happens under the queue monitor, so notifications from write() and
				// cleanUp() wait until it finishes.
				synchronized (queue) {
					
					  String log= "send cmd 0x"
					  +Integer.toHexString(cmd.getCmd() & 0xFF) +" at time:"+
					  TimeTool.getMillesDateStringWithMilles(System.currentTimeMillis());
					  Debugger.i(TAG,log);
					 

					// Once shutdown has cleared the service, a command that has already been taken
					// is dropped without being sent.
					if (mBluetoothLeService != null) {
						byte[] output = createCmd(cmd.getData(), cmd.getCmd());
						boolean writed = mBluetoothLeService
								.writeCharacteristic(cmd.getServiceUUID(),
										cmd.getCharacteristicUUID(), output);

						if (writed) {
							printWriteOut(output);

						} else {//writed fail
							String log_error = "write data :"
									+ Printer.byte2HexString(output) + " failuer!";

							Debugger.e(TAG,log_error);

							// Re-enabling lets the next queued command go out; the failed command
							// itself is not queued again.
							enableWrite = true;
						}
					}
				}

			}

		}

	}

	// frame: header(0x55, 0x81, 0x00), length, instruction, payload, checksum, 0x0d
	public static byte[] createCmd(byte[] data, int instruct) {
        
		// Example: data {0x01, 0x02} with instruct 0x10 gives 9 bytes 55 81 00 03 10 01 02 13 0D;
		// the length byte counts the instruction plus the payload, and both it and the checksum
		// wrap modulo 256.
		byte[] info = new byte[7 + data.length];
		info[0] = 0x55;
		info[1] = (byte) 129;
		info[2] = 0x00;
		info[3] = (byte) (data.length + 1);
		info[4] = (byte) instruct;
		for (int i = 0; i < data.length; i++) {
			info[i + 5] = data[i];
		}
		
		byte payloadSum = 0;
		
		for (int i = 0; i < data.length; i++) {
			payloadSum += data[i];
		}
		// checksum: instruction plus sum of payload bytes
		info[data.length + 5] = (byte) (instruct + payloadSum);
		info[data.length + 6] = 0x0d;

		return info;
	}

	private static void printWriteOut(byte[] data) {

		String log=Printer.byte2HexString(data);
		
		Debugger.d(TAG, "write data:"  +log);
	}

}
