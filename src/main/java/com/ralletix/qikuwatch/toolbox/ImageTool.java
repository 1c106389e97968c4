package com.ralletix.qikuwatch.toolbox;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class ImageTool {

	/**
	 * Decodes a large drawable as RGB_565 straight from its raw stream, skipping density scaling,
	 * to keep memory low; the caller recycles it.
	 */
	public static Bitmap readLocalDrawable(Context context, int drawableRes) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(drawableRes);
		Bitmap bitmap = BitmapFactory.decodeStream(is, null, opt);
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

}
