/*
 * Lists the points from a string array. A tap sends a join request with the account received as
 * intent extras, the MD5 of its password and the 1-based point. Only an ok reply to that request
 * finishes the screen; any other reply leaves the list shown so another point can be tried.
 */
package com.renlalia.v2;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.renlalia.R;
import com.renlalia.activity.CustomizeActivity;
import com.renlalia.broadcast.Orderbroadcast;
import com.renlalia.client.MConsCalculate;
import com.renlalia.utils.CacheMgr;

/**
 * The point to join on a cross-battlefield server: joins it, caches the account
 * for the login screen and answers 33.
 */
public class TemSelectActivity extends CustomizeActivity {

	private final int JOIN = 1;
	private final int CrossBattlefield_SelectPoint = 33;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String username = getIntent().getStringExtra("defaultUsername");
		final String password = getIntent().getStringExtra("defaultPassword");
		ListView points = new ListView(this);
		points.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
				getResources().getStringArray(R.array.points)));
		points.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The account is cached before the request goes out, so it is there whatever the
				// reply.
				CacheMgr.putCache("defaultUsername", username);
				CacheMgr.putCache("defaultPassword", password);
				// Tapping the first row joins point 1; the password goes out as 32 lower-case hex
				// digits, not as typed.
				Orderbroadcast.sendCommand(TemSelectActivity.this, JOIN, "join",
						new Object[] { username, MConsCalculate.getMD5Str(password), position + 1 });
			}
		});
		setContentView(points);
	}

	@Override
	public void dispatch(Message msg, String[] strs) {
		if (msg.what == JOIN && strs[0].equals("ok")) {
			setResult(CrossBattlefield_SelectPoint);
			finish();
		}
	}
}
