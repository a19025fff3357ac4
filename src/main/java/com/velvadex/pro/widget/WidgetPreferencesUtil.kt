package com.velvadex.pro.widget

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

/**
 * Widget 专用的 SharedPreferences 工具类
 *
 * 使用 FlutterSharedPreferences 文件
 *
 * ## 存储键说明：
 * - flutter.token: 用户令牌
 * - flutter.loginUI: 登录界面标识
 */
object WidgetPreferencesUtil {
    private const val TAG = "[android]"
    private const val MODULE = "widget"
    private const val CLASS_NAME = "WidgetPreferencesUtil"
    /**
     * This is the file the Flutter shared_preferences plugin uses on Android, which stores keys
     * with a "flutter." prefix; that is why KEY_TOKEN and KEY_LOGIN_UI carry it, and why the
     * widget sees what the Flutter side saved.
     */
    private const val PREFS_NAME = "FlutterSharedPreferences"

    // SharedPreferences Key 常量
    const val KEY_TOKEN = "flutter.token"
    const val KEY_LOGIN_UI = "flutter.loginUI"

    /**
     * Volatile so a thread that skips the synchronized block still sees a fully set instance.
     */
    @Volatile
    private var prefs: SharedPreferences? = null

    /**
     * 获取 SharedPreferences 实例（线程安全）
     */
    private fun getPrefs(context: Context): SharedPreferences {
        // Double-checked: the lock is taken only while prefs is null, and the second check inside
        // stops two threads from both creating it. The Context of the first caller decides the
        // instance used for every later call.
        return prefs ?: synchronized(this) {
            prefs ?: context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).also {
                prefs = it
            }
        }
    }

    /**
     * 保存字符串值
     * @param context 上下文
     * @param key 键名
     * @param value 值
     */
    fun putString(context: Context, key: String, value: String) {
        try {
            // apply() only queues the disk write, so this success log means the in-memory value
            // changed; a failed disk write is not seen here.
            getPrefs(context).edit().putString(key, value).apply()
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [putString] 保存成功: key=$key")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [putString] 保存失败: key=$key", e)
        }
    }

    /**
     * 读取字符串值
     * @param context 上下文
     * @param key 键名
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getString(context: Context, key: String, defaultValue: String? = null): String? {
        return try {
            // If the key holds a value of another type, SharedPreferences throws
            // ClassCastException, and the catch below returns defaultValue instead.
            val value = getPrefs(context).getString(key, defaultValue)
            // 令牌不写入日志
            val loggedValue = if (key == KEY_TOKEN) "***" else value
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getString] 读取: key=$key, value=$loggedValue")
            value
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [getString] 读取失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 保存整数值
     * @param context 上下文
     * @param key 键名
     * @param value 值
     */
    fun putInt(context: Context, key: String, value: Int) {
        try {
            getPrefs(context).edit().putInt(key, value).apply()
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [putInt] 保存成功: key=$key, value=$value")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [putInt] 保存失败: key=$key", e)
        }
    }

    /**
     * 读取整数值
     * @param context 上下文
     * @param key 键名
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getInt(context: Context, key: String, defaultValue: Int = 0): Int {
        return try {
            val value = getPrefs(context).getInt(key, defaultValue)
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getInt] 读取: key=$key, value=$value")
            value
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [getInt] 读取失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 保存布尔值
     * @param context 上下文
     * @param key 键名
     * @param value 值
     */
    fun putBoolean(context: Context, key: String, value: Boolean) {
        try {
            getPrefs(context).edit().putBoolean(key, value).apply()
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [putBoolean] 保存成功: key=$key, value=$value")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [putBoolean] 保存失败: key=$key", e)
        }
    }

    /**
     * 读取布尔值
     * @param context 上下文
     * @param key 键名
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getBoolean(context: Context, key: String, defaultValue: Boolean = false): Boolean {
        return try {
            val value = getPrefs(context).getBoolean(key, defaultValue)
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getBoolean] 读取: key=$key, value=$value")
            value
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [getBoolean] 读取失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 保存长整型值
     * @param context 上下文
     * @param key 键名
     * @param value 值
     */
    fun putLong(context: Context, key: String, value: Long) {
        try {
            getPrefs(context).edit().putLong(key, value).apply()
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [putLong] 保存成功: key=$key, value=$value")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [putLong] 保存失败: key=$key", e)
        }
    }

    /**
     * 读取长整型值
     * @param context 上下文
     * @param key 键名
     * @param defaultValue 默认值
     * @return 存储的值或默认值
     */
    fun getLong(context: Context, key: String, defaultValue: Long = 0L): Long {
        return try {
            val value = getPrefs(context).getLong(key, defaultValue)
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getLong] 读取: key=$key, value=$value")
            value
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [getLong] 读取失败: key=$key", e)
            defaultValue
        }
    }

    /**
     * 移除指定键的值
     * @param context 上下文
     * @param key 键名
     */
    fun remove(context: Context, key: String) {
        try {
            getPrefs(context).edit().remove(key).apply()
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [remove] 移除成功: key=$key")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [remove] 移除失败: key=$key", e)
        }
    }

    /**
     * 清除所有配置
     * @param context 上下文
     */
    fun clearAll(context: Context) {
        try {
            // Clears the whole shared file, including keys saved by the Flutter side, not only the
            // two keys defined here.
            getPrefs(context).edit().clear().apply()
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [clearAll] 清除所有配置成功")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [clearAll] 清除所有配置失败", e)
        }
    }

    /**
     * 检查键是否存在
     * @param context 上下文
     * @param key 键名
     * @return 键是否存在
     */
    fun contains(context: Context, key: String): Boolean {
        // No try/catch here, unlike the other readers, so an exception from getPrefs reaches the
        // caller.
        return getPrefs(context).contains(key)
    }

    // ========== 登录状态相关 ==========

    /**
     * 保存登录状态
     * @param context 上下文
     * @param token 登录令牌
     * @param loginUI 登录UI
     */
    fun saveLoginState(context: Context, token: String, loginUI: String) {
        // Token and loginUI go through two separate edit and apply calls, so they are not written
        // as one atomic change.
        putString(context, KEY_TOKEN, token)
        putString(context, KEY_LOGIN_UI, loginUI)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [saveLoginState] 保存登录状态: token=***, loginUI=$loginUI")
    }

    /**
     * 获取 Token
     * @param context 上下文
     * @return Token 字符串
     */
    fun getToken(context: Context): String? {
        return getString(context, KEY_TOKEN)
    }

    /**
     * 获取登录UI状态
     * @param context 上下文
     * @return 登录UI状态
     */
    fun getLoginUI(context: Context): String? {
        return getString(context, KEY_LOGIN_UI)
    }

    /**
     * 清除登录状态
     * @param context 上下文
     */
    fun clearLoginState(context: Context) {
        // Removes only the two login keys; everything else in the file stays.
        remove(context, KEY_TOKEN)
        remove(context, KEY_LOGIN_UI)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [clearLoginState] 清除登录状态成功")
    }
}
