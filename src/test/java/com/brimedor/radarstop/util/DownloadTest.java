/*
 * Downloads from an HttpServer on the loopback address into the Launcher's cache folder, both
 * through AsyncWget's background download and through Inet's blocking stream calls. Each test gets
 * a fresh server on a free port that serves 100000 seeded random bytes as map.bin, with background
 * data turned on. AsyncWget is polled until it stops working, and then its status code is
 * compared.
 */
package com.brimedor.radarstop.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.brimedor.radarstop.EngineHost;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Downloads through AsyncWget and Inet, from a server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends EngineHost {
	/**
	 * Status codes that AsyncWget reports; 1 is success and each of the others names one failure.
	 */
	private static final int rsOk = 1, rsNoInet = 4, rsNoUrl = 5, rsNoFilePath = 6, rsErrorCreateFile = 7, rsNoConnection = 8;
	private final byte[] map = new byte[100000];
	private HttpServer server;
	private String url;
	private File dir;

	@Before
	public void serve() throws Exception {
		// Seed 1 gives the same bytes on every run, so a failure can be repeated.
		new Random(1).nextBytes(map);
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/map.bin", ex -> {
			// Sending the length in the headers lets the client know the body size, which Inet
			// reports as its stream size.
			ex.sendResponseHeaders(200, map.length);
			ex.getResponseBody().write(map);
			ex.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/map.bin";
		dir = launcher.getCacheDir();
		network(true);
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	private void network(boolean on) {
		shadowOf((ConnectivityManager) launcher.getSystemService(Context.CONNECTIVITY_SERVICE)).setBackgroundDataSetting(on);
	}

	private int download(String url, String path) throws Exception {
		AsyncWget wget = new AsyncWget();
		wget.start(url, path);
		// Polls every 10 ms for up to 10 s before the status is read.
		for (int i = 0; i < 1000 && wget.isWorking(); ++i)
			Thread.sleep(10);
		return wget.getStatus();
	}

	@Test
	public void aUrlIsSavedToAFile() throws Exception {
		File file = new File(dir, "map.bin");
		assertEquals(rsOk, download(url, file.getPath()));
		assertArrayEquals(map, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void eachFailureEndsInItsOwnStatus() throws Exception {
		String file = new File(dir, "map.bin").getPath();
		assertEquals(rsNoUrl, download(null, file));
		assertEquals(rsNoFilePath, download(url, ""));
		// The none folder does not exist, so the output file cannot be created.
		assertEquals(rsErrorCreateFile, download(url, new File(dir, "none/map.bin").getPath()));
		int closed;
		// Binding to port 0 and closing at once leaves a port nothing listens on, so the
		// connection is refused.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		assertEquals(rsNoConnection, download("http://127.0.0.1:" + closed + "/map.bin", file));
		network(false);
		assertEquals(rsNoInet, download(url, file));
	}

	@Test
	public void stopRightAfterStartCancelsTheDownload() throws Exception {
		server.createContext("/slow.bin", ex -> {
			ex.sendResponseHeaders(200, map.length);
			// 50 chunks of 2000 bytes with 50 ms between them take about 2.5 s, long enough for
			// stop to land mid-transfer.
			for (int i = 0; i < map.length; i += 2000) {
				ex.getResponseBody().write(map, i, 2000);
				ex.getResponseBody().flush();
				try { Thread.sleep(50); } catch (InterruptedException e) {}
			}
			ex.close();
		});
		File file = new File(dir, "slow.bin");
		AsyncWget wget = new AsyncWget();
		wget.start(url.replace("map", "slow"), file.getPath());
		wget.stop();
		// Stopping right after start leaves fewer than the full 100000 bytes in the file.
		assertTrue(file.length() < map.length);
	}

	@Test
	public void inetReadsAStreamToAFile() throws Exception {
		Inet inet = new Inet();
		assertTrue(inet.is_connection());
		assertTrue(inet.open(url));
		assertEquals(200, inet.get_http_status());
		assertEquals(map.length, inet.get_stream_size());
		File file = new File(dir, "inet.bin");
		assertTrue(inet.read_to_file(file.getPath()));
		assertArrayEquals(map, Files.readAllBytes(file.toPath()));
		inet.close();
		// After close the stream size reads -1, and open refuses a string that is not a URL.
		assertEquals(-1, inet.get_stream_size());
		assertFalse(inet.open("no url"));
	}
}
