/*
 * Per-device hooks for the storage root path and a device unique ID.
 */
package com.brimedor.radarstop.device;

import android.content.Context;

public interface WrappFunc
{
	String getStorageDirectory();
	String getDeviceUniqueID(Context ctx);
}
