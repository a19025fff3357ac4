// Stand-in for the game SDK (billing and sign-in, not served by any registry): its Application,
// which the real SDK uses to start itself; this stand-in starts nothing.
package com.ztgame.ztgameframework;

import android.app.Application;

public class ZTApplication extends Application {
}
