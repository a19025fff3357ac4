/*
 * Stores per-widget settings in one SharedPreferences file, using keys of the form
 * "widget_<id>_<suffix>" with the suffixes morning, afternoon, evening, night and layout. One
 * lazily created instance per process holds the preferences, opened from the application context.
 * Writes go through apply, and reads fall back to fixed defaults when a key is absent.
 * getImageForPeriod maps the period codes of TestWidgetProvider to the four getters, and
 * getLayoutResId turns the stored layout string into one of two layout resources. Two clearing
 * paths exist: a static one that removes every key with the widget's prefix, and an instance one
 * that removes exactly the five known keys.
 */
package com.velvadex.pro.widget.test

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.velvadex.pro.R

/**
 * 时间小组件配置存储管理类
 * 使用 SharedPreferences 保存用户为早晨、下午、晚上、凌晨四个时段配置的图片
 */
class TestWidgetPreferences private constructor(context: Context) {

    /**
     * CLASS_NAME appears only in log text.
     */
    companion object {
        private const val TAG = "[android]"
        private const val MODULE = "widget"
        private const val CLASS_NAME = "TimeWidgetPreferences"

        // SharedPreferences 文件名
        private const val PREFS_NAME = "time_widget_prefs"

        // 默认图片资源名称
        private const val DEFAULT_MORNING = "mood1"
        /**
         * These are returned when a key is absent and match the initial selections of the
         * configure activity.
         */
        private const val DEFAULT_AFTERNOON = "mood2"
        private const val DEFAULT_EVENING = "mood3"
        private const val DEFAULT_NIGHT = "mood4"

        // 布局配置
        const val LAYOUT_2X2 = "2x2"
        const val LAYOUT_4X2 = "4x2"
        /**
         * A widget with no stored layout resolves to 2x2.
         */
        private const val DEFAULT_LAYOUT = LAYOUT_2X2

        /**
         * Volatile lets the unlocked first check in getInstance see an instance published by
         * another thread.
         */
        @Volatile
        private var instance: TestWidgetPreferences? = null

        /**
         * Double-checked creation: the fast path skips the lock, and the second check inside
         * synchronized ensures only one instance is built. The context passed on later calls is
         * ignored.
         */
        fun getInstance(context: Context): TestWidgetPreferences {
            return instance ?: synchronized(this) {
                instance ?: TestWidgetPreferences(context.applicationContext).also {
                    instance = it
                }
            }
        }

        /**
         * 清除指定 widgetId 的所有配置
         */
        fun clearWidgetConfig(context: Context, appWidgetId: Int) {
            // Opens the file directly instead of through the singleton, so it works even if no
            // instance exists yet.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            // The trailing underscore keeps ids apart: for id 1 the prefix "widget_1_" matches
            // "widget_1_night" but not "widget_12_night".
            val prefix = "widget_${appWidgetId}_"

            // Scans a snapshot of all entries, so any suffix under this prefix is removed, not
            // only the five this class writes.
            val keysToRemove = prefs.all.keys.filter { key ->
                key.startsWith(prefix)
            }

            prefs.edit().apply {
                keysToRemove.forEach { key ->
                    remove(key)
                }
                apply()
            }

            Log.i(TAG, "[$MODULE] [TimeWidgetPreferences] [clearWidgetConfig] 清除配置: widgetId=$appWidgetId")
        }
    }

    /**
     * The constructor context is used only here and is not kept as a field.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * 获取配置 key，带有 widget ID
     */
    private fun getWidgetPrefKey(appWidgetId: Int, suffix: String): String {
        // For example, id 7 and "morning" give "widget_7_morning".
        return "widget_${appWidgetId}_$suffix"
    }

    /**
     * 保存自定义图片配置
     * @param appWidgetId 小组件 ID
     * @param morningImage 早晨图片资源名称
     * @param afternoonImage 下午图片资源名称
     * @param eveningImage 晚上图片资源名称
     * @param nightImage 凌晨图片资源名称
     */
    fun saveCustomImages(
        appWidgetId: Int,
        morningImage: String,
        afternoonImage: String,
        eveningImage: String,
        nightImage: String
    ) {
        // apply writes to disk in the background, so this catch sees only exceptions thrown while
        // editing, not later disk-write failures.
        try {
            prefs.edit().apply {
                putString(getWidgetPrefKey(appWidgetId, "morning"), morningImage)
                putString(getWidgetPrefKey(appWidgetId, "afternoon"), afternoonImage)
                putString(getWidgetPrefKey(appWidgetId, "evening"), eveningImage)
                putString(getWidgetPrefKey(appWidgetId, "night"), nightImage)
                apply()
            }

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [saveCustomImages] 保存配置成功: widgetId=$appWidgetId, " +
                    "morning=$morningImage, afternoon=$afternoonImage, evening=$eveningImage, night=$nightImage")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [saveCustomImages] 保存配置失败", e)
        }
    }

    /**
     * 获取早晨图片配置
     */
    fun getMorningImage(appWidgetId: Int): String {
        // The default covers an absent key, and the elvis turns the nullable platform return into
        // a non-null String.
        return prefs.getString(getWidgetPrefKey(appWidgetId, "morning"), DEFAULT_MORNING) ?: DEFAULT_MORNING
    }

    /**
     * 获取下午图片配置
     */
    fun getAfternoonImage(appWidgetId: Int): String {
        return prefs.getString(getWidgetPrefKey(appWidgetId, "afternoon"), DEFAULT_AFTERNOON) ?: DEFAULT_AFTERNOON
    }

    /**
     * 获取晚上图片配置
     */
    fun getEveningImage(appWidgetId: Int): String {
        return prefs.getString(getWidgetPrefKey(appWidgetId, "evening"), DEFAULT_EVENING) ?: DEFAULT_EVENING
    }

    /**
     * 获取凌晨图片配置
     */
    fun getNightImage(appWidgetId: Int): String {
        return prefs.getString(getWidgetPrefKey(appWidgetId, "night"), DEFAULT_NIGHT) ?: DEFAULT_NIGHT
    }

    /**
     * 根据时间段获取对应的图片配置
     * @param appWidgetId 小组件 ID
     * @param period 0=早晨, 1=下午, 2=晚上, 3=凌晨
     * @return 图片资源名称
     */
    fun getImageForPeriod(appWidgetId: Int, period: Int): String {
        // An unknown period code returns the constant "mood1", not this widget's stored morning
        // image; e.g. period 4 yields "mood1".
        return when (period) {
            TestWidgetProvider.PERIOD_MORNING -> getMorningImage(appWidgetId)
            TestWidgetProvider.PERIOD_AFTERNON -> getAfternoonImage(appWidgetId)
            TestWidgetProvider.PERIOD_EVENING -> getEveningImage(appWidgetId)
            TestWidgetProvider.PERIOD_NIGHT -> getNightImage(appWidgetId)
            else -> DEFAULT_MORNING
        }
    }

    /**
     * 保存布局配置
     * @param appWidgetId 小组件 ID
     * @param layout 布局类型：2x2 或 4x2
     */
    fun saveLayout(appWidgetId: Int, layout: String) {
        try {
            prefs.edit().apply {
                putString(getWidgetPrefKey(appWidgetId, "layout"), layout)
                apply()
            }

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [saveLayout] 保存布局配置: widgetId=$appWidgetId, layout=$layout")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [saveLayout] 保存布局配置失败", e)
        }
    }

    /**
     * 获取布局配置
     */
    fun getLayout(appWidgetId: Int): String {
        return prefs.getString(getWidgetPrefKey(appWidgetId, "layout"), DEFAULT_LAYOUT) ?: DEFAULT_LAYOUT
    }

    /**
     * 获取布局对应的资源 ID
     */
    fun getLayoutResId(appWidgetId: Int): Int {
        // Any stored value other than "4x2", including an unrecognised string, falls back to the
        // 2x2 resource.
        return when (getLayout(appWidgetId)) {
            LAYOUT_4X2 -> R.layout.widget_time_4x2
            else -> R.layout.widget_time_2x2
        }
    }

    /**
     * 检查是否有自定义配置
     */
    fun hasCustomConfig(appWidgetId: Int): Boolean {
        // Only the morning key is checked; saveCustomImages writes all four image keys in one
        // edit, so the morning key stands for the whole set.
        return prefs.contains(getWidgetPrefKey(appWidgetId, "morning"))
    }

    /**
     * 清除指定 widgetId 的配置
     */
    fun clearWidgetConfig(appWidgetId: Int) {
        // Removes only the five keys this class writes, unlike the prefix-based companion version.
        try {
            val keysToRemove = listOf(
                getWidgetPrefKey(appWidgetId, "morning"),
                getWidgetPrefKey(appWidgetId, "afternoon"),
                getWidgetPrefKey(appWidgetId, "evening"),
                getWidgetPrefKey(appWidgetId, "night"),
                getWidgetPrefKey(appWidgetId, "layout")
            )

            prefs.edit().apply {
                keysToRemove.forEach { key -> remove(key) }
                apply()
            }

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [clearWidgetConfig] 清除配置成功: widgetId=$appWidgetId")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [clearWidgetConfig] 清除配置失败", e)
        }
    }
}
