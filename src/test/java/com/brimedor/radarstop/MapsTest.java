/*
 * Exercises DataSync's map sync between the bundled assets and the app's files folder, and
 * MslScanner's header check that decides how stored maps are treated. Tests build stored maps with
 * storeMap, whose .ldf is a synthetic header from header, then call sync, which requires SyncMap
 * to succeed and returns whether a new map was installed. No engine runs here, so the class does
 * not extend EngineHost.
 */
package com.brimedor.radarstop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.brimedor.radarstop.util.MslScanner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Bundled maps kept in step on storage, and the .ldf header rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MapsTest {
	private static final String BUNDLED = "Maps/Placeholder", LDF = "Data/placeholder.ldf";
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final File root = ctx.getFilesDir(), maps = new File(root, "Maps");

	/** A header that MslScanner accepts: 0xFFFE at 0x0E, the checksum of bytes 0..19 at 0x14. */
	private static byte[] header(int version) {
		// 0x44 bytes is the shortest buffer the scanner accepts. Little-endian order stores 0xFFFE
		// as byte 0xFE at 0x0E and byte 0xFF at 0x0F.
		ByteBuffer bb = ByteBuffer.allocate(0x44).order(ByteOrder.LITTLE_ENDIAN);
		// Those two bytes are the only nonzero ones in 0..19, so the checksum is 0x1FD × 0x75 =
		// 509 × 117 = 59553.
		bb.putShort(0x0e, (short) 0xfffe).putInt(0x14, (0xfe + 0xff) * 0x75).putInt(0x40, version);
		return bb.array();
	}

	private File storeMap(String name, byte[] ldf) throws Exception {
		File map = new File(maps, name);
		// The Data folder is made first, since Files.write does not create parent folders.
		new File(map, "Data").mkdirs();
		Files.write(new File(map, "MAP.INF").toPath(), "Name=stored\n".getBytes());
		Files.write(new File(map, "Data/stored.ldf").toPath(), ldf);
		return map;
	}

	private boolean sync() {
		DataSync ds = new DataSync(ctx, root.getPath());
		assertTrue(ds.SyncMap());
		return ds.HasNewMap();
	}

	@Test
	public void bundledMapIsInstalledWhenStorageLacksIt() throws Exception {
		assertTrue(sync());
		for (String file : new String[] {"MAP.INF", LDF})
			assertArrayEquals(ctx.getAssets().open(BUNDLED + "/" + file).readAllBytes(),
					Files.readAllBytes(new File(root, BUNDLED + "/" + file).toPath()));
		assertFalse("nothing new the second time", sync());
	}

	@Test
	public void onlyAnOlderStoredVersionIsReplaced() throws Exception {
		File stored = storeMap("Placeholder", header(1));
		assertFalse(sync());
		assertTrue(new File(stored, "Data/stored.ldf").exists());

		// A lower version marks the stored copy as older, so this sync replaces the whole folder
		// and drops its stored.ldf.
		storeMap("Placeholder", header(0));
		assertTrue(sync());
		assertFalse("the old copy is gone", new File(stored, "Data/stored.ldf").exists());
		assertTrue(new File(root, BUNDLED + "/" + LDF).exists());
	}

	@Test
	public void storedMapsNoLongerBundledAreDeletedUnlessTheirHeaderFails() throws Exception {
		File gone = storeMap("Withdrawn", header(3));
		byte[] broken = header(3);
		// Clearing byte 0x0E breaks the 0xFFFE mark, so the scanner rejects the header and this
		// folder survives the sync.
		broken[0x0e] = 0;
		File unknown = storeMap("Unknown", broken);
		sync();
		assertFalse(gone.exists());
		assertTrue(unknown.exists());
	}

	@Test
	public void aMapThatFailsToCopyIsNotReportedAsNew() throws Exception {
		new File(maps, "Placeholder").mkdirs();
		// A plain file named Data sits where the copy needs a folder, so copying fails.
		new File(maps, "Placeholder/Data").createNewFile();
		DataSync ds = new DataSync(ctx, root.getPath());
		assertFalse(ds.SyncMap());
		assertFalse(ds.HasNewMap());
	}

	@Test
	public void scannerChecksMarkChecksumAndLength() {
		MslScanner.Result res = new MslScanner.Result();
		assertTrue(MslScanner.scanBuffer(header(7), res));
		assertEquals(7, res.version);

		byte[] mark = header(7);
		// Changing the mark's high byte fails the endianness check.
		mark[0x0f] = 0x7f;
		assertFalse(MslScanner.scanBuffer(mark, res));
		assertFalse(res.endianess_ok);

		byte[] sum = header(7);
		// Byte 0x10 lies outside the mark but inside bytes 0..19, so only the checksum stops
		// matching.
		sum[0x10] = 1;
		assertFalse(MslScanner.scanBuffer(sum, res));
		assertTrue(res.endianess_ok);
		assertFalse(res.checksum_ok);

		// One byte short of 0x44, the buffer is refused, and the result's version reads 0 rather
		// than the 7 from the first scan.
		assertFalse(MslScanner.scanBuffer(new byte[0x43], res));
		assertEquals(0, res.version);
	}
}
