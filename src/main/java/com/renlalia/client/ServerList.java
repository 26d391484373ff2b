package com.renlalia.client;

import java.util.Map;

/** The game servers, from the settings: the one configured is the one selected. */
public class ServerList {

	private final ServerInfo selected;

	public ServerList(Map<String, String> config) {
		selected = new ServerInfo(config.get("server_name"), config.get("server_ip"),
				Integer.parseInt(config.get("server_port")), config.get("server_language"),
				Boolean.parseBoolean(config.get("server_crossBattlefield")));
	}

	public ServerInfo getSelectedServer() {
		return selected;
	}

	public boolean currentServerIsCrossBattlefield() {
		return selected.crossBattlefield;
	}
}
