/*
 * Immutable record of one asset-list entry: its file name and whether it is a directory.
 */
package com.brimedor.radarstop.assets;

public class AssetEntry {
	public final String filename;
	public final boolean is_dir;

	public AssetEntry(String filename, boolean is_dir) {
		this.filename = filename;
		this.is_dir = is_dir;
	}
}
