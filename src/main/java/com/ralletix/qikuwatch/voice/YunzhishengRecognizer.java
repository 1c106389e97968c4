/*
 * Wraps one static USCRecognizer that turns PCM audio into text and sends that text to friends
 * whose names it contains. initRecognizer must run first: it creates the recognizer, uploads the
 * current user's friend names as user data and installs a listener that tracks status and handles
 * results. recongnizerVoice feeds one buffer through start, write and stop, and onResult stores
 * the text, matches it against the friend list and passes any matches to CmdSyncTool.
 */
package com.ralletix.qikuwatch.voice;

import android.content.Context;
import android.text.TextUtils;

import cn.yunzhisheng.common.USCError;
import cn.yunzhisheng.pro.USCRecognizer;
import cn.yunzhisheng.pro.USCRecognizerListener;

import com.ralletix.qikuwatch.SmartWatchApplication;
import com.ralletix.qikuwatch.bluetooth.BluetoothLeService;
import com.ralletix.qikuwatch.bluetooth.CmdSyncTool;
import com.ralletix.qikuwatch.debug.Debugger;
import com.ralletix.qikuwatch.model.FirendModel;
import com.ralletix.qikuwatch.provider.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YunzhishengRecognizer {

	/**
	 * Moves from idle to recording on recognizer start, to recognizing when recording stops, and
	 * back to idle at onEnd, error or not.
	 */
	private static AsrStatus statue = AsrStatus.idle;
	private static List<String> names;
	private static USCRecognizer mRecognizer;

	public static String mRecognizerContent = null;

	public static void initRecognizer(Context context) {

		mRecognizer = new USCRecognizer(context, Config.appKey);
		mRecognizer.setOption(102, false);

		uploadThirdUserData();

		mRecognizer
				.setListener(new USCRecognizerListener() {

					@Override
					public void onResult(String result, boolean isLast) {
						log_Reader("get response voice text:" + result);
						if (!TextUtils.isEmpty(result)) {
							mRecognizerContent = result;
							// Each friend whose name or remark name appears in the text is
							// included once; with no match nothing is sent.
							List<FirendModel> firendModels = getRecognizerNamesId(result);
							log_Reader("get reconginzer name list:"
									+ firendModels.size());
							if (firendModels.size() > 0) {
								CmdSyncTool.sync_Recongizer_LetterChat_Content(
										firendModels, result);
							}
						} else {
							log_Reader("can't reconginzer anything!");
						}
					}

					@Override
					public void onEnd(USCError error) {
						log_Reader("onEnd recongnizer");
						statue = AsrStatus.idle;
						if (error != null) {
							log_Reader("onEnd recongnizer error:" + error.code);
							log_Reader("onEnd recongnizer error:" + error.msg);
						}
					}

					@Override
					public void onVADTimeout() {
						log_Reader("onVADTimeout");
						mRecognizer.stop();
					}

					@Override
					public void onUpdateVolume(int volume) {
					}

					@Override
					public void onUploadUserData(USCError error) {
						log_Reader("onUploadUserData");
						if (error == null) {
							log_Reader("onUploadUserData Succ");
						} else {
							log_Reader("onUploadUserData Error");
						}
					}

					@Override
					public void onRecognizerStart() {
						log_Reader("onRecognizerStart");
						statue = AsrStatus.recording;
					}

					@Override
					public void onRecordingStop(List<byte[]> pcmData) {
						log_Reader("onRecordingStop");
						statue = AsrStatus.recognizing;
						// 返回录音仪的PCM音频数据列表
					}

					@Override
					public void onSpeechStart() {
						log_Reader("onSpeakStart");
					}
				});

	}

	// 交给云之声进行转换
	public static void recongnizerVoice(byte[] PCMbytes) {

		// Clears the previous text first, even when the input is null or empty and no session is
		// started. mRecognizer must have been set by initRecognizer, since it is used here without
		// a null check.
		mRecognizerContent = null;

		if (PCMbytes != null && PCMbytes.length > 0) {
			mRecognizer.start();
			mRecognizer.writePcmData(PCMbytes, 0, PCMbytes.length);
			mRecognizer.stop();
		}
	}

	/**
	 * After this mRecognizer is null, so initRecognizer has to run again before recongnizerVoice
	 * can be used.
	 */
	public static void releaseRecongnizer() {
		if (mRecognizer != null) {
			mRecognizer.stop();
			mRecognizer.cancel();
			mRecognizer = null;
		}
		mRecognizerContent = null;
	}

	private static void uploadThirdUserData() {
		Map<Integer, List<String>> userDefineList = new HashMap<Integer, List<String>>();

		// The previous names list is emptied and replaced by a fresh one read from the friend
		// table.
		if (names != null) {
			names.clear();
			names = null;
		}
		names = getExtractNames();
		userDefineList.put(1, names);
		mRecognizer.setUserData(userDefineList);
	}

	private static List<String> getExtractNames() {
		List<String> names = new ArrayList<String>();

		List<FirendModel> firends = getMyFirendList();
		for (FirendModel firendModel : firends) {
			// A non-empty remark name takes precedence over the friend's name.
			names.add(TextUtils.isEmpty(firendModel.getRemarkname()) ? firendModel
					.getName() : firendModel.getRemarkname());
		}
		return names;
	}

	// 根据提取的人名获取该用户
	private static List<FirendModel> getRecognizerNamesId(String recognizeredContent) {
		List<FirendModel> tmpList = new ArrayList<FirendModel>();

		for (FirendModel firendModel : getMyFirendList()) {
			boolean name_find = recongnizerName(firendModel.getName(),
					recognizeredContent);
			boolean remark_find = recongnizerName(firendModel.getRemarkname(),
					recognizeredContent);
			if (name_find || remark_find) {
				tmpList.add(firendModel);
				Debugger.d(BluetoothLeService.TAG,
						"get recognizer user:" + firendModel.getName());
			}
		}
		return tmpList;
	}

	private static boolean recongnizerName(String key, String content) {
		// Null or empty keys never match, so friends without a remark name are compared only by
		// name.
		if (TextUtils.isEmpty(key)) {
			return false;
		}
		// Pattern.quote makes characters in the name match literally, so "A.B" cannot match "AxB";
		// find() succeeds if the name appears anywhere in the content.
		String regural = "(" + Pattern.quote(key) + "){1}";
		Pattern pattern = Pattern.compile(regural);
		Matcher matcher = pattern.matcher(content);
		return matcher.find();
	}

	// 根据提取的人名获取该用户
	public static FirendModel getRecognizerFirend(String username) {
		Debugger.d(BluetoothLeService.TAG, "prepare send firend:" + username
				+ " 's letter!");
		// Unlike the substring search used for results, this needs an exact match of name or
		// remark name and returns the first such friend, or null.
		for (FirendModel firendModel : getMyFirendList()) {
			if (firendModel.getName().equals(username)
					|| (firendModel.getRemarkname() != null
							&& firendModel.getRemarkname().equals(username))) {
				return firendModel;
			}
		}
		return null;
	}

	public static List<FirendModel> getMyFirendList() {
		// Reads tb_firend rows whose toid equals the session Uid, so the list belongs to the
		// logged-in user.
		String Uid = SmartWatchApplication.UserSession.Uid;
		Query dbProcesstor = new Query();
		List<FirendModel> firends = dbProcesstor.querylist(
				FirendModel.class, "tb_firend",
				"toid = ?", new String[] { Uid }, null);
		return firends;
	}

	/**
	 * 打印指令
	 * 
	 * @param print_msg
	 */
	private static void log_Reader(String print_msg) {
		// Each message goes both to the debug log and to the log file under the "r" label.
		Debugger.d(BluetoothLeService.TAG, print_msg);
		Debugger.writeLogtoFile("r", BluetoothLeService.TAG, print_msg);
	}

	enum AsrStatus {
		idle, recording, recognizing
	}
}
