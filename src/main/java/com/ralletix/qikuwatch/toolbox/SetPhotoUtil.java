package com.ralletix.qikuwatch.toolbox;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * System crop of the user photo; the result comes back to the activity with request code 3019.
 */
public class SetPhotoUtil {

	private static final int PHOTO_FOR_CROP = 3019;

	/** 裁剪后图片的路径 */
	public static String imagePath;

	/**
	 * Square crop of src written as PNG to dest.
	 */
	public static void doCrop(Activity activity, Uri src, Uri dest) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, dest);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, PHOTO_FOR_CROP);
	}

}
