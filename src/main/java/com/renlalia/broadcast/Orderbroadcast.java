package com.renlalia.broadcast;

import com.renlalia.activity.CustomizeActivity;
import com.renlalia.v2.application.MGameApplication;

public class Orderbroadcast {

	/** Sends a command to the game server; its reply comes back to sender as what. */
	public static void sendCommand(CustomizeActivity sender, int what, String command, Object[] args) {
		MGameApplication.Instance().getClient().send(sender, what, command, args);
	}
}
