/*
 * Downloads a URL to a file on a background thread and lets other threads poll the result. start()
 * sets the status to connecting and launches a worker that runs download(). download() moves the
 * shared status through the rs* codes and publishes the byte count in progress. stop() raises the
 * canceled flag and waits for the worker to end. All three fields are atomics because the worker
 * writes them while caller threads read them.
 */
package com.brimedor.radarstop.util;

import com.brimedor.radarstop.cpp.Callback;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class AsyncWget {
	
	/**
	 * Holds one of the rs* codes below; getStatus() hands it to callers as a plain int.
	 */
	private final AtomicInteger status = new AtomicInteger(rsUnknow);
	/**
	 * Bytes written so far; download() updates it at most about once per second, not after every
	 * read.
	 */
	private final AtomicInteger progress = new AtomicInteger();
	/**
	 * Read by the worker only when it publishes progress, so a cancel takes effect at the next
	 * once-per-second check.
	 */
	private final AtomicBoolean canceled = new AtomicBoolean();
	
	private String url;
	private String path;
	
	private Thread th;
	
	private static final int rsUnknow = 0;
	private static final int rsOk = 1;
	private static final int rsConnecting = 2;
	private static final int rsDownloading = 3;
	private static final int rsNoInet = 4;
	private static final int rsNoUrl = 5;
	private static final int rsNoFilePath = 6;
	private static final int rsErrorCreateFile = 7;
	private static final int rsNoConnection = 8;

	public AsyncWget() {}
	
	/**
	 * Starts a download unless one is connecting or downloading; in that case nothing is launched
	 * and the running transfer is left alone.
	 */
	public void start(String url, String path) {
		if (isWorking()) {
			this.progress.set(rsNoConnection);
		} else {
			this.status.set(rsUnknow);
			this.url = url;
			this.path = path;
			this.th = new Thread(new Runnable() {
				@Override
				public void run() {
					download();
				}
			});
			// Set before the worker starts, so that a worker ending at once keeps its final status
			// and a stop() right after this start still cancels it.
			this.canceled.set(false);
			this.status.set(rsConnecting);
			this.th.start();
		}
	}
	
	/**
	 * Waits on join() until the worker reaches a cancel check, fails, times out or finishes, which
	 * can take over a second. Afterwards the status is forced back to rsUnknow, so the worker's
	 * final code is not kept.
	 */
	public void stop() {
		if (th != null) {
			this.canceled.set(true);
			try { this.th.join(); } catch (InterruptedException e) {}
			this.th = null;
			this.status.set(rsUnknow);
		}
	}

	/**
	 * Only the connecting and downloading codes count as busy; every end code (ok or an error)
	 * lets start() run again.
	 */
	public boolean isWorking() {
		int s = getStatus();
		return ((s == rsConnecting) || (s == rsDownloading));
	}

	public void reset() {
		this.status.set(rsUnknow);
	}

	public int getStatus() {
		return this.status.get();
	}

	public int getProgress() {
		return this.progress.get();
	}

	// Thread function:
	private void download() {
		// Checks run in order (URL, path, network, file, connection), and the first one that fails
		// sets its own rs* code and ends the worker.
		this.progress.set(0);
		
		URL surl = null;
		try { if (this.url != null) surl = new URL(this.url); } catch (MalformedURLException e) {}
		if (surl == null) {
			this.status.set(rsNoUrl);
			return;
		}
		if ((this.path == null) || (this.path.length() == 0)) {
			this.status.set(rsNoFilePath);
			return;
		}
		// The network state comes from the native Callback bridge, where 0 means no network.
		if (Callback.GetNetworkStatus() == 0) {
			this.status.set(rsNoInet);
			return;
		}
		
		FileOutputStream fs;
		try {
			// Opening with append=false truncates any existing file, and it happens before
			// connecting, so a failed connection leaves an empty file at the path.
			fs = new FileOutputStream(this.path, false);
		} catch (FileNotFoundException e1) {
			this.status.set(rsErrorCreateFile);
			return;
		}
		
		InputStream is;
		try {
			HttpURLConnection conn = (HttpURLConnection)surl.openConnection();
			// Timeouts are 10 s to connect and 20 s per read; a read timeout surfaces as an
			// IOException in the copy loop and becomes rsNoConnection.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			conn.setRequestMethod("GET");
			conn.connect();
			is = conn.getInputStream();
		} catch (IOException e) {
			try { fs.close(); } catch (Exception e1) {}
			this.status.set(rsNoConnection);
			return;
		}
		this.status.set(rsDownloading);

		byte buf[] = new byte[4096];
		long ptime = System.currentTimeMillis();
		try {
			for (long offset = 0; ; ) {
				int r = is.read(buf);
				if (r == -1) break;
				fs.write(buf, 0, r);
				offset += r;
				long ctime = System.currentTimeMillis();
				// Example: reads finishing at 0.4 s and 1.3 s publish only at 1.3 s, the first
				// point where more than 1000 ms have passed since the last update.
				if ((ctime - ptime) > 1000) {
					this.progress.set((int)offset);
					ptime = ctime;
					if (this.canceled.get()) throw new IOException("canceled");
				}
			}
		} catch (IOException e) {
			this.status.set(rsNoConnection);
			return;
		} finally {
			// Runs on success, cancel and error alike, so both streams are closed before the
			// worker ends; rsOk is set only when the loop reached end of stream.
			try { fs.close(); } catch (Exception e1) {}
			try { is.close(); } catch (Exception e1) {}
		}
		this.status.set(rsOk);
	}

}
