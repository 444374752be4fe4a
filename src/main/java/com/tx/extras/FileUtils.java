package com.tx.extras;

import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * The app's cache folder, where ACache and ImageDownLoader keep their files; Settings shows its
 * size and "清理缓存" empties it.
 */
public class FileUtils {

	public static String getStorageDirectory() {
		return Environment.getExternalStorageDirectory().getPath() + "/nanfang";
	}

	/**
	 * Bytes in all files under f; 0 when it does not exist.
	 */
	public static long getFolderSize(File f) {
		File[] files = f.listFiles();
		if (files == null) return f.length();
		long size = 0;
		for (File c : files) size += getFolderSize(c);
		return size;
	}

	/**
	 * For example 0.0KB, 12.5KB, 1.2MB, 1.0GB.
	 */
	public static String getFormatSize(long size) {
		double kb = size / 1024.0;
		if (kb < 1024) return String.format(Locale.US, "%.1fKB", kb);
		if (kb < 1024 * 1024) return String.format(Locale.US, "%.1fMB", kb / 1024);
		return String.format(Locale.US, "%.1fGB", kb / 1024 / 1024);
	}

	/**
	 * Deletes the cache folder and forgets the pictures held in memory; ACache and ImageDownLoader
	 * create the folders again when they next write.
	 */
	public static void deleteFile() {
		delete(new File(getStorageDirectory()));
		ImageDownLoader.memoryCache.evictAll();
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		f.delete();
	}
}
