/*
 * Decodes a drawable resource into a Bitmap with default options, giving null when it cannot be
 * decoded.
 */
package com.lanvenor.autoupdater.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ImageUtil {
	public static Bitmap readBitMap(Context context, int resId) {
		return BitmapFactory.decodeResource(context.getResources(), resId);
	}
}
