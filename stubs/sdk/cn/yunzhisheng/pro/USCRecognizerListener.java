package cn.yunzhisheng.pro;

import cn.yunzhisheng.common.USCError;

import java.util.List;

/**
 * Stand-in for the speech SDK's recognizer listener (not served by any registry here).
 */
public interface USCRecognizerListener {
	void onResult(String result, boolean isLast);

	void onEnd(USCError error);

	void onVADTimeout();

	void onUpdateVolume(int volume);

	void onUploadUserData(USCError error);

	void onRecognizerStart();

	void onRecordingStop(List<byte[]> pcmData);

	void onSpeechStart();
}
