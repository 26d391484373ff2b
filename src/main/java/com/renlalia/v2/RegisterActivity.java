/*
 * Checks the typed account and password, sends a register request, and finishes with a result code
 * once the server answers ok. Whether the application holds a channel user id decides both the
 * request's arguments and the result that comes back. Only the plain case saves the account to the
 * default preferences, under the keys the login screen reads.
 */
package com.renlalia.v2;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.renlalia.R;
import com.renlalia.activity.CustomizeActivity;
import com.renlalia.broadcast.Orderbroadcast;
import com.renlalia.v2.application.MGameApplication;

/**
 * Registers a new account: answers 43 with the account saved for the login screen,
 * or, for a channel's user, binds the account to that user and answers 44.
 */
public class RegisterActivity extends CustomizeActivity {

	private final int REGISTER = 1;
	private final int T_LOGINCOMPLETED = 43;
	private final int GETNERNAME_91 = 44;

	private String username;
	private String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_layout);
		Button btnReg = findViewById(R.id.login_btn_reg);
		btnReg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.closeKeyboard(RegisterActivity.this);
				username = ((EditText) findViewById(R.id.login_txtUsr)).getText().toString().trim();
				password = ((EditText) findViewById(R.id.login_txtPwd)).getText().toString().trim();
				String channelUser = MGameApplication.Instance().getUserId_2();
				// Both fields are trimmed first, so a field of only spaces counts as empty and
				// gets its toast without any request being sent.
				if (username.length() == 0) {
					Utils.getToastShort(RegisterActivity.this, R.string.loading_48).show();
				} else if (password.length() == 0) {
					Utils.getToastShort(RegisterActivity.this, R.string.loading_49).show();
				} else if (channelUser == null) {
					Orderbroadcast.sendCommand(RegisterActivity.this, REGISTER, "register",
							new Object[] { username, password });
				} else {
					// A channel user's request carries two more fields: the pay code from the
					// config and the channel user id.
					Orderbroadcast.sendCommand(RegisterActivity.this, REGISTER, "register",
							new Object[] { username, password, getPayCode(), channelUser });
				}
			}
		});
	}

	@Override
	public void dispatch(Message msg, String[] strs) {
		if (msg.what != REGISTER) {
			return;
		}
		// Any first field other than ok is a failure and leaves the screen open for another try.
		if (!strs[0].equals("ok")) {
			Utils.getToastLong(this, R.string.reg_1).show();
		} else if (MGameApplication.Instance().getUserId_2() != null) {
			setResult(GETNERNAME_91);
			finish();
		} else {
			// commit writes synchronously, so the saved account is in place before the login
			// screen receives 43.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("pref_default_user_key", username)
					.putString("pref_default_pwd_key", password).commit();
			setResult(T_LOGINCOMPLETED);
			finish();
		}
	}
}
