/*
 * Stand-in for the account server that draco.DracoAsync posts its SOAP requests to, which can't be
 * had here. It keeps accounts in memory and answers the five operations DracoAsync sends, found by
 * their body elements, in the envelope shape DracoAsync reads: env:Body, the operation's response
 * element, then one element whose children are the result fields ("status" OK or ERROR first; a
 * refusal gives its reason in "message").
 * Start it:   java stubs/host/com/brimedor/radarstop/host/AccountServer.java [port]
 * and point the app at it with the system property draco.host=http://127.0.0.1:<port>
 */
package com.brimedor.radarstop.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AccountServer {
	private static final String SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private static class Account {
		String nick, passwd;
		final Set<String> devices = new HashSet<String>();
	}

	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final SecureRandom random = new SecureRandom();
	private final HttpServer server;

	public AccountServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/draco/ws/radar/rv", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		AccountServer s = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Account server stand-in on http://127.0.0.1:" + s.port());
	}

	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		StringBuilder reply = new StringBuilder();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Node body = f.newDocumentBuilder().parse(ex.getRequestBody()).getElementsByTagNameNS(SOAP, "Body").item(0);
			Element op = firstElement(body.getChildNodes());
			reply.append("<env:Envelope xmlns:env=\"").append(SOAP).append("\"><env:Body><ns:").append(op.getLocalName())
					.append("Response xmlns:ns=\"").append(op.getNamespaceURI()).append("\"><return>");
			List<String> fields = answer(op);
			for (int i = 0; i < fields.size(); i += 2)
				reply.append('<').append(fields.get(i)).append('>').append(escape(fields.get(i + 1))).append("</")
						.append(fields.get(i)).append('>');
			reply.append("</return></ns:").append(op.getLocalName()).append("Response></env:Body></env:Envelope>");
		} catch (Exception e) {
			code = 400;
			reply.setLength(0);
			reply.append(e);
		}
		byte[] b = reply.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
		ex.sendResponseHeaders(code, b.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b);
		}
	}

	/** The result fields as name, value, name, value..., the status first. */
	private static List<String> reply(String status, String... fields) {
		List<String> out = new ArrayList<String>(Arrays.asList("status", status));
		out.addAll(Arrays.asList(fields));
		return out;
	}

	private synchronized List<String> answer(Element op) {
		String email = field(op, "email");
		Account a = accounts.get(email);
		String name = op.getLocalName();
		if (name.equals("psRejestruj") ? a != null : a == null)
			return reply("ERROR", "message", a != null ? "email already registered" : "unknown email");
		switch (name) {
		case "psRejestruj":
			a = new Account();
			a.nick = field(op, "nick");
			a.passwd = field(op, "passwd");
			accounts.put(email, a);
			List<String> out = reply("OK", "nick", a.nick);
			NodeList profil = op.getElementsByTagNameNS("*", "profil");
			for (int i = 0; i < profil.getLength(); ++i) {
				out.add("profil");
				out.add(profil.item(i).getTextContent());
			}
			return out;
		case "psLogin":
			return a.passwd.equals(field(op, "passwd")) ? reply("OK", "nick", a.nick)
					: reply("ERROR", "message", "wrong password");
		case "radarRegister":
			a.devices.add(field(op, "hid"));
			return reply("OK", "nrSeryjny", field(op, "nrSeryjny"), "hid", field(op, "hid"));
		case "psDodajNick":
			a.nick = field(op, "nick");
			return reply("OK", "nick", a.nick);
		case "psGenerujHaslo":
			a.passwd = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
			return reply("OK", "passwd", a.passwd);
		default:
			throw new IllegalArgumentException("unknown operation " + name);
		}
	}

	private static Element firstElement(NodeList nodes) {
		for (int i = 0; i < nodes.getLength(); ++i)
			if (nodes.item(i) instanceof Element)
				return (Element) nodes.item(i);
		throw new IllegalArgumentException("no operation");
	}

	private static String field(Element op, String name) {
		Node n = op.getElementsByTagNameNS("*", name).item(0);
		return n == null ? "" : n.getTextContent();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
