/*
 * Checks the Http helpers against a JDK HttpServer on loopback at a free port, which is built
 * before each test and stopped after it. /soap records each request in seen and sends a fixed XML
 * reply, and /missing answers 404, so the tests can check both what the helpers send and that any
 * failure comes back as null.
 */
package com.brimedor.radarstop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Document;

/** The HTTP helpers against a server on this machine's loopback. */
public class HttpTest {
	private HttpServer server;
	/**
	 * seen holds the last /soap request as its method, SOAPAction, Content-Type and body, joined
	 * by spaces; an absent header shows as null.
	 */
	private String base, seen;

	@Before
	public void serve() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/soap", ex -> {
			seen = ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("SOAPAction") + " "
					+ ex.getRequestHeaders().getFirst("Content-Type") + " " + new String(ex.getRequestBody().readAllBytes(), "UTF-8");
			byte[] reply = "<reply><ok>1</ok></reply>".getBytes();
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.createContext("/missing", ex -> {
			// -1 tells HttpServer that no body follows, so the helpers get a bare 404.
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServing() {
		server.stop(0);
	}

	@Test
	public void postSendsHeadersAndXmlAndReturnsTheReply() {
		// Two header lines are passed, and the second has no colon. The expected seen checks the
		// SOAPAction value, the Content-Type the helper sets, and that the non-ASCII body arrives
		// decoded as UTF-8.
		assertEquals("<reply><ok>1</ok></reply>", Http.processRequest(base + "/soap", "<q>zażółć</q>", "SOAPAction:http://host.test/job/Ping\r\nnot a header"));
		assertEquals("POST http://host.test/job/Ping text/xml;charset=UTF-8 <q>zażółć</q>", seen);
		Document doc = Http.processRequestXml(base + "/soap", "<q/>", "");
		assertEquals("1", doc.getElementsByTagName("ok").item(0).getTextContent());
	}

	@Test
	public void getReturnsTheBody() {
		assertEquals("<reply><ok>1</ok></reply>", Http.processGetRequest(base + "/soap"));
		// A GET carries neither header and has an empty body, which gives two nulls and a trailing
		// space.
		assertEquals("GET null null ", seen);
	}

	@Test
	public void anythingButA200GivesNull() {
		assertNull(Http.processRequest(base + "/missing", "<q/>", ""));
		assertNull(Http.processRequestXml(base + "/missing", "<q/>", ""));
		assertNull(Http.processGetRequest(base + "/missing"));
		// Port 1 on loopback is expected to refuse the connection, so a failure to connect must
		// also give null.
		assertNull(Http.processRequest("http://127.0.0.1:1/soap", "<q/>", ""));
	}
}
