/*
 * Stand-in for the channel SDK bridge (the jar xiaoyi.earth.com), compiled with the app as
 * that jar would be. No channel SDK is here: a sign-in answers with the channel user id of the
 * system property "channel.userid" after a short delay, which stands for the user signing in
 * on the channel's own screen, or with the error what when no such user is given.
 */
package xiaoyi.earth.com;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;

public class CommonUtils {

	/** how long the user takes on the channel's sign-in screen, in ms */
	static final long SIGN_IN_DELAY = 500;

	/**
	 * Runs command of the channel class className. args: a Handler with an ok what and an error
	 * what signs in; an ICallback is answered (true for an init, command 5; the channel has no
	 * update package to give otherwise); a request code starts the channel's screen for that result.
	 */
	@SuppressWarnings("unchecked")
	public static void sendCommand(int type, String className, Activity activity, int command, Object... args) {
		Object last = args[args.length - 1];
		if (last instanceof ICallback) {
			((ICallback<Object>) last).callback(0, command == 5 ? Boolean.TRUE : null);
		} else if (args[0] instanceof Integer) {
			activity.startActivityForResult(new Intent(className), (Integer) args[0]);
		} else if (args.length == 3) {
			Handler handler = (Handler) args[0];
			String userId = System.getProperty("channel.userid");
			handler.sendMessageDelayed(userId == null ? handler.obtainMessage((Integer) args[2])
					: handler.obtainMessage((Integer) args[1], userId), SIGN_IN_DELAY);
		}
	}
}
