package cn.yunzhisheng.pro;

import android.content.Context;

import cn.yunzhisheng.common.USCError;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the speech SDK's cloud recognizer (not served by any registry here). No speech
 * engine is rebuilt: the "recognised" text is derived from the PCM bytes written between start
 * and stop, read as UTF-8 text with the zero bytes (silence) left out. The watch stand-in speaks
 * that way. Results reach the listener synchronously from stop().
 */
public class USCRecognizer {
	private USCRecognizerListener listener;
	private final List<byte[]> pcm = new ArrayList<byte[]>();
	private boolean recording;

	public USCRecognizer(Context context, String appKey) {
	}

	public void setOption(int key, Object value) {
	}

	public void setListener(USCRecognizerListener listener) {
		this.listener = listener;
	}

	public void setUserData(Map<Integer, List<String>> userData) {
		if (listener != null) {
			listener.onUploadUserData(userData == null ? new USCError(-1, "no user data") : null);
		}
	}

	public void start() {
		pcm.clear();
		recording = true;
		if (listener != null) {
			listener.onRecognizerStart();
		}
	}

	public void writePcmData(byte[] data, int offset, int length) {
		if (recording) {
			byte[] part = new byte[length];
			System.arraycopy(data, offset, part, 0, length);
			pcm.add(part);
		}
	}

	public void stop() {
		if (!recording) {
			return;
		}
		recording = false;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		for (byte[] part : pcm) {
			for (byte b : part) {
				if (b != 0) {
					text.write(b);
				}
			}
		}
		if (listener != null) {
			listener.onRecordingStop(new ArrayList<byte[]>(pcm));
			listener.onResult(new String(text.toByteArray(), Charset.forName("UTF-8")), true);
			listener.onEnd(null);
		}
	}

	public void cancel() {
		recording = false;
		pcm.clear();
	}
}
