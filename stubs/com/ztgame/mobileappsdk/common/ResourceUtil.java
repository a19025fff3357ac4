// Stand-in for the game SDK (billing and sign-in, not served by any registry): resources looked
// up by name in the app's package.
package com.ztgame.mobileappsdk.common;

import android.content.Context;

public class ResourceUtil {
    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static String getStringForResName(Context context, String name) {
        return context.getString(getIdentifier(context, name, "string"));
    }

    private static int getIdentifier(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
