/*
 * Holds the session's user: the credentials given to login, the flag given to svrLogin, and the
 * ids, builds and heroes that the server's replies fill in through package-private fields.
 */
package com.renlalia.client;

import java.util.ArrayList;

public class User {

	// filled from the server's userinfo by JsonParseUtil.setUserInfo
	int userID;
	int trideID;
	int logNum;
	private String username;
	private String password;
	private boolean logged;
	/**
	 * Both lists start empty rather than null, so their size is 0 until the server's lists arrive.
	 */
	ArrayList<Build> cityBuilds = new ArrayList<Build>();
	ArrayList<Hero> mapHero = new ArrayList<Hero>();

	/**
	 * The client argument is not kept.
	 */
	public User(Client client) {
	}

	public void login(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public void svrLogin(boolean logged) {
		this.logged = logged;
	}

	public String getUsername() {
		return username;
	}

	public int getUserID() {
		return userID;
	}

	public int getTrideID() {
		return trideID;
	}

	public int getLogNum() {
		return logNum;
	}

	public void SetCityBuilds(ArrayList<Build> cityBuilds) {
		this.cityBuilds = cityBuilds;
	}

	public void setMapHero(ArrayList<Hero> mapHero) {
		this.mapHero = mapHero;
	}
}
