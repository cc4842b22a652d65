/*
 * Stateful wrapper around one HTTP GET stream. open() fills the stream, status and size fields.
 * read() and read_to_file() then pull from that stream, and close() resets the fields. The read
 * methods depend on a successful open() first.
 */
package com.brimedor.radarstop.util;

import com.brimedor.radarstop.cpp.Callback;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Inet
{
	public boolean is_connection()
	{
		return (Callback.GetNetworkStatus() != 0);
	}

	/**
	 * Returns false on a bad URL or any I/O error, leaving the earlier field values unchanged.
	 * size is -1 when the server sends no content length.
	 */
	public boolean open(String url)
	{
		boolean ret = false;
		try {
			URL u = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)u.openConnection();
			s = conn.getInputStream();
			status = conn.getResponseCode();
			size = conn.getContentLength();
			ret = true;
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * When no stream is open, s.close() throws and the catch skips the field resets.
	 */
	public void close()
	{
		try {
			s.close();
			s = null;
			status = 0;
			size = -1;
		} catch (Exception e) {
		}
	}

	public int get_http_status()
	{
		return status;
	}
	
	public int get_stream_size()
	{
		return size;
	}

	public int read(byte[] buff) throws IOException
	{
		return s.read(buff, 0, buff.length);
	}

	/**
	 * Copies the rest of the open stream into path and returns true only if it reached end of
	 * stream. The output file is closed here, but the input stream stays open for close().
	 */
	public boolean read_to_file(String path)
	{
		boolean ret = false;
		if (s != null) {
			byte[] b = new byte[TMP_BUF_SIZE];
			OutputStream os = createOutputStream(path);
			if (os != null) {
				int count;
				try {
					for (; ;) {
						count = s.read(b, 0, b.length);
						if (count == -1) break;
						os.write(b, 0, count);
					}
					ret = true;
				} catch (IOException e) {
				}
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
		return ret;
	}

	/**
	 * Returns null when the file cannot be created or opened; FileOutputStream truncates an
	 * existing file.
	 */
	private static OutputStream createOutputStream(String path)
	{
		File f = new File(path);
		BufferedOutputStream stream = null;
        try {
			if (!f.exists()) {
				f.createNewFile();
			}
			stream = new BufferedOutputStream(new FileOutputStream(f.getAbsolutePath()));
		} catch (IOException e) {
		}
		return stream;
	}
	
	private InputStream s = null;
	private int size = -1;
	private int status = 0;
	private static final int TMP_BUF_SIZE = 8192; 
}
