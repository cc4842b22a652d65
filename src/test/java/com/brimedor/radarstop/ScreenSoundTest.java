/*
 * Checks the values AVCallback gives the engine from a running Launcher: view size, display
 * density, the main-thread handler, multitouch support and the music stream's volume as a percent.
 * It also checks that the exit alert is served on the thread that asks for it. beforeLaunch marks
 * multitouch as present before the Launcher is created.
 */
package com.brimedor.radarstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.brimedor.radarstop.cpp.AVCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The screen and sound services the engine calls through AVCallback. */
@RunWith(RobolectricTestRunner.class)
public class ScreenSoundTest extends EngineHost {
	@Override
	protected void beforeLaunch() {
		// Set before launch because the Launcher reads this feature while it is created;
		// HasMultitouch then reports 1.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
	}

	@Test
	public void screenAndVolumeServeTheEngine() throws Exception {
		View view = launcher.findViewById(R.id.MainView);
		assertEquals(view.getWidth(), AVCallback.GetScreenWidth());
		assertEquals(view.getHeight(), AVCallback.GetScreenHeight());
		// The same size has also reached the engine through setViewSize.
		assertTrue(engineLog().contains("setViewSize " + view.getWidth() + " " + view.getHeight()));
		DisplayMetrics dm = launcher.getResources().getDisplayMetrics();
		assertEquals(dm.xdpi, AVCallback.GetDpiX(), 0.01);
		assertEquals(dm.ydpi, AVCallback.GetDpiY(), 0.01);
		assertEquals(Looper.getMainLooper(), ((Handler) AVCallback.GetHandler()).getLooper());
		assertEquals(1, AVCallback.HasMultitouch());

		AudioManager am = (AudioManager) launcher.getSystemService(Context.AUDIO_SERVICE);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Volume is index × 100 / max in integer math; with a maximum of 15, index 7 gives 700 /
		// 15 = 46.
		assertEquals(7 * 100 / am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AVCallback.GetVolume());
	}

	@Test
	public void volumeIsSetAsAPercentClampedTo0To100() {
		AudioManager am = (AudioManager) launcher.getSystemService(Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		AVCallback.SetVolume(50, 1);
		// A percent converts the other way: with a maximum of 15, 50 gives 15 × 50 / 100 = 7.
		assertEquals(max * 50 / 100, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		AVCallback.SetVolume(150, 0);
		// Percents out of range are clamped first, so 150 sets the maximum and -5 sets 0.
		assertEquals(max, am.getStreamVolume(AudioManager.STREAM_MUSIC));
		AVCallback.SetVolume(-5, 0);
		assertEquals(0, am.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void alertBeforeExitIsServedOnTheCallersThread() throws Exception {
		// Called off the main thread, as the engine would call it; the call blocks while a looper
		// on that thread serves the alert.
		Thread engine = new Thread(() -> AVCallback.ShowAlertAndExit("Map", "The map is damaged"));
		engine.start();
		for (int i = 0; i < 500 && ShadowAlertDialog.getLatestAlertDialog() == null; ++i)
			Thread.sleep(10);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Map", shadowOf(alert).getTitle());
		assertEquals("The map is damaged", shadowOf(alert).getMessage());
		assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		// The button ends the process; the test ends the alert's looper instead.
		assertTrue(engine.isAlive());
		// Quitting that thread's looper lets the call return so the thread can be joined, with the
		// wait capped at 5 s.
		for (Looper looper : ShadowLooper.getAllLoopers())
			if (looper.getThread() == engine)
				looper.quit();
		engine.join(5000);
	}
}
