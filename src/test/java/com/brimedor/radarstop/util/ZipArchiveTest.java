/*
 * Builds small zip archives in a temporary folder and checks where ZipArchive.unzip writes their
 * entries. It also checks which result code unzip returns for a good archive, an escaping entry
 * and a missing archive.
 */
package com.brimedor.radarstop.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Map archives unpack beside themselves. */
public class ZipArchiveTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes maps/map.zip, where each file entry holds its own name as content and each entry
	 * ending in / is a bare folder. newFolder fails if maps already exists, so each test may call
	 * this only once.
	 */
	private String zip(String... entries) throws Exception {
		File zip = new File(tmp.newFolder("maps"), "map.zip");
		try (ZipOutputStream zs = new ZipOutputStream(new FileOutputStream(zip))) {
			for (String name : entries) {
				zs.putNextEntry(new ZipEntry(name));
				if (!name.endsWith("/"))
					zs.write(name.getBytes());
			}
		}
		return zip.getPath();
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(tmp.getRoot(), path).toPath()));
	}

	@Test
	public void filesAndFoldersLandBesideTheArchive() throws Exception {
		// Deep/er has no folder entry of its own, so unzip must create the parent folders itself.
		assertEquals(ZipArchive.ZIPAR_OK, ZipArchive.unzip(zip("Data/", "Data/a.ldf", "MAP.INF", "Deep/er/b.ldf")));
		assertEquals("Data/a.ldf", read("maps/Data/a.ldf"));
		assertEquals("MAP.INF", read("maps/MAP.INF"));
		assertEquals("Deep/er/b.ldf", read("maps/Deep/er/b.ldf"));
	}

	@Test
	public void anEntryThatEscapesTheFolderIsRefused() throws Exception {
		assertEquals(ZipArchive.ZIPAR_OPEN_ERR, ZipArchive.unzip(zip("../escaped.txt")));
		// The entry would land in the temporary root, one level above maps.
		assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
	}

	@Test
	public void aMissingArchiveOrFolderGivesAnErrorCode() throws Exception {
		assertEquals(ZipArchive.ZIPAR_READ_ERR, ZipArchive.unzip(new File(tmp.getRoot(), "none.zip").getPath()));
		// Here the archive's folder none does not exist, which gives a different code from a
		// missing archive in an existing folder.
		assertEquals(ZipArchive.ZIPAR_DEST_NOT_EXISTS, ZipArchive.unzip(new File(tmp.getRoot(), "none/none.zip").getPath()));
	}
}
