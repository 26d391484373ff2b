/*
 * Checks sign-in for a channel user. signIn sets the pay code and the channel user id, launches
 * the login screen and expects it to hide its form and act without typing. A bound user goes
 * straight to the game, while an unbound one registers an account that the login screen then uses.
 */
package com.renlalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renlalia.R;
import com.renlalia.v2.LoginActivity;
import com.renlalia.v2.RegisterActivity;
import com.renlalia.v2.application.MGameApplication;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ChannelTest extends GameTestCase {

	private static LoginActivity signIn(String payCode, String channelUser) throws InterruptedException {
		MConsCalculate.propertiesMap.put("pay_code", payCode);
		System.setProperty("channel.userid", channelUser);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch(null)).setup().get();
		assertFalse(login.findViewById(R.id.login_linearlayout).isShown());
		return login;
	}

	@After
	public void forgetChannelUser() {
		// Clears the channel user so that later tests sign in without one.
		System.clearProperty("channel.userid");
	}

	@Test
	public void channelUserSignsInWithTheAccountBoundToIt() throws Exception {
		// u100 is already bound to the account channeled, so pay code 27 opens the game.
		assertEquals(".v2.GameSceneActivity", started(signIn("27", "u100")));
		assertEquals("u100", MGameApplication.Instance().getUserId_2());
		assertEquals("channeled", MGameApplication.Instance().getUser_2().getUsername());

		// FreeSky inits first; u100 is bound under another channel
		signIn("28", "u100");
		waitFor(() -> string(R.string.htc_8).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void unboundChannelUserRegistersAnAccountToBind() throws Exception {
		LoginActivity login = signIn("29", "u200");
		Intent intent = next(login);
		final RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, intent).setup().get();
		// With a channel user set, the register request also carries the pay code and u200, and
		// the screen answers 44.
		type(register, "dave", "pw2");
		register.findViewById(R.id.login_btn_reg).performClick();
		waitFor(() -> register.isFinishing());
		assertEquals(44, shadowOf(register).getResultCode());
		// The result is handed to the login screen as if RegisterActivity had returned it.
		shadowOf(login).receiveResult(intent, 44, null);
		// pfinfo now gives dave, whose login asks for a tribe
		assertEquals(".v2.ChooseTrideActivity", started(login));
	}
}
