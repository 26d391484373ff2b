/*
 * Base of the screens that exchange messages with the game server. Client delivers each reply or
 * server message to the public handler, which runs on the main thread and passes the message and
 * its fields to the subclass's dispatch, so dispatch may touch views. The helpers read the shared
 * session objects from the application singleton and the pay code from the loaded config.
 */
package com.renlalia.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renlalia.client.Client;
import com.renlalia.client.GameResource;
import com.renlalia.client.MConsCalculate;
import com.renlalia.client.User;
import com.renlalia.v2.application.MGameApplication;

/**
 * A screen that talks to the game server: the Client hands each of its
 * messages to {@link #handler} with the message's fields as obj.
 */
public abstract class CustomizeActivity extends Activity {

	protected final String TAG = getClass().getSimpleName();

	protected ProgressDialog progress;

	public final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// A message whose obj is not a String array reaches dispatch with an empty array, so
			// strs is never null.
			dispatch(msg, msg.obj instanceof String[] ? (String[]) msg.obj : new String[0]);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		progress = new ProgressDialog(this);
	}

	public abstract void dispatch(Message msg, String[] strs);

	protected int getPayCode() {
		// A missing pay_code makes parseInt throw NumberFormatException.
		return Integer.parseInt(MConsCalculate.propertiesMap.get("pay_code"));
	}

	protected User getUser_2() {
		return MGameApplication.Instance().getUser_2();
	}

	protected GameResource getGameResource() {
		return MGameApplication.Instance().getGameResource();
	}

	protected Client getClient() {
		return MGameApplication.Instance().getClient();
	}
}
