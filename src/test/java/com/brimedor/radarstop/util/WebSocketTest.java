/*
 * Connects util.WebSocket to a Java-WebSocket server on loopback that sends two binary messages as
 * soon as a client opens and queues each binary message it receives. The test reads the client's
 * buffered bytes through a small buffer, sends one message back and closes. It waits on latches,
 * the queue and short sleeps because the server and the client each run on their own threads.
 */
package com.brimedor.radarstop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The live data socket against a Java-WebSocket server on this machine's loopback. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	private final CountDownLatch sent = new CountDownLatch(1), started = new CountDownLatch(1);
	/**
	 * Port 0 asks the system for a free port.
	 */
	private final WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0)) {
		@Override
		public void onOpen(WebSocket conn, ClientHandshake handshake) {
			conn.send("first".getBytes());
			conn.send("second!".getBytes());
			sent.countDown();
		}

		@Override
		public void onMessage(WebSocket conn, ByteBuffer message) {
			received.add(new String(message.array(), message.position(), message.remaining()));
		}

		@Override
		public void onMessage(WebSocket conn, String message) {
		}

		@Override
		public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onError(WebSocket conn, Exception ex) {
		}

		@Override
		public void onStart() {
			started.countDown();
		}
	};

	@Test
	public void binaryMessagesGoBothWaysAndArriveInOrder() throws Exception {
		server.start();
		// Waiting for onStart makes sure the port is bound before the client connects.
		started.await(5, TimeUnit.SECONDS);
		com.brimedor.radarstop.util.WebSocket ws = new com.brimedor.radarstop.util.WebSocket(new Handler(Looper.getMainLooper()));
		assertEquals(0, ws.open("127.0.0.1", server.getPort()));
		// Runs whatever open posted to the main-looper Handler.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(sent.await(5, TimeUnit.SECONDS));
		// sent only shows that the server has queued both messages; the pause gives them time to
		// reach the client.
		Thread.sleep(500);
		assertTrue(ws.opened());

		StringBuilder got = new StringBuilder();
		byte[] buf = new byte[4];
		for (int n; (n = ws.recv(buf)) > 0;)
			got.append(new String(buf, 0, n)).append('|');
		// The 12 bytes of the two messages come back in 4-byte reads that ignore message
		// boundaries and keep only byte order. The loop ends once recv returns 0 or less.
		assertEquals("firs|tsec|ond!|", got.toString());

		assertEquals(5, ws.send("hello".getBytes()));
		assertEquals("hello", received.poll(5, TimeUnit.SECONDS));
		assertEquals(0, ws.close());
		// Closing finishes asynchronously, so opened() is polled for up to 5 s (500 × 10 ms).
		for (int i = 0; i < 500 && ws.opened(); ++i)
			Thread.sleep(10);
		assertFalse(ws.opened());
		server.stop();
	}
}
