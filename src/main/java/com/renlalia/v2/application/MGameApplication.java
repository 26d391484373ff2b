/*
 * Application subclass kept as a static singleton. It holds the session objects the screens share:
 * the server list, client, user, world map tile, game resources, the login flags and the channel
 * values. Its onCreate runs before any screen and copies assets/config.properties into
 * MConsCalculate.propertiesMap, which the pay code and the server list read later.
 */
package com.renlalia.v2.application;

import android.app.Application;

import com.renlalia.client.Client;
import com.renlalia.client.GameResource;
import com.renlalia.client.MConsCalculate;
import com.renlalia.client.ServerList;
import com.renlalia.client.User;
import com.renlalia.client.WorldMapTile;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class MGameApplication extends Application {

	/**
	 * Set in onCreate, so Instance() returns null until the application has been created.
	 */
	private static MGameApplication instance;

	private ServerList server;
	private Client client;
	private User user;
	private WorldMapTile worldMapTile;
	/**
	 * Created eagerly, unlike the other session objects, which stay null until their setters run.
	 */
	private GameResource gameResource = new GameResource();
	private boolean olderAccount;
	private boolean isFirstLogin;
	// the channel's user, and the launch extras of the HTC store
	private String userId;
	private String key;
	private String gameId;
	private String pkgString;
	private String time;

	public static MGameApplication Instance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Properties config = new Properties();
		try {
			InputStream in = getAssets().open("config.properties");
			// load reads the stream as ISO-8859-1, so any other characters must be escaped in the
			// file.
			config.load(in);
			in.close();
		} catch (IOException e) {
			// Without the file, the app stops at start instead of running with no configuration.
			throw new IllegalStateException("assets/config.properties", e);
		}
		for (String name : config.stringPropertyNames()) {
			// Each entry is copied as a string, and a key already in the map is overwritten.
			MConsCalculate.propertiesMap.put(name, config.getProperty(name));
		}
	}

	public ServerList getServer() {
		return server;
	}

	public void setServer(ServerList server) {
		this.server = server;
	}

	public Client getClient() {
		return client;
	}

	public void setClient(Client client) {
		this.client = client;
	}

	public User getUser_2() {
		return user;
	}

	public void setUser(User user) {
		this.user = user;
	}

	public WorldMapTile getWorldMapTile() {
		return worldMapTile;
	}

	public void setWorldMapTile(WorldMapTile worldMapTile) {
		this.worldMapTile = worldMapTile;
	}

	public GameResource getGameResource() {
		return gameResource;
	}

	public void setOlderAccount(boolean olderAccount) {
		this.olderAccount = olderAccount;
	}

	public void setIsFirstLogin(boolean isFirstLogin) {
		this.isFirstLogin = isFirstLogin;
	}

	public String getUserId_2() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void setGameId(String gameId) {
		this.gameId = gameId;
	}

	public void setPkgString(String pkgString) {
		this.pkgString = pkgString;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
