/*
 * Signs a player in to the selected server and loads their account before opening
 * GameSceneActivity. onCreate picks a sign-in route from the "pay_code" property: either the
 * username/password form or an external class reached through CommonUtils.sendCommand. It then
 * posts GETCONNECT, which opens the Client on a worker thread. Every later step lands in dispatch
 * under a message code, and most cases read a reply from strs and send the next command through
 * Orderbroadcast.sendCommand, naming the case that continues. The chain runs getkey, login and
 * userinfo, then city, build, queue, army, reward, hero and goods requests until DONE calls
 * gotoGame.
 */
package com.renlalia.v2;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renlalia.R;
import com.renlalia.activity.CustomizeActivity;
import com.renlalia.broadcast.Orderbroadcast;
import com.renlalia.client.Build;
import com.renlalia.client.Client;
import com.renlalia.client.Hero;
import com.renlalia.client.JsonParseUtil;
import com.renlalia.client.MConsCalculate;
import com.renlalia.client.MGameSecurity;
import com.renlalia.client.ServerInfo;
import com.renlalia.client.User;
import com.renlalia.client.WorldMapTile;
import com.renlalia.utils.CacheMgr;
import com.renlalia.v2.application.MGameApplication;

import java.util.ArrayList;
import java.util.Date;

import xiaoyi.earth.com.CommonUtils;
import xiaoyi.earth.com.ICallback;

/**
 * Relies on the inherited handler and progress dialog. Codes posted to handler are handled in
 * dispatch alongside server replies, since this activity registers itself as the client's command
 * listener.
 */
public class LoginActivity extends CustomizeActivity {

	/**
	 * Username and plain password of the current attempt, filled from the form, the saved
	 * preferences or a LOGIN message bundle. The password is hashed only when a command is built.
	 */
	private String defaultUsername;
	private String defaultPassword;
	/**
	 * Key from the getkey reply, stored by INIT. Every login path passes it to
	 * MGameSecurity.getCheckCodeFromJNI, so it has to be set before LOGIN, JOIN_OK or
	 * T_LOGINCOMPLETED runs.
	 */
	private String serverKey;
	/**
	 * Check code built from serverKey and the account name, sent lowercased as the third argument
	 * of login.
	 */
	private String myKey;

	/**
	 * These codes serve as Message.what values, as the codes sent with commands and, for some, as
	 * activity request or result codes, so each must stay distinct for the switch in dispatch.
	 * LOGIN is 0, the default what of a new Message.
	 */
	private final int LOGIN = 0;

	private final int LOGINCOMPLETED = 2;

	private final int LOGINCOMPLETED_OK = 34;

	private final int INIT = 1;
	private final int GETCITYBUILDLIST = 3;

	private final int GETUSERCITYS = 4;
	private final int GETTROOPS = 5;
	private final int GETTASKS = 6;
	private final int GETBUILDLIST = 7;
	private final int GETBUILDCOSTS2 = 8;
	private final int GETBUILDSCOMPLETED = 9;
	private final int GETCONNECT = 10;
	private final int USERCITYMILITARYSCIENCES = 11;
	private final int DISCONNECT = 12;
	private final int DONE = 13;
	private final int GETUTSQ = 22;

	private final int GETUBQ = 14;
	private final int TRIBECHOOSE = 18;
	private final int LOGINERR = 28;
	private final int GETARMIES = 29;
	private final int AUTOCREATEUSER = 15;

	private final int CrossBattlefield_NotRegistration = 30;
	private final int CrossBattlefield_Completed = 31;
	private final int CrossBattlefield_NotStarted = 32;
	private final int CrossBattlefield_SelectPoint = 33;
	private final int JOIN_OK = 35;
	private final int ERROR_COMMON = 36;
	private final int GETKEY = 37;
	private final int GETHERO = 38;
	private final int GETREWARD = 39;
	private final int GETGOODS = 40;
	private final int GETGOODS_OK = 41;

	private final int GETNERNAME = 42;
	private final int T_LOGINCOMPLETED = 43;

	private final int GETNERNAME_91 = 44;
	private final int GETOUT = 45;

	private final int LOGINERRUC = 46;
	private final int LOGINPREMNAME = 47;
	private final int LOGIN_1 = 48;

	/**
	 * Sign-in route read from the "pay_code" property in onCreate; it is 1 until then.
	 */
	private int payId = 1;
	/**
	 * Passed to the external class for route 31 and matched as a request code in onActivityResult,
	 * which then sends that class command 5.
	 */
	private int dpayCode = 1001;
	Editable usernameEdit;
	Editable passwordEdit;

	/**
	 * Outcome of the last login reply, read by LOGINCOMPLETED_OK.
	 */
	private boolean isLogged = false;
	/**
	 * Set when login answers -17 and the tribe choice opens. It is not cleared here, so after that
	 * a failed LOGINCOMPLETED_OK keeps the progress dialog showing.
	 */
	private boolean isCreate = false;
	private LinearLayout loginForm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.login_layout);

		Utils.debug(TAG, "Start");

		// parseInt throws NumberFormatException when "pay_code" is absent or not a number, so the
		// property must hold an integer.
		payId = Integer.parseInt(MConsCalculate.propertiesMap.get("pay_code"));
		loginForm = findViewById(R.id.login_linearlayout);
		// For routes 2 and 27 to 31 the form is hidden and sign-in goes to an external class named
		// by the string. The handler and the trailing codes passed with it are the cases that take
		// the result; for example, LOGINPREMNAME reads a user id from msg.obj.
		if (payId == 2) {
			loginForm.setVisibility(LinearLayout.GONE);
			CommonUtils.sendCommand(
					10002,
					"com.nd.commplatform.activity1.ND91Utils",
					this,
					3,
					handler,
					GETNERNAME_91,
					GETOUT);

		} else if (payId == 27) {

			loginForm.setVisibility(LinearLayout.GONE);
			CommonUtils.sendCommand(
					10002,
					"ucgamesdk.example.GameUtils",
					this,
					1,
					handler, LOGINPREMNAME, LOGINERRUC);
		} else if (payId == 28) {
			loginForm.setVisibility(LinearLayout.GONE);
			// Route 28 runs in two stages: command 5 reports a Boolean through the callback, and
			// only a true result goes on to command 2 with the handler codes.
			CommonUtils.sendCommand(
					10002,
					"com.freeskysdk.demo.FreeSkySdkDemo",
					this,
					5,
					new ICallback<Boolean>() {

						@Override
						public void callback(int arg0, Boolean arg1,
								Object... arg2) {
							if (arg1) {
								CommonUtils.sendCommand(
										10002,
										"com.freeskysdk.demo.FreeSkySdkDemo",
										LoginActivity.this,
										2,
										handler,
										LOGINPREMNAME,
										LOGINERRUC);
							}
						}
					});
		} else if (payId == 29) {
			loginForm.setVisibility(LinearLayout.GONE);
			CommonUtils.sendCommand(
					10002,
					"com.downjoy.activity.demo.DemoActivity",
					this,
					2,
					handler,
					LOGINPREMNAME,
					LOGINERRUC);
		} else if (payId == 30) {
			loginForm.setVisibility(LinearLayout.GONE);
			CommonUtils.sendCommand(
					10002,
					"com.sdk.inapp.DemoActivity",
					this,
					1,
					handler, LOGINPREMNAME, LOGINERRUC);
		} else if (getPayCode() == 31) {
			loginForm.setVisibility(LinearLayout.GONE);
			CommonUtils.sendCommand(
					10002,
					"com.example.dpaydemo.DpayUtils",
					this,
					1,
					dpayCode);
		}

		LinearLayout layout = findViewById(R.id.login_layout);

		Utils.AutoBackground(this, layout,
				getResources().getDrawable(R.drawable.main_2037_v),
				getResources().getDrawable(R.drawable.main_2037_h));
		// Cancelling the progress dialog exits the app with code 9, including a cancel through
		// progress.cancel() when the tribe choice is cancelled. Outside touches are ignored so
		// they cannot trigger that exit.
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.exitApp(9);
			}

		});
		progress.setCanceledOnTouchOutside(false);

		Button btnLogin = findViewById(R.id.login_btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Utils.closeKeyboard(LoginActivity.this);
				usernameEdit = ((EditText) findViewById(R.id.login_txtUsr))
						.getText();
				passwordEdit = ((EditText) findViewById(R.id.login_txtPwd))
						.getText();
				// An empty username gets the short toast and an empty password the long one. Only
				// when both hold text is LOGIN posted, with the trimmed values.
				if (usernameEdit.length() == 0) {
					Utils.getToastShort(LoginActivity.this, R.string.loading_48)
							.show();
				} else if (passwordEdit.length() == 0) {
					Utils.getToastLong(LoginActivity.this, R.string.loading_49)
							.show();
				} else {
					defaultPassword = passwordEdit.toString().trim();
					defaultUsername = usernameEdit.toString().trim();

					progress.setMessage(getResources().getString(
							R.string.login_check));
					progress.show();

					// The bundle keys must match the ones LOGIN reads in dispatch; a missing key
					// makes its trim() throw.
					Message message = new Message();
					message.what = LOGIN;
					Bundle data = new Bundle();
					data.putString("defaultUsername", defaultUsername);
					data.putString("defaultPassword", defaultPassword);
					message.setData(data);
					handler.sendMessage(message);
				}
			}
		});
		Button login_btn_reg = findViewById(R.id.login_btn_reg);
		login_btn_reg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				progress.dismiss();
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				// onActivityResult matches request code T_LOGINCOMPLETED and reruns init when the
				// result code is the same value.
				startActivityForResult(intent, T_LOGINCOMPLETED);

			}
		});

		TextView title = findViewById(R.id.login_svrname);
		title.setText(MGameApplication.Instance().getServer().getSelectedServer()
				.getName());
		// Starts the connection step in dispatch; the key request runs later from GETKEY, which
		// code 2400 posts.
		handler.sendEmptyMessage(GETCONNECT);
	}

	@Override
	public void onBackPressed() {
		Utils.exitApp(10);
	}

	/**
	 * Decides how to continue once the server key is known. It is called from INIT and again when
	 * registration returns T_LOGINCOMPLETED.
	 */
	private void init() {
		// The minimap flag follows the server type and is reset on every call.
		if (MGameApplication.Instance().getServer().currentServerIsCrossBattlefield()) {
			WorldMapTile.isMiniMap = true;
		} else {
			WorldMapTile.isMiniMap = false;
		}
		// Route 2 already started its external sign-in in onCreate, so only the dialog closes
		// here. Route 26 asks the server via GETNERNAME, and route 27 just hides the form. Every
		// other code, including 28 to 31, takes the saved-credential branch.
		if (payId == 2) {
			progress.dismiss();
		} else if (payId == 26) {
			loginForm.setVisibility(LinearLayout.GONE);
			handler.sendMessage(handler
					.obtainMessage(GETNERNAME));
		} else if (payId == 27) {
			loginForm.setVisibility(LinearLayout.GONE);

		} else {
			defaultUsername = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("pref_default_user_key", "");
			defaultPassword = PreferenceManager.getDefaultSharedPreferences(this)
					.getString("pref_default_pwd_key", "");
			// If either saved value is empty, the form stays for manual entry with the username
			// prefilled. If both are present, the form hides and LOGIN is posted as if the button
			// had been pressed.
			if (defaultUsername.equals("") || defaultPassword.equals("")) {
				progress.dismiss();
				if (defaultUsername != null && !defaultUsername.equals(""))
					((EditText) findViewById(R.id.login_txtUsr)).setText(defaultUsername);
			} else {
				loginForm.setVisibility(LinearLayout.GONE);
				progress.setMessage(getResources().getString(R.string.loading_50));
				Message message = new Message();
				message.what = LOGIN;
				Bundle data = new Bundle();
				data.putString("defaultUsername", defaultUsername);
				data.putString("defaultPassword", defaultPassword);
				message.setData(data);
				handler.sendMessage(message);
			}
		}
	}

	/**
	 * Checks run in order, so the request-70 case with result GETNERNAME_91 has to stay ahead of
	 * the general request-70 case.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Utils.debug("-----------------------", "resultCode="+resultCode);
		// Request 10 comes from TRIBECHOOSE. On OK, the chosen tribe (or -1 without the extra)
		// goes to autocreateuser with the hashed password, and AUTOCREATEUSER re-posts LOGIN on an
		// "ok" reply. On cancel, progress.cancel() fires the dialog's cancel listener, which
		// exits.
		if (resultCode == RESULT_OK && requestCode == 10) {
			int tribe = data.getIntExtra("tribe", -1);
			Orderbroadcast.sendCommand(
					this,
					AUTOCREATEUSER,
					"autocreateuser",
					new Object[] {defaultUsername, MConsCalculate.getMD5Str(defaultPassword.trim()),tribe,0});

		} else if (resultCode == RESULT_CANCELED && requestCode == 10) {
			progress.cancel();
		} else if (requestCode == CrossBattlefield_SelectPoint
				&& resultCode == CrossBattlefield_SelectPoint) {
			handler.sendEmptyMessage(JOIN_OK);
		} else if (requestCode == T_LOGINCOMPLETED
				&& resultCode == T_LOGINCOMPLETED) {
			progress.show();
			init();
		} else if (requestCode == 70
				&& resultCode == GETNERNAME_91) {

			handler.sendMessage(handler
					.obtainMessage(GETNERNAME_91));

		} else if (requestCode == 70) {
			// Comes from RegisterActivity opened by T_LOGINCOMPLETED. A GETOUT result on route 2
			// restarts external command 3 without result codes; any other result exits with code
			// 50.
			if (resultCode == GETOUT) {

				if (payId == 2) {
					CommonUtils.sendCommand(
							10002,
							"com.nd.commplatform.activity1.ND91Utils",
							this,
							3,
							handler);
				}
			} else {
				Utils.exitApp(50);
			}
		} else if (requestCode == dpayCode) {
			CommonUtils.sendCommand(
				10002,
				"com.example.dpaydemo.DpayUtils",
				this,
				5,
				handler,
				LOGINPREMNAME,
				LOGINERRUC);
		}

	}

	/**
	 * Runs on the GETCONNECT worker thread, given that thread's looper. Without an application
	 * instance or server list it returns to LodingActivity. Otherwise it replaces the Client, User
	 * and WorldMapTile, sizes the map, connects to the selected server's ip and port, and
	 * registers this activity for replies.
	 */
	private void getConnection(Looper looper) {

		if (MGameApplication.Instance() == null || MGameApplication.Instance().getServer() == null) {
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, LodingActivity.class);
			startActivity(intent);
			finish();
		} else {
			ServerInfo info = MGameApplication.Instance().getServer().getSelectedServer();

			MGameApplication.Instance().setClient(new Client());
			MGameApplication.Instance().setUser(new User(MGameApplication.Instance()
					.getClient()));
			MGameApplication.Instance().setWorldMapTile(new WorldMapTile(MGameApplication
					.Instance().getClient()));
			// tileSize[0] and tileSize[1] become the map's two dimensions.
			int[] tileSize = MGameApplication.Instance().getGameResource()
					.getTileSize();
			MGameApplication.Instance().getWorldMapTile()
					.setSize(tileSize[0], tileSize[1]);
			MGameApplication.Instance().getClient()
					.connect(info.getIp(), info.getPort());
			MGameApplication.Instance().getClient()
					.addCommandListener(LoginActivity.this);
			// Quitting before the thread reaches Looper.loop makes loop return at once, so the
			// thread ends after this method.
			looper.quit();
			// If the socket is already closed after connect, the disconnect dialog is shown.
			// Otherwise the server's language is kept in MConsCalculate.serverCode.
			if (MGameApplication.Instance().getClient().getSocket().isClientClosed()) {
				handler.sendEmptyMessage(DISCONNECT);
			} else {
				MConsCalculate.serverCode = info.getLanguage();
			}
		}

	}

	/**
	 * Alert after a failed connection: OK exits with code 11, and cancelling it, for example with
	 * back, exits with code 12.
	 */
	void disConnect() {
		progress.dismiss();
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.loading_55))
				.setMessage(getResources().getString(R.string.loading_56));
		b.setPositiveButton(
				getResources().getString(R.string.server_btnOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						Utils.exitApp(11);
					}
				}).create();
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.exitApp(12);
			}
		});
		b.show();

	}

	/**
	 * Same exit-only alert as disConnect with different text, used when the pfinfo reply carries
	 * an error other than -1 or -7.
	 */
	void closeDialog() {
		progress.dismiss();
		AlertDialog.Builder b = new AlertDialog.Builder(this)
				.setTitle(getResources().getString(R.string.msg_184))
				.setMessage(getResources().getString(R.string.htc_9));
		b.setPositiveButton(
				getResources().getString(R.string.server_btnOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
						Utils.exitApp(11);
					}
				}).create();
		b.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				Utils.exitApp(12);
			}
		});
		b.show();

	}

	/**
	 * Saves the username reported by the server user object and the plain password, so init can
	 * sign in automatically next time. It then opens GameSceneActivity and finishes this activity.
	 */
	void gotoGame() {
			PreferenceManager
					.getDefaultSharedPreferences(LoginActivity.this)
					.edit().putString("pref_default_user_key",
							getUser_2().getUsername()).commit();
			PreferenceManager
					.getDefaultSharedPreferences(LoginActivity.this)
					.edit().putString("pref_default_pwd_key",
							defaultPassword).commit();
		Intent intent = new Intent();
		intent.setClass(LoginActivity.this, GameSceneActivity.class);
		startActivity(intent);
		progress.dismiss();
		LoginActivity.this.finish();
	}

	/**
	 * State machine of the screen: most cases send one command whose reply returns under the code
	 * given, so a case's name need not match the data it parses. For example, GETBUILDLIST parses
	 * the citybuildlist reply and GETGOODS parses heroes from userheros. Cases reached only
	 * through handler messages leave strs unread.
	 */
	@Override
	public void dispatch(Message msg, final String[] strs) {
		switch (msg.what) {

		case LOGIN: {
			Utils.debug("--------------start-------------");

			defaultUsername = msg.getData().getString("defaultUsername")
					.trim();
			defaultPassword = msg.getData().getString("defaultPassword")
					.trim();
			// Only the hash goes to the server; the raw text stays in defaultPassword for gotoGame
			// and AUTOCREATEUSER.
			String password = MConsCalculate.getMD5Str(defaultPassword);
			myKey = MGameSecurity.getCheckCodeFromJNI(serverKey,
					defaultUsername);
			Utils.debug("myKey:"+myKey);
			Orderbroadcast.sendCommand(this, LOGINCOMPLETED, "login",
					new Object[] { defaultUsername, password,
							myKey.toLowerCase() });
			MGameApplication.Instance().setOlderAccount(true);
			getUser_2().login(defaultUsername, password);
		}
			break;
		case INIT: {
			// In the getkey reply, strs[0] is the key every later check code is built from.
			serverKey = strs[0];
			Utils.debug("serverKey:" + serverKey);

			init();

		}
			break;
		case LOGINCOMPLETED: {

			// strs[0] "ok" in any case marks success; otherwise strs[1] is an error code. -17
			// opens the tribe choice, -34 first fetches b_starttime for
			// CrossBattlefield_NotStarted to show, and "0" goes to case 969. Each listed code
			// returns early, so only success and unknown codes reach LOGINCOMPLETED_OK.
			if (strs[0].toLowerCase().equals("ok")) {
				isLogged = true;
			} else if (strs[1].equals("-17")) {
				isCreate = true;
				handler.sendEmptyMessage(TRIBECHOOSE);
				return;
			} else if (strs[1].equals("-28")) {
				handler.sendEmptyMessage(LOGINERR);
				return;
			} else if (strs[1].equals("-32")) {
				handler.sendEmptyMessage(CrossBattlefield_NotRegistration);
				return;
			} else if (strs[1].equals("-33")) {
				handler.sendEmptyMessage(CrossBattlefield_Completed);
				return;
			} else if (strs[1].equals("-34")) {
				Orderbroadcast.sendCommand(this, CrossBattlefield_NotStarted,
						"b_starttime", new Object[] {});
				return;
			} else if (strs[1].equals("-35")) {
				handler.sendEmptyMessage(CrossBattlefield_SelectPoint);
				return;
			} else if (strs[1].equals("-56")) {
				progress.dismiss();
				Toast.makeText(this, R.string.new_103, Toast.LENGTH_LONG).show();
				handler.sendEmptyMessage(ERROR_COMMON);
				return;
			} else if (strs[1].equals("-72")) {
				progress.dismiss();
				Toast.makeText(this, R.string.tt_17, Toast.LENGTH_LONG).show();
				return; 
			} else if (strs[1].equals("0")) {
				handler.sendEmptyMessage(969);
				return;
			} else {
				isLogged = false;
			}
			handler.sendEmptyMessage(LOGINCOMPLETED_OK);
		}
			break;
		case LOGINCOMPLETED_OK: {

			// svrLogin is told the outcome either way; only success goes on to userinfo.
			MGameApplication.Instance().getUser_2().svrLogin(isLogged);
			if (isLogged) {
				progress.setMessage(getResources().getString(
						R.string.login_getuserinfo));
				Orderbroadcast.sendCommand(this, GETUSERCITYS, "userinfo",
						new Object[] {});
			} else {
				if (!isCreate) {
					progress.dismiss();
				}
			}
		}
			break;
		case GETUSERCITYS: {

			// Tribe ids 1 and 2 load their own build sets; every other id, 0 included, loads the
			// third.
			JsonParseUtil.setUserInfo(strs[0], MGameApplication.Instance().getUser_2());
			if (getUser_2().getTrideID() == 1) {

				getGameResource().loadBuilds(this.getResources());
			} else if (getUser_2().getTrideID() == 2) {
				getGameResource().loadBuilds2(this.getResources());
			} else {
				getGameResource().loadBuilds3(this.getResources());
			}
			Orderbroadcast.sendCommand(this, GETCITYBUILDLIST, "citylist",
					new Object[] {});
			
			// First login is flagged when the guide flag is cached or the log count is 1; it is
			// not cleared here.
			if (CacheMgr.getCache("_new_play_guide_flag") != null|| getUser_2().getLogNum() == 1) {
				MGameApplication.Instance().setIsFirstLogin(true);
			}

		}
			break;
		case GETCITYBUILDLIST: {
			progress.setMessage(getResources().getString(R.string.loading_53));
			Orderbroadcast.sendCommand(this, GETBUILDLIST, "citybuildlist",
					new Object[] {});
		}
			break;
		case GETTROOPS: {
			progress.setMessage(getResources().getString(R.string.loading_54));
			Orderbroadcast.sendCommand(this, GETTASKS, "getcitytroops",
					new Object[] {});
		}
			break;
		case GETTASKS: {
			Orderbroadcast.sendCommand(this, GETUBQ, "gettasklist", new Object[] {1,5});
		}
			break;
		case GETBUILDLIST: {

			// Reply to citybuildlist, stored as Build objects before buildlist is requested with
			// the user's tribe id.
			ArrayList<Build> bs = JsonParseUtil.parse(strs[0],
				Build.class);
			MGameApplication.Instance().getUser_2().SetCityBuilds(bs);
			Orderbroadcast.sendCommand(this, GETBUILDCOSTS2, "buildlist",
					new Object[] {MGameApplication.Instance().getUser_2().getTrideID()});
		}
			break;
		case GETBUILDCOSTS2: {
			Orderbroadcast.sendCommand(this, GETBUILDSCOMPLETED,
					"getbuildcosts2", new Object[] {});
		}
			break;
		case GETBUILDSCOMPLETED: {
			Orderbroadcast.sendCommand(this, GETTROOPS, "getuserbuildqueue",
					new Object[] {});
		}
			break;
		case GETCONNECT: {
			progress.setMessage(getResources().getString(R.string.loading_51));
			progress.show();
			// Connecting runs off the main thread; the thread prepares a Looper that getConnection
			// quits.
			Thread t = new Thread() {
				public void run() {
					Looper.prepare();
					getConnection(Looper.myLooper());
					Looper.loop();
				}
			};
			t.start();
		}
			break;
		case USERCITYMILITARYSCIENCES: {
			Orderbroadcast.sendCommand(this, GETREWARD, "usercitymilitarysciences",
					new Object[] {});
		}
			break;

		case DISCONNECT: {
			progress.setMessage(getResources().getString(R.string.loading_52));
			disConnect();
		}
			break;
		// usergoodslist has answered, the last command in the chain, so the screen hands over.
		case DONE: {
			gotoGame();
		}
			break;
		case GETUBQ: {
			progress.setMessage(getResources().getString(R.string.msg_216));
			Orderbroadcast.sendCommand(this, GETUTSQ, "getconscriptionqueue",
					new Object[] {});
		}
			break;
		case AUTOCREATEUSER: {
			// Only an "ok" in any case retries LOGIN with the same credentials.
			if (strs[0].toLowerCase().equals("ok")) {
				Message message = new Message();
				message.what = LOGIN;
				Bundle data = new Bundle();
				data.putString("defaultUsername", defaultUsername);
				data.putString("defaultPassword", defaultPassword);
				message.setData(data);
				handler.sendMessage(message);
			}
		}
			break;
		case TRIBECHOOSE: {
			Intent chooseIntent = new Intent();
			chooseIntent.setClass(LoginActivity.this, ChooseTrideActivity.class);
			// request code 10 is handled in onActivityResult
			startActivityForResult(chooseIntent, 10);
		}
			break;
		case GETUTSQ: {
			progress.setMessage(getResources().getString(R.string.msg_215));
			Orderbroadcast.sendCommand(this, GETARMIES, "usertroopssciencequeue",
					new Object[] {});
		}
			break;
		case GETARMIES: {
			Orderbroadcast.sendCommand(this, USERCITYMILITARYSCIENCES, "armies",
					new Object[] {});
		}
			break;
		case GETREWARD: {
			Orderbroadcast.sendCommand(this, GETHERO, "everydayreward", new Object[] {1});
		}
			break;
		case GETGOODS: {
			// Reply to userheros, stored as the map's heroes before the goods list is fetched for
			// the user id.
			getUser_2().setMapHero(JsonParseUtil.parse(strs[0],
					Hero.class));

			Orderbroadcast.sendCommand(this, GETGOODS_OK, "goodslist",
					new Object[] {getUser_2().getUserID()});
		}
			break;
		case GETGOODS_OK: {
			Orderbroadcast.sendCommand(this, DONE, "usergoodslist",
					new Object[] { "0" });
		}
			break;
		case ERROR_COMMON: {
			// Clears only the saved password, so the next start shows the form instead of signing
			// in automatically. It also resets the form, keeping the username.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString("pref_default_pwd_key","").commit();
			loginForm.setVisibility(LinearLayout.VISIBLE);
			defaultPassword = "";
			((EditText) findViewById(R.id.login_txtUsr))
					.setText(defaultUsername);
			((EditText) findViewById(R.id.login_txtPwd))
			.setText("");
		}
			break;
		case GETHERO: {
			Orderbroadcast.sendCommand(this, GETGOODS, "userheros",
					new Object[] {1});
		}
			break;

		// The error cases below close the progress, toast where they have a message and fall back
		// to ERROR_COMMON.
		case LOGINERR: {
			progress.dismiss();
			Toast.makeText(this, R.string.msg_199, Toast.LENGTH_LONG).show();
			handler.sendEmptyMessage(ERROR_COMMON);
		}
			break;
		case CrossBattlefield_NotRegistration: {
			progress.dismiss();
			Toast.makeText(this, R.string.txt_370, Toast.LENGTH_LONG).show();
			handler.sendEmptyMessage(ERROR_COMMON);
		}
			break;

		case CrossBattlefield_Completed: {
			progress.dismiss();
			handler.sendEmptyMessage(ERROR_COMMON);
		}
			break;
		case CrossBattlefield_NotStarted: {
			progress.dismiss();
			// strs[0] is the b_starttime reply, turned by Utils.getParseTime into a Date for the
			// txt_369 format.
			String time = String.format(
					getString(R.string.txt_369),
					Utils.getTime(new Date(Utils.getParseTime(strs[0]))));
			Toast.makeText(this, time, Toast.LENGTH_LONG).show();
			handler.sendEmptyMessage(ERROR_COMMON);
		}
			break;
		case CrossBattlefield_SelectPoint: {
			progress.dismiss();
			Intent intent = new Intent();
			intent.setClass(LoginActivity.this, TemSelectActivity.class);
			Bundle data = new Bundle();
			data.putString("defaultUsername", defaultUsername);
			data.putString("defaultPassword", defaultPassword);
			intent.putExtras(data);
			// The listener is removed before TemSelectActivity opens; JOIN_OK later sends login
			// again from here.
			getClient().removeCommandListener(this);
			startActivityForResult(intent, CrossBattlefield_SelectPoint);

		}
			break;

		case JOIN_OK: {
			loginForm.setVisibility(LinearLayout.GONE);
			progress.show();
			progress.setMessage(getResources().getString(R.string.loading_50));
			// Credentials come from CacheMgr rather than the fields; String.valueOf turns a
			// missing entry into the text "null".
			String pd = MConsCalculate.getMD5Str(String.valueOf(CacheMgr
					.getCache("defaultPassword")));
			String id = String.valueOf(CacheMgr.getCache("defaultUsername"));

			myKey = MGameSecurity.getCheckCodeFromJNI(serverKey,
					id);
			Utils.debug("myKey:"+myKey);
			Orderbroadcast.sendCommand(this, LOGINCOMPLETED, "login",
					new Object[] { id, pd,
							myKey.toLowerCase() });
			MGameApplication.Instance().getUser_2().login(id, pd);

		}
			break;
		case GETKEY: {
			Orderbroadcast.sendCommand(this, INIT, "getkey", new Object[] {});
		}
			break;

		case 969: {
			progress.dismiss();
			Toast.makeText(LoginActivity.this, R.string.login_WrongUsrOrPwd, Toast.LENGTH_LONG)
					.show();
			handler.sendEmptyMessage(ERROR_COMMON);
			break;
		}

		// Route 26 asks pfinfo with payId and the stored user id; the reply is read by
		// T_LOGINCOMPLETED.
		case GETNERNAME: {
			Orderbroadcast.sendCommand(this, T_LOGINCOMPLETED, "pfinfo",
					new Object[] { payId, MGameApplication.Instance().getUserId_2() });
		}
			break;
		case GETNERNAME_91: {
			progress.show();
			// msg.obj is optional here; LOGINPREMNAME has already stored the id and posts no
			// object.
			if(msg.obj!=null)
				MGameApplication.Instance().setUserId(msg.obj.toString());
			Orderbroadcast.sendCommand(this, T_LOGINCOMPLETED, "pfinfo",
					new Object[] { payId, MGameApplication.Instance().getUserId_2() });
		}
			break;
		case T_LOGINCOMPLETED: {
			// In the pfinfo reply, "ok" is matched case-sensitively. On "ok", strs[1] is the
			// account name and strs[2] is decrypted through JNI, then hashed for login. On "err",
			// -1 opens registration under request 70, -7 toasts, and other codes end in
			// closeDialog.
			if (strs[0].equals("ok")) {

				myKey = MGameSecurity.getCheckCodeFromJNI(serverKey,
						strs[1]);
				Orderbroadcast.sendCommand(
						this,
						LOGINCOMPLETED,
						"login",
						new Object[] {strs[1],
								MConsCalculate.getMD5Str(MGameSecurity
										.decryptFromJNI(strs[2])),
								myKey.toLowerCase() });

				getUser_2().login(strs[1], MConsCalculate.getMD5Str(MGameSecurity.decryptFromJNI(strs[2])));

			} else if (strs[0].equals("err")) {
				if (strs[1].equals("-1")){
					progress.dismiss();
					Intent intent1 = new Intent();
					intent1.setClass(LoginActivity.this, RegisterActivity.class);
					startActivityForResult(intent1, 70);
				}else if (strs[1].equals("-7")){
					progress.dismiss();
					Utils.getToastLong(LoginActivity.this, R.string.htc_8).show();
					
				} else {
					progress.dismiss();
					closeDialog();
					

				}
			}

		}
			break;
		case GETOUT: {
			Utils.exitApp(10);
		}
			break;
		case LOGINPREMNAME: {
			// msg.obj must be non-null, since toString() is called on it.
			MGameApplication.Instance().setUserId(msg.obj.toString());
			handler.sendMessage(handler
					.obtainMessage(GETNERNAME_91));

		}
			break;

		// Code 2400 starts the key request by posting GETKEY.
		case 2400: {

			handler.sendEmptyMessage(GETKEY);
		}
			break;
		default:
			break;
		}

	}
}
