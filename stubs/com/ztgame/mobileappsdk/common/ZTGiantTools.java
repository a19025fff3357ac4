// Stand-in for the game SDK (billing and sign-in, not served by any registry): this stand-in
// plays the home (not the overseas) build.
package com.ztgame.mobileappsdk.common;

public class ZTGiantTools {
    public static boolean isOverseas() {
        return false;
    }
}
