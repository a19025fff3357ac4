package com.evvenia.gup.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class UIUtils {
	/**
	 * Decodes a drawable as a bitmap near the asked size: it is sampled down by powers of two for
	 * as long as it stays at least width by height. The caller recycles the bitmap.
	 */
	public static Bitmap setViewBackground(Resources resources, int drawableId, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(resources, drawableId, options);
		int sampleSize = 1;
		while (options.outWidth / (sampleSize * 2) >= width && options.outHeight / (sampleSize * 2) >= height) {
			sampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeResource(resources, drawableId, options);
	}
}
