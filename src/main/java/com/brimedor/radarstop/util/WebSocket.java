/*
 * Client over the autobahn WebSocket library that queues incoming binary messages for a pull-style
 * recv(). open() posts the connect call to the given Android Handler. ConnHandler clears the
 * connecting flag on open or close and appends each binary payload to stack. recv() copies bytes
 * out of those payloads in arrival order, keeping a partially read one in head and headofs across
 * calls.
 */
package com.brimedor.radarstop.util;

import android.os.Handler;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketHandler;
import de.tavendo.autobahn.WebSocketOptions;

import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

public class WebSocket {

	public WebSocket(Handler uihandler) {
		h = uihandler;
	}
	
	/**
	 * Library callbacks; on close, queued payloads are dropped, so bytes not yet read are lost.
	 */
	private class ConnHandler extends WebSocketHandler {
		
		@Override
		public void onClose(int code, String reason) {
			super.onClose(code, reason);
			setConnecting(false);
			stack.clear();
		}
		
		@Override
		public void onOpen() {
			super.onOpen();
			setConnecting(false);
		}
		
		@Override
		public void onBinaryMessage(byte[] payload) {
			// Appended at the end and taken from index 0 by next_buffer(), so the Stack is used
			// first-in first-out.
			stack.add(payload);
		}
	}
	
	private boolean isConnecting() {
		return connecting.get();
	}
	
	private void setConnecting(boolean b) {
		connecting.set(b);
	}
	
	/**
	 * Ignored while a connect is pending. Otherwise it drops the partially read buffer and
	 * schedules the connect on the handler's thread; returns 0 either way, and a connect exception
	 * only clears the flag.
	 */
	public int open(String host, int port) {
		if (!isConnecting()) {
			setConnecting(true);
			final WebSocketOptions opt = new WebSocketOptions();
			opt.setReceiveTextMessagesRaw(true);
			final String uri = String.format("ws://%s:%d", host, port);
			head = null;
			h.post(new Runnable() {
				@Override
				public void run() {
					try {
						conn.connect(uri, handler, opt);
					} catch (Exception e) {
						setConnecting(false);
					}
				}
			});
		}
		return 0;
	}
	
	public int close() {
		try {
			conn.disconnect();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}
	
	public int send(byte[] ptr) {
		conn.sendBinaryMessage(ptr);
		return ptr.length;
	}
	
	/**
	 * Fills ptr across payload boundaries. Example: queued payloads of 3 and 5 bytes and an 6-byte
	 * ptr give 3 then 3 bytes and return 6, leaving 2 bytes in head for the next call; returns 0
	 * when nothing is queued.
	 */
	public int recv(byte[] ptr) {
		int recvd = 0;
		int size = ptr.length;
		int ptrofs = 0;
		while ((size > 0) && (next_buffer() != null)) {
			int r = size;
			if (((head.length - headofs) < r)) r = head.length - headofs;
			System.arraycopy(head, headofs, ptr, ptrofs, r);
			headofs += r;
			recvd += r;
			ptrofs += r;
			size -= r;
		}
		return recvd;
	}
	
	/**
	 * Drops head once fully consumed and takes the next queued payload, resetting headofs; returns
	 * null when none is left.
	 */
	private byte[] next_buffer() {
		if ((head != null) && (head.length == headofs)) {
			head = null;
		}
		if ((head == null) && !stack.empty()) {
			head = stack.remove(0);
			headofs = 0;
		}
		return head;
	}
	
	public boolean opened() {
		return conn.isConnected();
	}
	
	private final WebSocketConnection conn = new WebSocketConnection();
	private final WebSocketHandler handler = new ConnHandler();
	private final Stack<byte[]> stack = new Stack<byte[]>();
	private byte[] head = null;
	private int headofs = 0;
	private AtomicBoolean connecting = new AtomicBoolean();
	
	private final Handler h;	
}
