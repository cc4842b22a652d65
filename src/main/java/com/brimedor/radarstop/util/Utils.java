/*
 * Device helpers: free RAM parsed from /proc/meminfo, free bytes on a filesystem through StatFs,
 * and recursive deletion of a file tree.
 */
package com.brimedor.radarstop.util;

import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Utils {
	
	/**
	 * A line such as "MemFree:   123456 kB" splits on single spaces into tokens ending
	 * "123456","kB", so the next-to-last token is the value in kB. Returns -1 when no such line
	 * exists or it cannot be parsed.
	 */
	public static long GetFreeMemory() {
		long ret = -1;
		try {
			RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
			String line;
			for (; ;) {
				line = reader.readLine();
				if (line == null)
					break;
				if (line.startsWith("MemFree")) {
					String[] tok = line.split(" ");
					ret = Long.parseLong(tok[tok.length - 2]);
					break;
				}
			}
			reader.close();
		} catch (IOException | IndexOutOfBoundsException | NumberFormatException e) {
			ret = -1;
		}
		return ret;
	}
	
	public static long GetFreeStorage(String path) {
		StatFs stat = new StatFs(path);
		// Both casts happen before multiplying, so 1,000,000 blocks of 4096 bytes gives
		// 4,096,000,000 instead of overflowing int.
		return ((long)stat.getAvailableBlocks()) * ((long)stat.getBlockSize());
	}
	
	/**
	 * Deletes children first, then path itself, and keeps going after a failure; the result is
	 * true only if every delete succeeded.
	 */
	public static boolean RecursiveDelete(File path) {
		boolean ret = true;
		if (path.isDirectory()) {
			for (File e : path.listFiles()) {
				ret = (RecursiveDelete(e) && ret);
			}
		}
		ret = (path.delete() && ret);
		return ret;
	}
}
