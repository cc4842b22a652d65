/*
 * Checks Callback's settings store, kept by section and key, and the system screens Callback opens
 * from the running Launcher. Each opened screen is read back as the next activity the Launcher
 * started.
 */
package com.brimedor.radarstop.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.brimedor.radarstop.EngineHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Settings and the system screens the engine opens through Callback. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends EngineHost {
	@Test
	public void settingsAreKeptPerSection() {
		Callback.StoreSetting("route", "avoid", "tolls");
		assertEquals("tolls", Callback.LoadSetting("route", "avoid"));
		// A key stored in one section is not visible from another, and a missing key reads as the
		// empty string, not null.
		assertEquals("", Callback.LoadSetting("sound", "avoid"));
		assertEquals("", Callback.LoadSetting("route", "speed"));
	}

	private void assertStarted(String action, String data) {
		Intent started = shadowOf(launcher).getNextStartedActivity();
		assertEquals(action, started.getAction());
		assertEquals(data, started.getDataString());
	}

	@Test
	public void systemScreensAreOpened() {
		assertSame(launcher, Callback.GetActivity());
		Callback.LaunchNetworkSettings();
		assertStarted(Settings.ACTION_WIFI_SETTINGS, null);
		Callback.LaunchLocationSettings();
		assertStarted(Settings.ACTION_LOCATION_SOURCE_SETTINGS, null);
		Callback.LaunchPhoneCall("112");
		assertStarted(Intent.ACTION_DIAL, "tel:112");
		Callback.LaunchUrl("https://example.org/map");
		assertStarted(Intent.ACTION_VIEW, "https://example.org/map");
	}

	@Test
	public void aMissingTargetAppIsIgnored() {
		// With activity checking on, starting an intent that no installed activity handles fails.
		// LaunchUrl has to catch that failure, start nothing and not throw.
		shadowOf(launcher.getApplication()).checkActivities(true);
		Callback.LaunchUrl("https://example.org/map");
		assertNull(shadowOf(launcher).getNextStartedActivity());
	}
}
