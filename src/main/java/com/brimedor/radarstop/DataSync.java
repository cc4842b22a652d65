/*
 * Copies files bundled in the APK assets to a storage root and keeps bundled maps there current.
 * StartupCheck unpacks the App tree and two Maps subtrees. It overwrites existing files only when
 * the stored app version code is below the installed one, and saves the new code only after every
 * copy succeeds. SyncMap reads a version from the first header-valid .ldf file of each map, in the
 * assets and on storage, then deletes, installs or replaces map directories so storage follows the
 * assets. HasNewMap reports whether that call installed anything.
 */
package com.brimedor.radarstop;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.brimedor.radarstop.assets.AssetEntry;
import com.brimedor.radarstop.assets.AssetList;
import com.brimedor.radarstop.util.MslScanner;
import com.brimedor.radarstop.util.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class DataSync {
	private final String PREFS_NAME = "DataSync", PREFS_APP_VER = "AppVer", MAP_INF = "MAP.INF", LDF_EXT = ".ldf";
	private final SharedPreferences prefs;
	private final AssetManager assets;
	private final AssetList al;
	private final File sdroot;
	private int pkg_ver;
	/**
	 * Set by SyncMap; false until it has run.
	 */
	private boolean new_map = false;

	public DataSync(Context ctx, String sdroot) {
		assets = ctx.getAssets();
		al = new AssetList(assets);
		this.sdroot = new File(sdroot);
		prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pkg_ver = 0;

		try {
			PackageManager pm = ctx.getPackageManager();
			this.pkg_ver = pm.getPackageInfo(ctx.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			/* error handled in pkg_ver check stage */
		}
	}

	public boolean StartupCheck() {
		// Example: stored 3 and installed 4 gives overwrite true; if the package lookup failed,
		// pkg_ver stays 0, which is never above the stored value, so nothing is overwritten.
		boolean overwrite = prefs.getInt(PREFS_APP_VER, 0) < pkg_ver;
		boolean ok = checkSubTree(Conf.APP_DIR, overwrite) && checkSubTree(Conf.MAP_DIR + "/komunikaty", overwrite)
				&& checkSubTree(Conf.MAP_DIR + "/MapaMapAddins", overwrite);

		if (ok) {
			File f = new File(sdroot, "LOGS");
			if (!f.exists()) f.mkdir();
			// Saved only when all three trees unpacked, so a failed copy is redone with overwrite
			// on the next start.
			prefs.edit().putInt(PREFS_APP_VER, pkg_ver).commit();
		}

		return ok;
	}

	private boolean checkSubTree(String path, boolean overwrite) {
		boolean ok = true;

		// Directories are created when missing; files are written when missing or when overwrite
		// is set, and the loop stops at the first failed unpack.
		for (AssetEntry e : al.getSubList(path)) {
			File fe = new File(this.sdroot, e.filename);
			if (e.is_dir) {
				if (!fe.exists()) fe.mkdirs();
			} else if (overwrite || !fe.exists()) {
				ok = ok && unpack(e.filename, fe);
				if (!ok)
					break;
			}
		}

		return ok;
	}

	private boolean unpack(String asset_file, File fs_file) {
		boolean result = false;
		byte[] buf = new byte[8192];

		try (InputStream is = this.assets.open(asset_file);
				OutputStream os = new BufferedOutputStream(new FileOutputStream(fs_file), 8192)) {
			while (true) {
				int r = is.read(buf);
				// result becomes true only once the end of the asset stream is reached; an
				// IOException on open, read or write leaves it false.
				if (r == -1) {
					is.close();
					os.close();
					result = true;
					break;
				} else {
					os.write(buf, 0, r);
				}
			}
		} catch (IOException e) {/* result is already false */}

		return result;
	}

	public boolean HasNewMap() {
		return new_map;
	}

	public boolean SyncMap() {
		Map<String, Integer> amaps = new HashMap<String, Integer>();
		// Each MAP.INF marks a map directory, and that directory's name is the map's key, e.g.
		// Maps/X/MAP.INF gives map_path Maps/X and key X.
		ArrayList<AssetEntry> asset_map_names = al.find(".*/" + MAP_INF);

		/* scan asset maps list */
		for (AssetEntry e : asset_map_names) {
			MslScanner.Result res = new MslScanner.Result();
			String map_path = new File(e.filename).getParentFile().getPath();
			/* find at least one valid ldf header and stop */
			for (AssetEntry fe : al.getSubList(map_path)) {
				if (fe.filename.endsWith(LDF_EXT) && scanAsset(fe.filename, res))
					break;
			}
			// Maps whose header never passed both checks are left out of amaps, so they are
			// neither installed nor compared.
			if (res.checksum_ok && res.endianess_ok) {
				String name = new File(e.filename).getParentFile().getName();
				amaps.put(name, res.version);
			}
		}

		Map<String, Integer> fmaps = new HashMap<String, Integer>();
		File f = new File(this.sdroot, Conf.MAP_DIR);

		if (f.isDirectory()) {
			for (File e : f.listFiles()) {
				// On storage, .ldf files are looked for only one level down, inside subdirectories
				// of the map directory, and the search stops at the first header that passes both
				// checks.
				if (e.isDirectory() && new File(e, MAP_INF).exists()) {
					MslScanner.Result res = new MslScanner.Result();
					/* find at least one valid ldf header and stop */
					for (File pe : e.listFiles()) {
						if (pe.isDirectory()) {
							for (File fe : pe.listFiles()) {
								if (fe.getName().endsWith(LDF_EXT) && scanFile(fe, res))
									break;
							}
						}
						if (res.checksum_ok && res.endianess_ok)
							break;
					}
					if (res.checksum_ok && res.endianess_ok) {
						fmaps.put(e.getName(), res.version);
					}
				}
			}
		}

		Set<String> aset = amaps.keySet();
		Set<String> fset = fmaps.keySet();

		/* map in fs but missing in assets */
		Set<String> remove = new HashSet<String>(fset);
		// Only maps with a valid header on storage appear in fset, so a directory without one is
		// never removed by this step.
		remove.removeAll(aset);

		/* map in assets but missing in fs */
		Set<String> install = new HashSet<String>(aset);
		install.removeAll(fset);

		/* map in both assets and fs */
		Set<String> common = new HashSet<String>(aset);
		common.retainAll(fset);

		for (String name : remove) {
			Utils.RecursiveDelete(new File(f, name));
		}

		int install_count = 0;
		boolean ok = true;

		for (String name : install) {
			// Install uses overwrite false, so files already present are kept; a failure sets ok
			// false, but the remaining maps are still processed.
			if (checkSubTree(Conf.MAP_DIR + "/" + name, false))
				++install_count;
			else
				ok = false;
		}

		/* replace maps older than the bundled ones */
		for (String name : common) {
			// Example: storage version 3 and asset version 5 deletes the directory and unpacks it
			// again; equal or newer storage versions are kept.
			if (fmaps.get(name) < amaps.get(name)) {
				Utils.RecursiveDelete(new File(f, name));
				if (checkSubTree(Conf.MAP_DIR + "/" + name, false))
					++install_count;
				else
					ok = false;
			}
		}

		new_map = install_count > 0;

		return ok;
	}

	private boolean scanFile(File f, MslScanner.Result res) {
		boolean result = false;

		try {
			result = scanStream(new FileInputStream(f), res);
		} catch (IOException e) {
		}

		return result;
	}

	private boolean scanAsset(String f, MslScanner.Result res) {
		boolean result = false;

		try {
			result = scanStream(assets.open(f), res);
		} catch (IOException e) {
		}

		return result;
	}

	/**
	 * Reads one chunk of at most 100 bytes, which may come back shorter than the buffer, and lets
	 * MslScanner fill res from it; a read error returns false.
	 */
	private boolean scanStream(InputStream is, MslScanner.Result res) {
		byte[] buf = new byte[100];
		boolean result = false;

		try {
			is.read(buf);
			is.close();
			result = MslScanner.scanBuffer(buf, res);
		} catch (IOException e) {
		} finally {
			try { is.close(); } catch (IOException e) {}
		}

		return result;
	}
}
