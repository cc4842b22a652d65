/*
 * Reads device and system information through Callback's static methods while a Launcher runs,
 * with Robolectric shadows setting each input. It covers storage path, app name and version, time
 * zone, language, memory, free storage, network state, device id and the id source WrappFactory
 * picks per model. A test that changes JVM-wide defaults puts them back before it ends.
 */
package com.brimedor.radarstop.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.TelephonyManager;

import com.brimedor.radarstop.EngineHost;
import com.brimedor.radarstop.device.WrappFactory;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

/** Device and system info through Callback, as a running Launcher sets it up. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest extends EngineHost {
	@Test
	public void systemInfoServesTheEngine() throws Exception {
		File storage = Environment.getExternalStorageDirectory();
		assertEquals(storage + "/Android/data/radarstop", Callback.GetAppDataPath());
		assertEquals("radarstop", Callback.GetAppProduct());
		assertEquals("1.0", Callback.GetAppVersion());
		TimeZone zone = TimeZone.getDefault();
		Locale locale = Locale.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-03:30"));
			Locale.setDefault(new Locale("pl", "PL"));
			// The time zone is the offset in minutes: minus 3 h 30 min is -3.5 × 60 = -210.
			assertEquals(-210, Callback.GetTimeZone());
			assertEquals("pl", Callback.GetLanguage());
		} finally {
			// Restored in finally so a failed assertion cannot leave the zone and locale changed
			// for later tests in the same JVM.
			TimeZone.setDefault(zone);
			Locale.setDefault(locale);
		}
		assertTrue(Callback.GetFreeMemory() > 0);
		// With 100 total, 50 free and 20 available blocks, free storage counts only the 20
		// available blocks, times the block size.
		ShadowStatFs.registerStats(storage, 100, 50, 20);
		assertEquals(20L * new StatFs(storage.getPath()).getBlockSize(), Callback.GetFreeStorage());
	}

	@Test
	public void networkStatusIsNoneMobileOrWifi() {
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE));
		cm.setBackgroundDataSetting(true);
		// Each row holds a network type, whether that network is connected (1), and the expected
		// status: 0 none, 1 mobile, 2 wifi. A disconnected wifi gives 0, and so does a connected
		// type that is neither mobile nor wifi.
		int[][] cases = {{ConnectivityManager.TYPE_MOBILE, 1, 1}, {ConnectivityManager.TYPE_WIFI, 1, 2},
				{ConnectivityManager.TYPE_WIFI, 0, 0}, {ConnectivityManager.TYPE_BLUETOOTH, 1, 0}};
		for (int[] c : cases) {
			cm.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(c[1] == 1 ? DetailedState.CONNECTED : DetailedState.DISCONNECTED,
					c[0], 0, true, c[1] == 1 ? State.CONNECTED : State.DISCONNECTED));
			assertEquals(c[2], Callback.GetNetworkStatus());
		}
		// With background data off the status is 0 even though a network is active, and with no
		// active network it is 0 as well.
		cm.setBackgroundDataSetting(false);
		assertEquals(0, Callback.GetNetworkStatus());
		cm.setActiveNetworkInfo(null);
		assertEquals(0, Callback.GetNetworkStatus());
	}

	@Test
	public void deviceIdIsTheImeiWhileItMatchesTheCachedOne() {
		TelephonyManager tm = (TelephonyManager) launcher.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		assertEquals("356938035643809", Callback.GetIMEI());
		assertEquals("AF2D48F2495881AE", Callback.GetProcessedIMEI());
		// An id that differs from the one read first no longer matches the cached id, so no IMEI
		// is returned and the processed id becomes "unknown".
		shadowOf(tm).setDeviceId("356938035643810");
		assertNull(Callback.GetIMEI());
		assertEquals("unknown", Callback.GetProcessedIMEI());
	}

	@Test
	public void deviceIdIsTheWifiMacWithoutAnImei() {
		WifiManager wm = (WifiManager) launcher.getSystemService(Context.WIFI_SERVICE);
		// No device id is set here, so the wifi MAC address is returned in the IMEI's place.
		shadowOf(wm.getConnectionInfo()).setMacAddress("02:1a:11:f0:00:01");
		assertEquals("02:1a:11:f0:00:01", Callback.GetIMEI());
	}

	@Test
	public void devicesPickTheirIdSourceByModel() {
		String[][] cases = {{"Oyster500", "DoubleImeiFunc"}, {"MD7062HC2W2", "DoubleImeiFunc"}, {"MID12 v2", "Manta12Func"},
				{"Other", "DefaultFunc"}};
		// Only the model changes between rows; the manufacturer is the same for all four.
		ShadowBuild.setManufacturer("Manta Moltimedia");
		for (String[] c : cases) {
			ShadowBuild.setModel(c[0]);
			// The factory's choice is read from the simple class name of the object it returns.
			assertEquals(c[1], WrappFactory.Create().getClass().getSimpleName());
		}
	}
}
