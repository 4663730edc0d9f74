/*
 * Formats a byte count with binary units (1024 steps) and at most one decimal digit.
 */
package com.lanvenor.autoupdater.utils;

import java.text.DecimalFormat;

public class FriendlySize {
	public static String friendlized(long size) {
		// For example, 1536 becomes "1.5KB" and 2048 becomes "2KB", and 5,000,000 bytes becomes
		// "4.8MB".
		DecimalFormat df = new DecimalFormat(".#");
		if (size < 0x400) {
			return size + "B";
		}
		if (size < 0x100000) {
			return df.format((double) size / 0x400) + "KB";
		}
		if (size < 0x40000000) {
			return df.format((double) size / 0x400 / 0x400) + "MB";
		}
		return df.format((double) size / 0x400 / 0x400 / 0x400) + "GB";
	}
}
