/*
 * Reads a bundled asset into one string and builds an asset URL for a file name; the two helpers
 * do not depend on each other.
 */
package com.ralletix.qikuwatch.toolbox;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class AssetUtil {

	public static String getTextStreamFromAsset(Context context,String fileName) {
		BufferedReader br = null;
		try {
			InputStreamReader in = new InputStreamReader(context.getAssets().open(fileName));
			br = new BufferedReader(in);
			String line = null;
			String buffer = "";
			// Lines are joined without their line breaks, so an asset with the lines "a" and "b"
			// yields "ab".
			while ((line = br.readLine()) != null) {
				buffer += line;
			}
			in.close();
			return buffer;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Reached when opening, reading or closing the asset fails; callers then get an empty
		// string rather than null.
		return "";
	}

	public static String getAssetPath(Context context, String filename) {
		StringBuilder sb = new StringBuilder();
		sb.append("file:///android_asset/").append(filename);
		return sb.toString();
	}

}
