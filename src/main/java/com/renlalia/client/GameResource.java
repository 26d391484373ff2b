/*
 * Holds the map's tile size and the build names, loaded from one of three string-array resources.
 */
package com.renlalia.client;

import android.content.res.Resources;

import com.renlalia.R;

public class GameResource {

	private final int[] tileSize = { 64, 32 };

	/** the builds of the user's tribe */
	String[] builds;

	/**
	 * Returns the array itself, so a change made by a caller is seen by every other caller.
	 */
	public int[] getTileSize() {
		return tileSize;
	}

	/**
	 * Each load replaces whatever builds an earlier load set.
	 */
	public void loadBuilds(Resources res) {
		builds = res.getStringArray(R.array.builds_1);
	}

	public void loadBuilds2(Resources res) {
		builds = res.getStringArray(R.array.builds_2);
	}

	public void loadBuilds3(Resources res) {
		builds = res.getStringArray(R.array.builds_3);
	}
}
