// Stand-in for the game SDK (billing and sign-in, not served by any registry): its settings.
package com.ztgame.mobileappsdk.common;

import android.content.Context;

public class ZTSharedPrefs {
    private static final String NAME = "ztgame_sdk_prefs";

    public static boolean getBoolean(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(key, false);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }
}
