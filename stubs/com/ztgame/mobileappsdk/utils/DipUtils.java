// Stand-in for the game SDK (billing and sign-in, not served by any registry): unit conversion.
package com.ztgame.mobileappsdk.utils;

import android.content.Context;

public class DipUtils {
    public static int dip2px(float dip, Context context) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
