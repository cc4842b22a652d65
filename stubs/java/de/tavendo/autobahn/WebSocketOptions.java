/*
 * Stand-in for the autobahn WebSocket library's options (de.tavendo.autobahn), which is not
 * served in this form; only the members that util.WebSocket calls.
 */
package de.tavendo.autobahn;

public class WebSocketOptions {
	private boolean receiveTextMessagesRaw;

	public void setReceiveTextMessagesRaw(boolean enabled) {
		receiveTextMessagesRaw = enabled;
	}
}
