/*
 * Stand-in for the autobahn WebSocket client (de.tavendo.autobahn), which is not served in this
 * form; only the members that util.WebSocket calls. The protocol work is Java-WebSocket's: the
 * handler's events arrive on that library's connection thread. The handler takes binary messages
 * only, so text messages are dropped.
 */
package de.tavendo.autobahn;

import java.net.URI;
import java.nio.ByteBuffer;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection {
	private volatile WebSocketClient client;

	/**
	 * Starts connecting and returns at once; the handler's onOpen or onClose tells how it went.
	 */
	public void connect(String uri, final WebSocketHandler handler, WebSocketOptions options) {
		WebSocketClient c = new WebSocketClient(URI.create(uri)) {
			@Override
			public void onOpen(ServerHandshake handshake) {
				handler.onOpen();
			}

			@Override
			public void onMessage(ByteBuffer bytes) {
				byte[] payload = new byte[bytes.remaining()];
				bytes.get(payload);
				handler.onBinaryMessage(payload);
			}

			@Override
			public void onMessage(String message) {
			}

			@Override
			public void onClose(int code, String reason, boolean remote) {
				handler.onClose(code, reason);
			}

			@Override
			public void onError(Exception ex) {
			}
		};
		client = c;
		c.connect();
	}

	public void disconnect() {
		WebSocketClient c = client;
		if (c != null)
			c.close();
	}

	public void sendBinaryMessage(byte[] payload) {
		client.send(payload);
	}

	public boolean isConnected() {
		WebSocketClient c = client;
		return c != null && c.isOpen();
	}
}
