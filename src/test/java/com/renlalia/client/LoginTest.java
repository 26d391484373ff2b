/*
 * Drives the login screen against the test game server, one scenario per test: typed and saved
 * accounts, empty fields, server errors, registration, the first-login tribe choice, the codes of
 * a cross-battlefield server and a server that is down. login saves an account in the preferences
 * before launching, so an empty one shows the form and a saved one logs in by itself. The results
 * of the screens it starts are fed back with receiveResult.
 */
package com.renlalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renlalia.R;
import com.renlalia.v2.ChooseTrideActivity;
import com.renlalia.v2.LoginActivity;
import com.renlalia.v2.RegisterActivity;
import com.renlalia.v2.TemSelectActivity;
import com.renlalia.v2.Utils;
import com.renlalia.v2.application.MGameApplication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends GameTestCase {

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The form is back with the account filled in and the saved password cleared (ERROR_COMMON). */
	private static void assertFormReset(final LoginActivity login, String username) throws InterruptedException {
		waitFor(() -> login.findViewById(R.id.login_linearlayout).isShown());
		assertEquals(username, ((TextView) login.findViewById(R.id.login_txtUsr)).getText().toString());
		assertEquals("", prefs().getString("pref_default_pwd_key", null));
	}

	/** Picks item position of the list that activity shows, and waits for its answer. */
	private static Activity pick(Class<? extends Activity> screen, Intent intent, int position) throws InterruptedException {
		final Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
		((ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, position, position);
		waitFor(() -> activity.isFinishing());
		return activity;
	}

	@Test
	public void accountAndPasswordLogInAndOpenTheGame() throws Exception {
		// Empty saved fields keep the form shown for typing.
		LoginActivity login = login("", "");
		assertEquals("Loopback", ((TextView) login.findViewById(R.id.login_svrname)).getText().toString());
		type(login, "alice", "secret");
		login.findViewById(R.id.login_btnLogin).performClick();
		assertEquals(".v2.GameSceneActivity", started(login));

		User user = MGameApplication.Instance().getUser_2();
		// The user's ids, builds and heroes are the ones the server holds for alice, filled in
		// from its replies.
		assertEquals(1, user.getUserID());
		assertEquals(1, user.getTrideID());
		assertEquals(3, user.cityBuilds.size());
		assertEquals(2, user.mapHero.size());
		assertEquals("Town hall", MGameApplication.Instance().getGameResource().builds[0]);
		// A successful typed login saves both fields for the next start.
		assertEquals("alice", prefs().getString("pref_default_user_key", null));
		assertEquals("secret", prefs().getString("pref_default_pwd_key", null));
	}

	@Test
	public void emptyAccountOrPasswordGivesItsToast() throws Exception {
		LoginActivity login = login("", "");
		type(login, "", "secret");
		login.findViewById(R.id.login_btnLogin).performClick();
		// Each empty field gives its own toast and sends nothing, so the form stays shown.
		assertEquals(string(R.string.loading_48), ShadowToast.getTextOfLatestToast());
		type(login, "alice", "");
		login.findViewById(R.id.login_btnLogin).performClick();
		assertEquals(string(R.string.loading_49), ShadowToast.getTextOfLatestToast());
		assertTrue(login.findViewById(R.id.login_linearlayout).isShown());
	}

	@Test
	public void savedAccountLogsInByItselfAndItsErrorsGiveTheirToasts() throws Exception {
		// The saved account logs in with no click.
		assertEquals(".v2.GameSceneActivity", started(login("alice", "secret")));

		LoginActivity login = login("alice", "wrong");
		// A wrong password gives its toast, and the form comes back with the saved password
		// cleared.
		assertEquals(string(R.string.login_WrongUsrOrPwd), ShadowToast.getTextOfLatestToast());
		assertFormReset(login, "alice");

		login("state28", "secret");
		// Each of these accounts gets a different server error, shown as its own toast.
		assertEquals(string(R.string.msg_199), ShadowToast.getTextOfLatestToast());
		login("state56", "secret");
		assertEquals(string(R.string.new_103), ShadowToast.getTextOfLatestToast());
		login("state72", "secret");
		assertEquals(string(R.string.tt_17), ShadowToast.getTextOfLatestToast());
		// an error that the screen does not know is no login
		login = login("state40", "secret");
		assertNull(shadowOf(login).peekNextStartedActivity());
	}

	@Test
	public void registeredAccountIsSavedAndLogsIn() throws Exception {
		LoginActivity login = login("", "");
		login.findViewById(R.id.login_btn_reg).performClick();
		Intent intent = next(login);
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		type(register, "alice", "other");
		register.findViewById(R.id.login_btn_reg).performClick();
		// alice exists already, so registering her fails with reg_1 and the register screen stays
		// open.
		waitFor(() -> string(R.string.reg_1).equals(ShadowToast.getTextOfLatestToast()));

		type(register, "carol", "pw1");
		register.findViewById(R.id.login_btn_reg).performClick();
		waitFor(() -> register.isFinishing());
		// Plain registration answers 43 and saves the account for the login screen.
		assertEquals(43, shadowOf(register).getResultCode());
		assertEquals("carol", prefs().getString("pref_default_user_key", null));
		shadowOf(login).receiveResult(intent, 43, null);
		// carol logs in: a new account has no tribe yet
		assertEquals(".v2.ChooseTrideActivity", started(login));
	}

	@Test
	public void firstLoginChoosesATribeAndCancellingLeaves() throws Exception {
		LoginActivity login = login("newbie", "secret");
		// Cancelling the tribe choice ends the app, which the shadow records as the process being
		// killed.
		shadowOf(login).receiveResult(next(login), Activity.RESULT_CANCELED, null);
		waitFor(() -> ShadowProcess.wasKilled(Process.myPid()));

		login = login("newbie", "secret");
		Intent intent = next(login);
		// Row 2 is tribe 3, which becomes the user's tribe once the result reaches the login
		// screen.
		Activity choose = pick(ChooseTrideActivity.class, intent, 2);
		shadowOf(login).receiveResult(intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
		assertEquals(".v2.GameSceneActivity", started(login));
		assertEquals(3, MGameApplication.Instance().getUser_2().getTrideID());
	}

	@Test
	public void crossBattlefieldServerAnswersItsCodes() throws Exception {
		// Set before login so that the launcher's ServerList reads this server as
		// cross-battlefield.
		MConsCalculate.propertiesMap.put("server_crossBattlefield", "true");
		LoginActivity login = login("state32", "secret");
		// A cross-battlefield server turns on the small map.
		assertTrue(WorldMapTile.isMiniMap);
		assertEquals(string(R.string.txt_370), ShadowToast.getTextOfLatestToast());
		assertFormReset(login, "state32");
		assertFormReset(login("state33", "secret"), "state33");

		login = login("state34", "secret");
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(string(R.string.txt_369).replace("%1$s", "")));
		// The message's placeholder becomes a capture group, so the time shown can be parsed back.
		Matcher time = Pattern.compile(string(R.string.txt_369).replace("%1$s", "(.+)")).matcher(ShadowToast.getTextOfLatestToast());
		assertTrue(time.matches());
		// The time shown is one day (86400000 ms) ahead of now, with 2 minutes (120000 ms) of
		// slack for the run and for rounding.
		assertEquals(System.currentTimeMillis() + 86400000L, Utils.getParseTime(time.group(1)), 120000);
		assertFormReset(login, "state34");

		login = login("state35", "secret");
		Intent intent = next(login);
		// Picking the first point joins it and answers 33, which the login screen follows by
		// opening the game.
		Activity select = pick(TemSelectActivity.class, intent, 0);
		shadowOf(login).receiveResult(intent, shadowOf(select).getResultCode(), null);
		assertEquals(".v2.GameSceneActivity", started(login));
	}

	@Test
	public void serverDownShowsTheDisconnectDialogAndBackLeaves() throws Exception {
		// The launcher runs while the server is still up, so only the login screen's connection
		// fails.
		Intent intent = launch(null);
		server.stop();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		waitFor(() -> string(R.string.loading_55).equals(latestAlertTitle()));
		login.onBackPressed();
		// Back on the disconnect dialog ends the process.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
