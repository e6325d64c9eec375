/*
 * Reads fresh StatFs figures for the external storage on every call; nothing is cached.
 */
package com.dortanex.quickbox.util;

import android.os.Environment;
import android.os.StatFs;

/**
 * Space on the external storage, in bytes; 0 when it is not mounted.
 */
public class MemoryManager {

	private static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	private static StatFs getExternalStatFs() {
		return new StatFs(Environment.getExternalStorageDirectory().getPath());
	}

	public static long getAvailableExternalMemorySize() {
		if (!externalMemoryAvailable()) {
			return 0;
		}
		StatFs stat = getExternalStatFs();
		// The cast to long comes before the multiply to avoid int overflow: 1,000,000 free blocks
		// of 4096 bytes is 4,096,000,000, past the int range.
		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
	}

	/**
	 * Total minus available.
	 */
	public static long getUsedExternalMemorySize() {
		if (!externalMemoryAvailable()) {
			return 0;
		}
		StatFs stat = getExternalStatFs();
		// The subtraction is done in long too, before scaling by the block size.
		return ((long) stat.getBlockCount() - stat.getAvailableBlocks())
				* stat.getBlockSize();
	}
}
