/*
 * Like the other tablet variant, but reads the unique ID from a different system file under a
 * fixed SD card root.
 */
package com.brimedor.radarstop.device;

import android.content.Context;

import java.io.RandomAccessFile;

class Manta12Func implements WrappFunc
{

	@Override
	public String getStorageDirectory()
	{
		return "/mnt/sdcard";
	}

	@Override
	public String getDeviceUniqueID(Context ctx) {
		String output = null;
		try (RandomAccessFile reader = new RandomAccessFile("/data/misc/gps_uuid", "r"))
		{
			// "x12:34" becomes "1234". Any failure returns null.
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
