/*
 * Reads the "asset-list" text asset once, at construction, into AssetEntry objects and answers
 * queries over that in-memory list. Callers can get the whole list, the entries whose name starts
 * with a prefix, or the entries whose whole name matches a regex. An IOException is swallowed,
 * which keeps any lines parsed before it.
 */
package com.brimedor.radarstop.assets;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class AssetList {
	private static final String ASSET_LIST = "asset-list";

	private final ArrayList<AssetEntry> list = new ArrayList<AssetEntry>();

	public AssetList(AssetManager assets) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(assets.open(ASSET_LIST)));
            while (true) {
                String line = br.readLine();
                if (line == null)
                    break;
                // each line: type char ('d' for directory), separator, file name
                boolean isDir = line.charAt(0) == 'd';
                // Skips the type character and one separator, so "d maps" yields the directory
                // "maps".
                String name = line.substring(2);
                list.add(new AssetEntry(name, isDir));
            }
		} catch (IOException ex) {
		} finally {
			if (br != null)
				try {
					br.close();
				} catch (IOException ex) {
				}
		}
	}

	public ArrayList<AssetEntry> getList() {
		return list;
	}

	public ArrayList<AssetEntry> getSubList(String path) {
		ArrayList<AssetEntry> part = new ArrayList<AssetEntry>();
		for (AssetEntry e : list)
			if (e.filename.startsWith(path))
				part.add(e);
		return part;
	}

	public ArrayList<AssetEntry> find(String pattern) {
		// The later matches() call needs the whole file name to fit the pattern, not just part of
		// it.
		Pattern pat = Pattern.compile(pattern);
		ArrayList<AssetEntry> part = new ArrayList<AssetEntry>();
		for (AssetEntry e : list)
			if (pat.matcher(e.filename).matches())
				part.add(e);
		return part;
	}
}
