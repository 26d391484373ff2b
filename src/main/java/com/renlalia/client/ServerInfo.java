/*
 * Immutable description of one game server: its name, address, language and whether it is a
 * cross-battlefield server. That last flag is package-private and is read by ServerList.
 */
package com.renlalia.client;

public class ServerInfo {

	private final String name;
	private final String ip;
	private final int port;
	private final String language;
	final boolean crossBattlefield;

	public ServerInfo(String name, String ip, int port, String language, boolean crossBattlefield) {
		this.name = name;
		this.ip = ip;
		this.port = port;
		this.language = language;
		this.crossBattlefield = crossBattlefield;
	}

	public String getName() {
		return name;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getLanguage() {
		return language;
	}
}
