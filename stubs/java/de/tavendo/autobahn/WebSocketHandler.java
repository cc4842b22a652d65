/*
 * Stand-in for the autobahn WebSocket library's event handler (de.tavendo.autobahn), which is not
 * served in this form; only the events that util.WebSocket takes. Each does nothing here.
 */
package de.tavendo.autobahn;

public class WebSocketHandler {
	public void onOpen() {
	}

	public void onClose(int code, String reason) {
	}

	public void onBinaryMessage(byte[] payload) {
	}
}
