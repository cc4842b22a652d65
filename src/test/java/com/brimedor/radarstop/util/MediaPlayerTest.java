/*
 * Plays a sound through MediaPlayer under Robolectric, whose ShadowMediaPlayer is told each file's
 * duration and preparation delay, and advances the main looper so that playback can run. The
 * engine log inherited from EngineHost shows whether completion was reported with the player's id.
 */
package com.brimedor.radarstop.util;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brimedor.radarstop.EngineHost;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Sound playback for the engine; the host is told the sound file's media info. */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerTest extends EngineHost {
	private static final String SOUND = "/sdcard/Android/data/radarstop/App/warning.ogg";

	@Test
	public void aSoundPlaysToItsEndAndTellsTheEngine() throws Exception {
		// The sound is 800 ms long and takes 50 ms to prepare; idling for 1000 ms below covers
		// both, so playback reaches its end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new MediaInfo(800, 50));
		MediaPlayer player = new MediaPlayer(42);
		assertEquals(0, player.play(SOUND));
		assertTrue(player.isPlaying());
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertFalse(player.isPlaying());
		// The id given to the constructor comes back in the completion entry.
		assertEquals(Arrays.asList("completed 42"), engineLog("completed"));
		player.release();
	}

	@Test
	public void stopEndsASoundWhilePreparingOrPlaying() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new MediaInfo(800, 0));
		MediaPlayer player = new MediaPlayer(7);
		player.play(SOUND);
		player.stop();
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		// Stopping before the looper has run means completion is never reported.
		assertEquals(Collections.emptyList(), engineLog("completed"));
		player.play(SOUND);
		// After 100 of the 800 ms, the sound is still playing when stop is called.
		ShadowLooper.idleMainLooper(100, MILLISECONDS);
		assertEquals(0, player.stop());
		assertFalse(player.isPlaying());
		ShadowLooper.idleMainLooper(1000, MILLISECONDS);
		assertEquals(Collections.emptyList(), engineLog("completed"));
	}

	@Test
	public void aFileThatCannotBeOpenedIsRefused() {
		MediaPlayer player = new MediaPlayer(1);
		// No media info is registered for this path, and play is expected to refuse it with 1.
		assertEquals(1, player.play("/sdcard/none.ogg"));
		assertFalse(player.isPlaying());
	}
}
