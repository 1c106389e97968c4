/*
 * Relative directory names for the app's caches and saved pictures, all under "QikuWatch/".
 */
package com.ralletix.qikuwatch.pub;

public class CommonDir {
	public static final String CACHE_PATH = "QikuWatch/";
	public static final String CACHE_IMG_PATH = "QikuWatch/ImgCache/";
	public static final String CACHE_WEBVIEW_PATH = "QikuWatch/webCache/";
	public static final String CACHE_VIDEO_PATH = "QikuWatch/VideoCache/";
	public static final String CACHE_VOICE_PATH = "QikuWatch/VoiceCache/";
	public static final String CACHE_LOCAL_IMG_PATH = "QikuWatch/LocalImgCache/";
	/**
	 * Unlike the other paths, this one has no trailing slash, so a separator is needed before
	 * appending a file name.
	 */
	public static final String CACHE_VERSION_PATH = "QikuWatch/VersionCache";

	/**
	 * 图片保存目录
	 */
	public static final String APP_SAVE_DIR = CACHE_PATH + "picture/";
	

}
