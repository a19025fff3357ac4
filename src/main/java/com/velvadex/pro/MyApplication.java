/*
 * Application entry that adds nothing beyond ZTApplication's own onCreate.
 */
package com.velvadex.pro;

import com.ztgame.ztgameframework.ZTApplication;

public class MyApplication extends ZTApplication {
    @Override
    public void onCreate() {
        // 初始化
        super.onCreate();
    }
}
