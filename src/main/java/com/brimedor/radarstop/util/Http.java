/*
 * Blocking HTTP helpers built on the Apache HttpClient. Each call builds a fresh client with a
 * single-connection manager for http on port 80 and https on port 443. processRequest() POSTs an
 * XML body and returns the response text, and processRequestXml() parses that text into a DOM.
 * openGetRequest() returns a GET response stream, which processGetRequest() reads into a string.
 * Every method reports a non-200 status or any exception as null.
 */
package com.brimedor.radarstop.util;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class Http {

	/**
	 * POSTs req as UTF-8 text/xml to conn with the extra headers, using an 8 s connect timeout and
	 * a 26 s socket timeout. Returns the body only on status 200 and null otherwise, including
	 * when headers is null, since the split then throws and the catch returns null.
	 */
	public static String processRequest(String conn, String req, String headers) {
		try {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpParams hp = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(hp, 8000);
			HttpConnectionParams.setSoTimeout(hp, 26000);
			ClientConnectionManager cm = new SingleClientConnManager(hp, schemeRegistry);
			HttpClient cl = new DefaultHttpClient(cm, hp);
			HttpPost post = new HttpPost(conn);
			// Headers come as CRLF-separated "Name:value" lines split at the first colon. Example:
			// "Accept: x\r\nbad" adds Accept with value " x", keeping the leading space, and skips
			// "bad" because it has no colon.
			String[] hdrs = headers.split("\r\n");
			for (String s : hdrs) {
				String[] kv = s.split(":", 2);
				if (kv.length > 1) {
					post.addHeader(kv[0], kv[1]);
				}
			}
			StringEntity ent = new StringEntity(req,"UTF-8");
			ent.setContentType("text/xml;charset=UTF-8");
			post.setEntity(ent);
			HttpResponse resp = cl.execute(post);
			if (resp.getStatusLine().getStatusCode() == 200) {
				StringBuilder sb = new StringBuilder();
				InputStreamReader rd;
				int readed;
				char[] b = new char[128];
				// The reader uses the platform default charset, not the charset the response
				// declares.
				rd = new InputStreamReader(resp.getEntity().getContent());
				for (; ;) {
					readed = rd.read(b, 0, b.length);
					if (readed == -1) break;
					sb.append(b, 0, readed);
				}
				rd.close();
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns null when the request fails, because a null body makes the StringReader constructor
	 * throw and the catch returns null.
	 */
	public static Document processRequestXml(String conn, String req, String headers) {
		try {
			String xmldata = processRequest(conn, req, headers);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the response
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
			}
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmldata)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same client setup as processRequest() but with a 4 s connect timeout. On status 200 it
	 * returns the live entity stream, which the caller owns and must close.
	 */
	public static InputStream openGetRequest(String conn) {
		try {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			HttpParams hp = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(hp, 4000);
			HttpConnectionParams.setSoTimeout(hp, 26000);
			ClientConnectionManager cm = new SingleClientConnManager(hp, schemeRegistry);
			HttpClient cl = new DefaultHttpClient(cm, hp);
			HttpGet get = new HttpGet(conn);
			HttpResponse resp = cl.execute(get);
			if (resp.getStatusLine().getStatusCode() == 200) {
				return resp.getEntity().getContent();
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads the whole GET body into a string with the platform default charset; a null stream from
	 * openGetRequest() gives null.
	 */
	public static String processGetRequest(String conn) {
		try {
			InputStream is = openGetRequest(conn);
			if (is != null) {
				StringBuilder sb = new StringBuilder();
				InputStreamReader rd;
				int readed;
				char[] b = new char[128];
				rd = new InputStreamReader(is);
				for (; ;) {
					readed = rd.read(b, 0, b.length);
					if (readed == -1) break;
					sb.append(b, 0, readed);
				}
				rd.close();
				return sb.toString();
			} else {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
	}
}
