/*
 * Checks that positions and satellite data reach the engine as text lines between Callback.GpsOpen
 * and GpsClose, with Robolectric's LocationManager shadow feeding both. A custom shadow supplies
 * the GpsStatus the code reads, built from the GnssStatus a test puts in its static field last.
 * The fine location permission is granted before launch.
 */
package com.brimedor.radarstop.gps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.brimedor.radarstop.EngineHost;
import com.brimedor.radarstop.cpp.Callback;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/** Positioning. Robolectric refuses the GpsStatus calls above API 30, so this runs at 30. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 30, shadows = PositioningSdk30Test.LastGpsStatus.class)
public class PositioningSdk30Test extends EngineHost {
	/** The platform's part that Robolectric refuses: the GpsStatus of the last satellite status. */
	@Implements(LocationManager.class)
	public static class LastGpsStatus extends ShadowLocationManager {
		static GnssStatus last;

		@Implementation
		protected GpsStatus getGpsStatus(GpsStatus status) {
			// Built from whatever last holds at the time of the call; the status passed in is not
			// used.
			return GpsStatus.create(last, 0);
		}
	}

	@Override
	protected void beforeLaunch() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
	}

	private void simulate(Location loc) {
		shadowOf((LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(loc);
	}

	@Test
	public void locationsReachTheEngineBetweenOpenAndClose() throws Exception {
		Callback.GpsOpen();
		// Idling the main looper after open lets any work it posted run before a location is
		// simulated.
		shadowOf(Looper.getMainLooper()).idle();
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setTime(1000);
		loc.setLatitude(52.2296767);
		loc.setLongitude(-21.0122287);
		loc.setAltitude(110.5);
		loc.setSpeed(10);
		loc.setBearing(90);
		loc.setAccuracy(5);
		Bundle extras = new Bundle();
		extras.putInt("satellites", 7);
		loc.setExtras(extras);
		simulate(loc);
		Location bare = new Location(LocationManager.GPS_PROVIDER);
		bare.setTime(2000);
		simulate(bare);
		Callback.GpsClose();
		// Coordinates are degrees × 10^6 truncated toward zero, so 52.2296767 gives 52229676 and
		// -21.0122287 gives -21012228. Altitude 110.5 becomes 110 and speed 10 m/s becomes 10 ×
		// 3.6 = 36, followed by bearing 90, accuracy 5 and the 7 satellites from the extras. The
		// bare fix carries only a time, so it sends 0 coordinates, empty fields and -1 satellites.
		assertEquals(Arrays.asList("sendLocationEvent 3 EVT:0", "sendLocationEvent 3 EVT:3",
				"sendLocationEvent 1 RMC:1000:52229676:-21012228:110:36:90:5:7:", "sendLocationEvent 3 EVT:3",
				"sendLocationEvent 1 RMC:2000:0:0:::::-1:", "sendLocationEvent 3 EVT:4"), engineLog("send"));
	}

	@Test
	public void satellitesAreSentOnlyWhenEnabled() throws Exception {
		Callback.GpsOpen();
		shadowOf(Looper.getMainLooper()).idle();
		// One GPS satellite with id 12, signal 30.5 dB-Hz, elevation 45° and azimuth 180°, used in
		// the fix.
		LastGpsStatus.last = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 12, 30.5f, 45, 180, true, true, true, false, 0, false, 0).build();
		LocationManager lm = (LocationManager) launcher.getSystemService(Context.LOCATION_SERVICE);
		for (boolean enabled : new boolean[] {false, true, false}) {
			Callback.GpsEnableSatelliteData(enabled);
			for (GpsStatus.Listener l : shadowOf(lm).getGpsStatusListeners())
				l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
		// Only the middle, enabled round sends a line. It lists 1 satellite, id 12, a flag of 1,
		// the signal truncated to 30, then azimuth 180 ahead of elevation 45.
		assertEquals(Arrays.asList("sendLocationEvent 3 EVT:0", "sendLocationEvent 2 GSV:1:12:1:30:180:45"), engineLog("send"));
	}
}
