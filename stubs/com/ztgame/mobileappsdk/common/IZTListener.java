// Stand-in for the game SDK (billing and sign-in, not served by any registry): its result listener.
package com.ztgame.mobileappsdk.common;

import org.json.JSONObject;

public interface IZTListener {
    void onFinished(int what, int errorCode, JSONObject jsonObject);
}
