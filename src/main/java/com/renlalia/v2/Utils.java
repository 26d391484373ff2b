/*
 * Static helpers shared by the screens: logging, backgrounds by orientation, ending the process,
 * hiding the keyboard, toasts, converting times to and from the server's text form, checking the
 * network and storage, and fetching a web page as lines.
 */
package com.renlalia.v2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

	private static final String TAG = "Renlalia";

	/** the format of times, the one the server's b_starttime answers in */
	private static final String TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	/** Gives layout the portrait or the landscape background. */
	public static void AutoBackground(Activity activity, View layout, Drawable portrait, Drawable landscape) {
		// Any orientation other than landscape, including undefined, takes the portrait drawable.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			layout.setBackground(landscape);
		} else {
			layout.setBackground(portrait);
		}
	}

	/** Ends the app; code tells where from. */
	public static void exitApp(int code) {
		debug(TAG, "exitApp " + code);
		// Kills the app's own process, so nothing after this call runs.
		Process.killProcess(Process.myPid());
	}

	public static void closeKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token, and the keyboard is left as it is.
		if (focus != null) {
			((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	public static Toast getToastShort(Context context, int resId) {
		return Toast.makeText(context, resId, Toast.LENGTH_SHORT);
	}

	public static Toast getToastLong(Context context, int resId) {
		return Toast.makeText(context, resId, Toast.LENGTH_LONG);
	}

	public static String getTime(Date date) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe.
		// Locale.US keeps the digits ASCII whatever the device language, and the default time zone
		// applies in both directions.
		return new SimpleDateFormat(TIME_FORMAT, Locale.US).format(date);
	}

	public static long getParseTime(String time) {
		try {
			return new SimpleDateFormat(TIME_FORMAT, Locale.US).parse(time).getTime();
		} catch (ParseException e) {
			// Text that does not match the format, for example one without the seconds, becomes an
			// IllegalArgumentException that carries the text.
			throw new IllegalArgumentException(time, e);
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		// With no active network the manager gives null, and the result is false.
		return info != null && info.isConnected();
	}

	/**
	 * The lines of the body that url answers; skipBlank leaves out the empty ones.
	 * A status other than 200 throws.
	 */
	public static List<String> executeHttpGet(String url, boolean skipBlank) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// The connect and each read may each wait up to 10 s before a SocketTimeoutException.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		List<String> lines = new ArrayList<String>();
		// getInputStream sends the request, and an error status such as 404 makes it throw an
		// IOException.
		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				// With skipBlank true, the lines "1", "" and "  " give just "1", since a line of
				// only whitespace trims to empty.
				if (!skipBlank || line.trim().length() > 0) {
					lines.add(line);
				}
			}
		} finally {
			// Runs whether or not reading failed, releasing both the stream and the connection.
			in.close();
			conn.disconnect();
		}
		return lines;
	}

	public static boolean hasSdcard() {
		// A card mounted read-only reports a different state, so it gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
