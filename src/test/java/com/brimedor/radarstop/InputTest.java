/*
 * Drives a running Launcher with key, touch and battery input and checks which lines reach the
 * engine's log. Keys go straight to onKeyDown and onKeyUp, touches go through onTouchEvent with
 * events built by touch, and battery status arrives as a broadcast. engineLog with prefixes idles
 * the main looper first, so work the Launcher posts is logged before each check.
 */
package com.brimedor.radarstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Keys, touches and the battery reach the engine. */
@RunWith(RobolectricTestRunner.class)
public class InputTest extends EngineHost {
	@Test
	public void keysArePassedOnceAndAllConsumed() throws Exception {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// Both the first press and its repeat (repeat count 1) return true, but only the first
		// reaches the engine, so the log holds one press and one release of key code 4, the back
		// key.
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertTrue(launcher.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent.changeTimeRepeat(back, 1, 1)));
		assertTrue(launcher.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		assertEquals(Arrays.asList("hardwareKeyPress 4", "hardwareKeyRelease 4"), engineLog("hardwareKey"));
	}

	/**
	 * Builds an event with one pointer per x,y pair in xy, with pointer ids 0, 1 and so on, so
	 * four values give two pointers. The other obtain arguments are zero, except both precisions,
	 * which are 1.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		PointerProperties[] props = new PointerProperties[n];
		PointerCoords[] coords = new PointerCoords[n];
		for (int i = 0; i < n; ++i) {
			props[i] = new PointerProperties();
			props[i].id = i;
			coords[i] = new PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesDragAndPinchReachTheEngine() throws Exception {
		launcher.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
		launcher.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 110, 120));
		// Shifting 1 left by 8 puts pointer index 1 into the action, so the second finger is the
		// one going down; the engine gets a 791 line at the two fingers' midpoint, (150, 100).
		launcher.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 100, 100, 200, 100));
		launcher.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 300, 100));
		launcher.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 150, 100));
		launcher.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100, 100, 200));
		launcher.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 100, 100, 200));
		// the gesture ended with the second finger: the first no longer drags
		launcher.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 120, 100));
		launcher.onTouchEvent(touch(MotionEvent.ACTION_UP, 120, 100));
		// The one-finger move reports its raw point (110, 120). The move after the second finger
		// lifts adds no line, and the release is at (120, 100).
		assertEquals(Arrays.asList("keyPress 200 100 100", "motionEvent 788 110 120", "motionEvent 791 150 100",
				"motionEvent 789 200 0", "motionEvent 790 200 0", "motionEvent 790 100 270", "keyRelease 100 120 100"),
				engineLog("k", "motionEvent"));
	}

	@Test
	public void batteryStatusIsPassedOnWithItsDefaults() throws Exception {
		launcher.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 40).putExtra("scale", 100)
				.putExtra("present", true).putExtra("plugged", 2));
		launcher.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
		// The bare intent has no extras, so level, scale and plugged fall back to -1, and present
		// falls back to false, which is sent as 0.
		assertEquals(Arrays.asList("sendBatteryStatus 40 100 1 2", "sendBatteryStatus -1 -1 0 -1"), engineLog("sendBattery"));
	}
}
