/*
 * Sends messages to android.util.Log under the tag "giant" only when a boolean shared-preference
 * flag is set. Every level method runs the same flag check and builds the same text from the
 * method label, the message and the current thread id. Each one catches any Exception and prints
 * its stack trace, so logging errors do not reach the caller.
 */
package com.evvenia.gup.utils;

import android.util.Log;

import com.ztgame.mobileappsdk.common.IZTLibBase;
import com.ztgame.mobileappsdk.common.ZTSharedPrefs;

public class GLog {
	/**
	 * The flag key is the app's package name when the base instance and its context exist,
	 * otherwise the fixed "log_all".
	 */
	public static String getLogAll() {
	    if (IZTLibBase.getInstance() != null && IZTLibBase.getInstance().getContext() != null) {
	        return IZTLibBase.getInstance().getContext().getPackageName();
	    }
	    return "log_all";
	}
	/**
	 * The one-argument forms pass the placeholder label "unkonw_method" to the two-argument forms.
	 */
	public static void d(String s) {
		d("unkonw_method", s);
	}

	public static void w(String s) {
		w("unkonw_method", s);
	}

	public static void i(String s) {
		i("unkonw_method", s);
	}

	public static void e(String s) {
		e("unkonw_method", s);
	}

	public static void d(String method, String s) {
		try {
			// If getInstance() returns null, calling getContext throws here, and the catch only
			// prints it, so nothing is logged.
			if (ZTSharedPrefs.getBoolean(IZTLibBase.getInstance().getContext(), getLogAll())) {
				Log.d("giant", "Method_Log【" + method + "】-- " + s + " 线程id："
						+ Thread.currentThread().getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void w(String method, String s) {
		try {
			if (ZTSharedPrefs.getBoolean(IZTLibBase.getInstance().getContext(), getLogAll())) {
				Log.w("giant", "Method_Log【" + method + "】-- " + s + " 线程id："
						+ Thread.currentThread().getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void i(String method, String s) {
		try {
			if (ZTSharedPrefs.getBoolean(IZTLibBase.getInstance().getContext(), getLogAll())) {
				Log.i("giant", "Method_Log【" + method + "】-- " + s + " 线程id："
						+ Thread.currentThread().getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void e(String method, String s) {
		try {
			if (ZTSharedPrefs.getBoolean(IZTLibBase.getInstance().getContext(), getLogAll())) {
				Log.e("giant", "Method_Log【" + method + "】-- " + s + " 线程id："
						+ Thread.currentThread().getId());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


}
