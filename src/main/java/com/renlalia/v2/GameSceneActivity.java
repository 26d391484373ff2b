package com.renlalia.v2;

import android.app.Activity;

/** The game's screen, which the login screen opens once the user is logged in. */
public class GameSceneActivity extends Activity {
}
