/*
 * Runs the update check on a thread with its own looper. When message 1 reaches eventHandler on
 * the main thread, it builds the server list from the loaded config, stores it in the application
 * and replaces itself with the login screen.
 */
package com.renlalia.v2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.renlalia.client.MConsCalculate;
import com.renlalia.client.ServerList;
import com.renlalia.v2.application.MGameApplication;
import com.renlalia.widget.MyAutoUpdate;

/** The launcher: checks for a new version, then opens the login screen. */
public class LodingActivity extends Activity {

	public Handler eventHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// ServerList parses server_port with parseInt, so a missing port throws here.
				MGameApplication.Instance().setServer(new ServerList(MConsCalculate.propertiesMap));
				Intent intent = new Intent();
				intent.setClass(LodingActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Thread t = new Thread() {
			public void run() {
				// prepare gives the thread a looper for myLooper to return; loop then processes
				// that looper's messages, blocking this thread.
				Looper.prepare();
				new MyAutoUpdate(LodingActivity.this).check(Looper.myLooper());
				Looper.loop();
			}
		};
		t.start();
	}
}
