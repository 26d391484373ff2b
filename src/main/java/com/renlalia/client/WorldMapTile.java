package com.renlalia.client;

public class WorldMapTile {

	/** a cross-battlefield server shows the small map */
	public static boolean isMiniMap;

	private int width;
	private int height;

	public WorldMapTile(Client client) {
	}

	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
