package com.renlalia.client;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.renlalia.R;
import com.renlalia.v2.LodingActivity;
import com.renlalia.v2.LoginActivity;

import gameserver.GameServer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs the app against the game server's stand-in, with the update check's files in www. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTestCase {

	@Rule
	public TemporaryFolder www = new TemporaryFolder();

	protected GameServer server;

	@Before
	public void startServer() throws Exception {
		Files.writeString(www.getRoot().toPath().resolve("version.txt"), "1\n");
		server = new GameServer(Paths.get("stubs/server/accounts.txt"), www.getRoot().toPath());
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	/** Runs the main looper until condition holds, for 20 s at the most. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** Starts the launcher with intent and waits for the activity it starts. */
	protected static Intent launch(Intent intent) throws InterruptedException {
		return next(Robolectric.buildActivity(LodingActivity.class, intent).setup().get());
	}

	/** The login screen as the launcher opens it, once it has connected and shown its form or logged in. */
	protected static LoginActivity login(String username, String password) throws InterruptedException {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("pref_default_user_key", username).putString("pref_default_pwd_key", password).commit();
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch(null)).setup().get();
		waitFor(() -> ShadowAlertDialog.getLatestDialog() != null && !ShadowAlertDialog.getLatestDialog().isShowing()
				|| shadowOf(login).peekNextStartedActivity() != null);
		return login;
	}

	protected static void type(Activity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.login_txtUsr)).setText(username);
		((EditText) activity.findViewById(R.id.login_txtPwd)).setText(password);
	}

	/**
	 * The intent of the next activity that the app started, once it has started one: Robolectric
	 * lists each start twice, with and without its request code, and this takes it from both.
	 */
	protected static Intent next(final Activity activity) throws InterruptedException {
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		shadowOf(activity).getNextStartedActivity();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** The component of the next activity that the app started. */
	protected static String started(Activity activity) throws InterruptedException {
		return next(activity).getComponent().getShortClassName();
	}

	protected static String latestAlertTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : shadowOf(dialog).getTitle().toString();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}
}
