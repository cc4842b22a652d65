/*
 * Follows the engine through a Launcher's life: init comes first, then the loop and resume. The
 * wake lock is held only while the activity is in front, and destroying the activity signals exit
 * and waits for the loop.
 */
package com.brimedor.radarstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.PowerManager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

/** Launcher hosts the engine. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends EngineHost {
	@Test
	public void runsTheEngineLoopWhileItLivesAndHoldsTheWakeLockInFront() throws Exception {
		// The same lock object is checked across pause and resume.
		PowerManager.WakeLock wakelock = ShadowPowerManager.getLatestWakeLock();
		List<String> log = engineLog();
		assertEquals("init", log.get(0));
		assertTrue(log.containsAll(Arrays.asList("loop -test", "signalResume")));
		assertTrue(wakelock.isHeld());

		controller.pause();
		assertFalse(wakelock.isHeld());
		assertTrue(engineLog().contains("signalPause"));
		controller.resume();
		assertTrue(wakelock.isHeld());

		controller.pause().stop().destroy();
		log = engineLog();
		// onDestroy returns only after the loop has.
		assertEquals(Arrays.asList("signalExit", "loop returned"), log.subList(log.size() - 2, log.size()));
	}
}
