/*
 * Drives the Android GPS provider and forwards its output as text records built by Data through
 * Call.sendLocationEvent, with id 1 for locations, 2 for satellite lists and 3 for events. Open
 * and Close register and remove the two listeners on the handler's thread, while the listeners
 * record when the last location and the last event arrived. A watchdog scheduled by Open
 * re-registers the listeners through onGpsSilent when events stop after the first fix. Start
 * begins a two-second loop that, once after the first fix, re-registers the listeners and calls
 * Open again on the next tick.
 */
package com.brimedor.radarstop.gps;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.brimedor.radarstop.cpp.Call;

import java.util.concurrent.atomic.AtomicBoolean;

public class Pooler
{
    private final Context ctx;
    /**
     * Created with the Looper of the thread that constructs the object, so all posted work runs
     * there.
     */
    private final Handler handler = new Handler();
    private LocationManager locationManager;

    /**
     * Zero distance and zero time request every update the provider delivers.
     */
    private static final long MINIMUM_DISTANCE_CHANGE_FOR_UPDATES = 0; //0 metres for update;
    private static final long MINIMUM_TIME_BETWEEN_UPDATES = 0; //0 milliseconds between updates
    private static final long PERIOD = 2000;
    /**
     * Gap without any event after which the watchdog treats the GPS as silent.
     */
    private static final long SILENT_TIME = 3000;
    /**
     * A location older than this at a satellite-status event is reported as FIX_LOST.
     */
    private static final long FIX_IDLE_TIME = 5000;

    //Location
    private long mLastLocationTimeMillis = 0;
    private long mLastEventMillis = 0;
    private Location mLastLocation = null;

    private AtomicBoolean sendSatelliteData = new AtomicBoolean(false);
    private AtomicBoolean firstfix = new AtomicBoolean(false);
    private AtomicBoolean wasReset = new AtomicBoolean(false);
    private AtomicBoolean reopenGPS = new AtomicBoolean(false);

    public Pooler(final Context androidApplicationContext) {
        ctx = androidApplicationContext;
    }

    public void Start()
    {
        installPeroid();
    }

    public boolean Open()
    {
        // Registration is posted rather than done directly, and it is skipped when listeners are
        // already registered.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager == null) {
                    locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
                    locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER, MINIMUM_TIME_BETWEEN_UPDATES,
                            MINIMUM_DISTANCE_CHANGE_FOR_UPDATES, locationListener);
                    locationManager.addGpsStatusListener(statusListener);

                    mLastEventMillis = SystemClock.elapsedRealtime();
                    send(3, Data.format(Data.event.CONNECTED));
                }
            }
        });

        // Reschedules itself every 3000 ms until Close or onGpsSilent leaves locationManager null
        // when it runs.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (locationManager != null)
                {
                    // Silence is only checked after the first fix, so a receiver still searching
                    // is never reset.
                    if (SystemClock.elapsedRealtime() - mLastEventMillis > SILENT_TIME && firstfix.get()) onGpsSilent();
                    handler.postDelayed(this, SILENT_TIME);
                }
            }
        }, SILENT_TIME);

        return true;
    }

    public void Close()
    {
        // Reports FIX_LOST only when listeners were registered, then drops the manager, which also
        // stops the watchdog.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (locationManager != null)
                {
                    locationManager.removeGpsStatusListener(statusListener);
                    locationManager.removeUpdates(locationListener);
                    send(3, Data.format(Data.event.FIX_LOST));
                    locationManager = null;
                }
            }
        });
    }

    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                mLastLocationTimeMillis = SystemClock.elapsedRealtime();
                mLastEventMillis = mLastLocationTimeMillis;
                mLastLocation = location;
                send(3, Data.format(Data.event.FIX_ACQUIRED));
                send(1, Data.format(location));
            }
        }
        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
            }
        }
        @Override
        public void onProviderEnabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                send(3, Data.format(Data.event.CONNECTED));
            }
        }
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (LocationManager.GPS_PROVIDER.equals(provider) && status == LocationProvider.OUT_OF_SERVICE) {
                send(3, Data.format(Data.event.NOT_RESPONDING));
            }
        }
    };

    private GpsStatus.Listener statusListener = new GpsStatus.Listener() {
        @Override
        public void onGpsStatusChanged(int eventType) {
            GpsStatus gst = locationManager.getGpsStatus(null);
            switch (eventType) {
                case GpsStatus.GPS_EVENT_FIRST_FIX: {firstfix.set(true);} break;
                case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
                    //Check for silence/lock
                    mLastEventMillis = SystemClock.elapsedRealtime();
                    if (mLastLocation != null) {
                        // With the last location at 10000 ms and this event at 16000 ms, the gap
                        // is 6000 ms, so FIX_LOST is sent.
                        final Data.event fixEvent = (mLastEventMillis - mLastLocationTimeMillis < FIX_IDLE_TIME) ? Data.event.FIX_ACQUIRED : Data.event.FIX_LOST;
                        send(3, Data.format(fixEvent));
                    }

                    // Satellite lists are sent only while EnableSatelliteData(true) is in effect,
                    // on every satellite-status event.
                    if (sendSatelliteData.get())
                    {
                        send(2, Data.format(gst.getSatellites()));
                    }
                }
                break;
            }
        }
    };

    public void EnableSatelliteData(final boolean enabled)
    {
        sendSatelliteData.set(enabled);
    }

    /**
     * Removes the listeners, then registers them again on a fresh manager and resets the silence
     * clock, so the watchdog waits a full interval again.
     */
    private void onGpsSilent()
    {
        if (locationManager != null)
        {
            locationManager.removeGpsStatusListener(statusListener);
            locationManager.removeUpdates(locationListener);
            locationManager = null;
        }

        locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                MINIMUM_TIME_BETWEEN_UPDATES,
                MINIMUM_DISTANCE_CHANGE_FOR_UPDATES,
                locationListener);
        locationManager.addGpsStatusListener(statusListener);
        mLastEventMillis = SystemClock.elapsedRealtime();
    }

    private void installPeroid()
    {
        // The first run happens at once on the calling thread and later runs come from the
        // handler, every PERIOD milliseconds.
        new Runnable()
        {
            public void run()
            {
                if (firstfix.get()) {
                    // This check comes before the reset below, so Open runs one tick, 2000 ms,
                    // after onGpsSilent; its registration step does nothing then because
                    // locationManager is set, but it schedules another watchdog.
                    if (reopenGPS.get()) {Open(); reopenGPS.set(false);}
                    // wasReset is never cleared, so this forced re-registration happens at most
                    // once per object.
                    if (!wasReset.get()) {wasReset.set(true); reopenGPS.set(true); onGpsSilent();}
                }
                handler.postDelayed(this, PERIOD);
            }
        }.run();
    }

    private void send(final int id, final String data)
    {
        // The id tells the receiver which record type data holds: 1 for RMC, 2 for GSV, 3 for EVT.
        Call.sendLocationEvent(id, data);
    }
}
