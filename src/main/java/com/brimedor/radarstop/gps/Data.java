/*
 * Turns Android GPS data into colon-separated text records: GSV for satellites, RMC for a location
 * fix, and EVT for status events. Coordinates and measured values are truncated to integers, and
 * location fields that are missing are left empty so every record keeps the same field count.
 */
package com.brimedor.radarstop.gps;

import android.location.GpsSatellite;
import android.location.Location;
import android.os.Bundle;

public class Data
{
    public static final int COORD_MULT = 1000000;
    public static final int coordToInt(final double coord)
    {
        // The cast truncates toward zero: 52.2296756 becomes 52229675.
        return (int)(COORD_MULT * coord);
    }

    public static final String format(final Iterable<GpsSatellite> sats)
    {
        final StringBuilder buf = new StringBuilder();
        int cnt = 0;
        for (final GpsSatellite sat : sats)
        {
            ++cnt;
            buf.append(":").append(sat.getPrn());
            buf.append(":").append(sat.usedInFix()?1:0);
            buf.append(":").append((int)sat.getSnr());
            buf.append(":").append((int)sat.getAzimuth());
            buf.append(":").append((int)sat.getElevation());
        }
        // The count is known only after the loop, so it is inserted at the front, and GSV: is then
        // inserted before it; two satellites give GSV:2 followed by five fields each.
        buf.insert(0, cnt);
        buf.insert(0, "GSV:");
        return buf.toString();
    }

    //Internal GPS: [m/s] to [km/h]
    private static final int toKMH(final double v)
    {
        // A speed of 10 m/s gives 36 km/h, and the cast drops the fraction.
        return (int)(36.0 * v / 10.0);
    }

    public static final String format(final Location loc)
    {
        final StringBuilder buf = new StringBuilder();
        buf.append("RMC");
        buf.append(":").append(loc.getTime());
        buf.append(":").append(coordToInt(loc.getLatitude()));
        buf.append(":").append(coordToInt(loc.getLongitude()));
        // The separator is always written, so a fix without altitude yields an empty field, as in
        // RMC:t:lat:lon::.
        buf.append(":");  if (loc.hasAltitude() ) buf.append((int)loc.getAltitude());
        buf.append(":");  if (loc.hasSpeed()    ) buf.append(toKMH(loc.getSpeed()));
        buf.append(":");  if (loc.hasBearing()  ) buf.append((int)loc.getBearing());
        buf.append(":");  if (loc.hasAccuracy() ) buf.append((int)loc.getAccuracy());

        //satellites
        int sc = -1; final Bundle b = loc.getExtras();
        // A missing extras bundle or a missing satellites key both produce -1.
        if (b != null) sc = b.getInt("satellites", -1);
        buf.append(":").append(sc);

        // The record always ends with a trailing colon after the satellite count.
        buf.append(":");
        return buf.toString();
    }

    public static enum event {CONNECTED, DISCONNECTED, NOT_RESPONDING, FIX_ACQUIRED, FIX_LOST}
    public static final String format(final event ev)
    {
        StringBuilder buf = new StringBuilder();
        // The ordinal is sent, so CONNECTED is 0 and FIX_LOST is 4; reordering the enum changes
        // the codes.
        buf.append("EVT").append(":").append(ev.ordinal());
        return buf.toString();
    }
}
