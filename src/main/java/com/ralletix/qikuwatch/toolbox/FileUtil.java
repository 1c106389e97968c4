package com.ralletix.qikuwatch.toolbox;

import android.os.Environment;

public class FileUtil {

	/**
	 * Root of the external storage, without a trailing separator.
	 */
	public static String getSDCardPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

}
