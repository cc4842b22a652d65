/*
 * Wraps an Android MediaPlayer for native code that holds the handle h. play() prepares a file
 * asynchronously and the prepared listener starts it. The playing flag links the two, so a stop()
 * during preparation keeps the sound from starting. When playback ends, the completion listener
 * clears the flag and calls the native completed(h).
 */
package com.brimedor.radarstop.util;

import java.util.concurrent.atomic.AtomicBoolean;

public class MediaPlayer {

	/**
	 * handle is passed back unchanged to completed() so the native side can tell which player
	 * finished.
	 */
	public MediaPlayer(long handle) {
		this.h = handle;
		p.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(android.media.MediaPlayer mp) {
				// A stop() while preparing cleared playing, so the sound is not started.
				if (playing.get()) mp.start();
			}
		});
		p.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(android.media.MediaPlayer mp) {
				playing.set(false);
				MediaPlayer.completed(h);
			}
		});
	}
	
	/**
	 * Returns 0 once preparation is queued and 1 if reset, setDataSource or prepareAsync throws;
	 * playback itself starts later in onPrepared.
	 */
	public int play(String path) {
		stop();
		try {
			p.reset();
			p.setDataSource(path);
			p.prepareAsync();
			this.playing.set(true);
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}
	
	/**
	 * Clearing playing also cancels a pending start from onPrepared; always returns 0.
	 */
	public int stop() {
		if (p.isPlaying()) p.stop();
		this.playing.set(false);
		return 0;
	}
	
	public boolean isPlaying() {
		return this.playing.get();
	}

	public void release() {
		p.release();
	}
	
	private static native void completed(long handle);
	
	private final android.media.MediaPlayer p = new android.media.MediaPlayer();
	private AtomicBoolean playing = new AtomicBoolean(false);
	private final long h;
}
