/*
 * Robolectric tests that start LodingActivity after changing version.txt and game.apk under www's
 * root, or the shadowed network and storage state, and check which alert follows. The cases are no
 * network, a failed version check with a retry, a newer version's download with too little or
 * enough free space, a removed SD card, and the HTC launch check. Each test sets up its files or
 * system state before building the activity, then waits for an alert whose title is a given string
 * resource.
 */
package com.renlalia.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.renlalia.R;
import com.renlalia.v2.LodingActivity;
import com.renlalia.v2.application.MGameApplication;
import com.renlalia.widget.ProgressBarDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

public class UpdateTest extends GameTestCase {

	/**
	 * Resolves name against www's root, so writing or deleting a file here changes what the next
	 * update check reads.
	 */
	private Path file(String name) {
		return www.getRoot().toPath().resolve(name);
	}

	/**
	 * Polls through waitFor until the latest alert's title equals the text of the title resource.
	 */
	private static void waitForAlert(final int title) throws InterruptedException {
		waitFor(() -> string(title).equals(latestAlertTitle()));
	}

	/**
	 * Each call builds a new LodingActivity, waits for the msg_85 alert and presses its positive
	 * button, so callers set version.txt and storage stats beforehand.
	 */
	private static void clickUpdate() throws InterruptedException {
		Robolectric.buildActivity(LodingActivity.class).setup();
		waitForAlert(R.string.msg_85);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The latest download's progress dialog. */
	private static ProgressBarDialog progress() {
		ProgressBarDialog progress = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// Shown dialogs are walked in order and each later ProgressBarDialog replaces the
			// earlier one; returns null if none was shown.
			progress = dialog instanceof ProgressBarDialog ? (ProgressBarDialog) dialog : progress;
		}
		return progress;
	}

	@Test
	public void noNetworkShowsItsDialog() throws Exception {
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Robolectric.buildActivity(LodingActivity.class).setup();
		waitForAlert(R.string.msg_76);
	}

	@Test
	public void failedVersionCheckOffersARetryThatChecksAgain() throws Exception {
		Files.delete(file("version.txt"));
		final Activity loding = Robolectric.buildActivity(LodingActivity.class).setup().get();
		waitForAlert(R.string.msg_78);
		// version.txt is restored before the retry click, so the second check succeeds and
		// LoginActivity is started.
		Files.writeString(file("version.txt"), "1\n");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(".v2.LoginActivity", started(loding));
	}

	@Test
	public void newerVersionIsDownloadedAndAPackageNotSignedAsTheAppIsDeleted() throws Exception {
		Files.write(file("game.apk"), new byte[5000]);
		Files.writeString(file("version.txt"), "2\nhttp://127.0.0.1:9331/game.apk\n");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File sdcard = Environment.getExternalStorageDirectory();
		// One free block out of 100 is too little space, so the alert's message is msg_84
		// formatted with 1 and 2, and msg_88 follows.
		ShadowStatFs.registerStats(sdcard, 100, 1, 1);
		clickUpdate();
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_84, 1, 2),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		waitForAlert(R.string.msg_88);

		// a download that fails gives its message
		Files.writeString(file("version.txt"), "2\nhttp://127.0.0.1:9331/missing.apk\n");
		// With 100 of 100 blocks free the download starts, but missing.apk fails, giving msg_87
		// with the progress dialog closed.
		ShadowStatFs.registerStats(sdcard, 100, 100, 100);
		clickUpdate();
		waitForAlert(R.string.msg_87);
		assertFalse(progress().isShowing());

		Files.writeString(file("version.txt"), "2\nhttp://127.0.0.1:9331/game.apk\n");
		clickUpdate();
		waitForAlert(R.string.msg_87);
		// All 5000 zero bytes arrive, so progress reads 5000, but the package is not signed as the
		// app: n_44 shows and no cache file starting with "game" remains.
		assertEquals(string(R.string.n_44), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(5000, progress().getProgress());
		assertEquals(0, RuntimeEnvironment.getApplication().getCacheDir().list((dir, name) -> name.startsWith("game")).length);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Robolectric.buildActivity(LodingActivity.class).setup();
		waitForAlert(R.string.msg_81);
	}

	@Test
	public void htcLaunchCheckIsRefused() throws Exception {
		// With pay_code 26 and these extras, the activity shows htc_1, yet the USER_ID extra is
		// still stored as userId_2.
		MConsCalculate.propertiesMap.put("pay_code", "26");
		Robolectric.buildActivity(LodingActivity.class, new Intent().putExtra("USER_ID", "u7")
				.putExtra("MD5", "key").putExtra("GAME_ID", "g1")).setup();
		waitForAlert(R.string.htc_1);
		assertEquals("u7", MGameApplication.Instance().getUserId_2());
	}
}
