/*
 * Holds one compile-time flag, set false, for GPS speed in knots.
 */
package com.brimedor.radarstop;

public class BuildProp {
	public static final boolean GPS_SPEED_IN_KNOTS = false;
}
