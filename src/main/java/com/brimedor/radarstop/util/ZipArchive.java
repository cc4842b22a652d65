/*
 * Extracts a zip archive into the directory that contains it, returning one of the ZIPAR_* codes.
 * unzip() walks the entries, creating directories and writing file contents. It stops at the first
 * entry it cannot place.
 */
package com.brimedor.radarstop.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipArchive {

	/**
	 * Missing destination gives ZIPAR_DEST_NOT_EXISTS. Failures to create a path, an entry
	 * escaping the directory, or FileNotFoundException give ZIPAR_OPEN_ERR. Other IOExceptions
	 * give ZIPAR_READ_ERR. Files written before a failure stay on disk.
	 */
	public static int unzip(String zipfile)
	{
		int result = ZIPAR_OK;
		
		File destdir = new File(new File(zipfile).getAbsoluteFile().getParent());
		if (destdir.exists()) {
			ZipFile zf = null;
			OutputStream os = null;
			InputStream zs = null;
			try {
				zf = new ZipFile(new File(zipfile), ZipFile.OPEN_READ);
				Enumeration<? extends ZipEntry> en = zf.entries();
				ZipEntry ent = null;
				byte[] buf = new byte[TMP_BUF_SIZE];
				int size = 0;
				// Entries are counted with zf.size() and fetched from the enumeration in step.
				for (int i = 0, n = zf.size(); i < n; i++) {
					ent = en.nextElement();
					zs = zf.getInputStream(ent);
					File ofe = new File(destdir, ent.getName());
					// Reject entries that would be written outside the destination directory
					if (!ofe.getCanonicalPath().startsWith(destdir.getCanonicalPath() + File.separator)) {
						result = ZIPAR_OPEN_ERR;
						break;
					}
					if (ent.isDirectory()) {
						if (!ofe.exists()) {
							if (!ofe.mkdirs()) {
								result = ZIPAR_OPEN_ERR;
								break;
							}
						} else {
							// An existing directory entry must be writable, or extraction stops.
							if (!is_dir_rw(ofe)) {
								result = ZIPAR_OPEN_ERR;
								break;								
							}
						}
					} else {
						if (!ofe.exists()) {
							File p = ofe.getParentFile();
							if (!p.exists()) {
								if (!p.mkdirs()) {
									result = ZIPAR_OPEN_ERR;
									break;
								}
							}
							if (!ofe.createNewFile()) {
								result = ZIPAR_OPEN_ERR;
								break;
							}
						}
						// Existing files are overwritten, since FileOutputStream truncates them.
						os = new FileOutputStream(ofe);
						for (; ;) {
							size = zs.read(buf, 0, buf.length);
							if (size < 0) break;
							os.write(buf, 0, size);
						}
						os.close();
						os = null;
					}
					zs.close();
				}
			} catch (FileNotFoundException e) {
				result = ZIPAR_OPEN_ERR;
			} catch (IOException e) {
				result = ZIPAR_READ_ERR;
			} finally {
				// Also closes an entry stream left open when the loop broke out early.
				if (zs != null) {
					try { zs.close(); } catch (IOException ex) {}
				}
				if (os != null) {
				  try { os.close(); } catch (IOException ex) {}
				}
				if (zf != null) {
					try { zf.close(); } catch (IOException ex) {}
				}
			}
		} else {
			result = ZIPAR_DEST_NOT_EXISTS;
		}

		return result;	
	}
	
	private static final boolean is_dir_rw(File f) {
		return (f.exists() && f.isDirectory() && f.canWrite());
	}
	
	public static final int
		ZIPAR_OK = 0,
		ZIPAR_DEST_NOT_EXISTS = 1,
		ZIPAR_OPEN_ERR = 2,
		ZIPAR_READ_ERR = 3
	;

	private static final int TMP_BUF_SIZE = 8192;	
}
