/*
 * Stand-in for the autobahn WebSocket library's options (de.tavendo.autobahn), which is not
 * served in this form; only the members that util.WebSocket calls.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {
	/** Changes nothing here: WebSocketConnection drops text messages, raw or not. */
	public void setReceiveTextMessagesRaw(boolean enabled) {
	}
}
