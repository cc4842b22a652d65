/*
 * Device functions for one tablet model. Storage is a fixed SD card path, and the unique ID is
 * read from a system file.
 */
package com.brimedor.radarstop.device;

import android.content.Context;

import java.io.RandomAccessFile;

class Manta01Func implements WrappFunc
{
	@Override //WrappFunc
	public String getStorageDirectory()
	{
		return "/mnt/sdcard";
	}

	@Override
	public String getDeviceUniqueID(Context ctx) {
		String output = null;
		try (RandomAccessFile reader = new RandomAccessFile("/data/misc/wifi/gps_uuid", "r"))
		{
			// Strips colons, then drops the first character, so "x12:34" becomes "1234". Any
			// failure leaves null.
			output = reader.readLine().replaceAll(":", "").substring(1);
			reader.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return output;
	}
}
