package com.brimedor.radarstop.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.telephony.TelephonyManager;

/**
 * Default provider. The id comes from the IMEI, or else the WiFi MAC, and the chosen source is
 * cached in preferences.
 */
class DefaultFunc implements WrappFunc
{
	private static final String CACHE_LOCATION = "RadarStop";
	private static final String CACHED_USE_CONF    = "hid_use";	// location cached 'which' hid is used
	private static final String CACHED_IMEI_CONF   = "hid_imei";	// location cached imei
	private static final String CACHED_WIFI_CONF   = "hid_wifi";	// location cached wifi uuid

	@Override //WrappFunc
	public String getStorageDirectory()
	{
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	@Override //WrappFunc
	public String getDeviceUniqueID(Context ctx)
	{
		return getHid(ctx);
	}

	/**
	 * The first run picks a source and stores both raw values. Later runs return the cached value,
	 * or null if the current value differs; an empty current value still returns the cached one.
	 */
	private String getHid(Context c)
	{
		String hid = null;
		SharedPreferences pref = c.getSharedPreferences(CACHE_LOCATION, Context.MODE_PRIVATE);
		String cached_use = pref.getString(CACHED_USE_CONF, "");
		// cached_use is also empty when neither source was available before, so the choice is
		// retried on every call until one appears.
		if (empty(cached_use))
		{ // never computed way
			String imei = getImei(c);
			String wifi = getWifi(c);
			if (!empty(imei))
			{ // 1. check imei
				cached_use = CACHED_IMEI_CONF;
				hid = imei;
			}
			else if (!empty(wifi))
			{ // 2. if no imei check wifi
				cached_use = CACHED_WIFI_CONF;
				hid = wifi;
			}
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(CACHED_IMEI_CONF, imei);
			editor.putString(CACHED_WIFI_CONF, wifi);
			editor.putString(CACHED_USE_CONF, cached_use);
			editor.commit();
		}
		else
		{ // previous way cached - then check hid matching
			String cached = pref.getString(cached_use, "");
			if (!empty(cached))
			{ // cache value is not empty - check for hid matching
				String current;
				if (cached_use.equals(CACHED_IMEI_CONF))
					current = getImei(c);
				else // CACHED_WIFI_CONF
					current = getWifi(c);
				if (empty(current) || current.equals(cached))
				{ // hids identical - everything ok; on mismatch hid stays null
					hid = cached;
				}
			}
		}
		return hid;
	}

	/**
	 * Requires a non-null string; callers pass makeNonEmpty results or preference values with ""
	 * defaults.
	 */
	private static boolean empty(String s) { return s.length() == 0; }
	private static String makeNonEmpty(String s) { return (s == null) ? "" : s; }

	private static String getImei(Context c)
	{
    TelephonyManager m = (TelephonyManager)c.getSystemService(Context.TELEPHONY_SERVICE);
		return makeNonEmpty(m.getDeviceId());
	}
	private static String getWifi(Context c)
	{
    WifiManager m = (WifiManager)c.getSystemService(Context.WIFI_SERVICE);
		return makeNonEmpty(m.getConnectionInfo().getMacAddress());
	}
}
