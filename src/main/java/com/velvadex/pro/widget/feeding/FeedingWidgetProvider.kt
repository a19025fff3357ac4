/*
 * Runs a 2×2 home-screen widget that shows a pet's satiety and hunger status and offers a feed
 * button, with all data coming from WidgetApi callbacks. When the host asks for an update,
 * updateWidget builds the views and wires the button to a FEED broadcast addressed to this
 * provider, and loadAndUpdateData pushes the filled-in views once its callback runs. A button
 * press comes back through onReceive to handleFeed, which fetches the state and then calls
 * doFeedPet; a successful feed shows a toast and rebuilds that widget. A repeating REFRESH alarm
 * is armed by onEnabled and onUpdate and cancelled by onDisabled. One SharedPreferences file holds
 * a first-exposure flag and the last hunger status, and both are used only for tracking.
 */
package com.velvadex.pro.widget.feeding

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.RemoteViews
import android.widget.Toast

import com.velvadex.pro.R
import com.velvadex.pro.widget.WidgetApi
import com.velvadex.pro.widget.WidgetHttpClient
import com.velvadex.pro.widget.WidgetPreferencesUtil
import com.velvadex.pro.widget.WidgetTracker

/**
 * 乐乐喂养小组件
 *
 * 2×2尺寸，显示饱食度、饥饿状态、喂食按钮
 */
class FeedingWidgetProvider : AppWidgetProvider() {

    companion object {
        private const val TAG = "[android]"
        private const val CLASS_NAME = "FeedingWidgetProvider"
        private const val MODULE = "widget.feeding"

        private const val ACTION_FEED = "com.velvadex.pro.widget.feeding.FEED"
        private const val ACTION_REFRESH = "com.velvadex.pro.widget.feeding.REFRESH"
        /**
         * 15 × 60 × 1000 = 900000 ms, used both as the delay before the first alarm and as the
         * repeat interval.
         */
        private const val UPDATE_INTERVAL = 15 * 60 * 1000L // 15分钟

        /**
         * The keys below are not tied to a widget id, so every placed instance shares one
         * first-exposure flag and one last status.
         */
        private const val PREFS_NAME = "feeding_widget_prefs"
        private const val KEY_FIRST_EXPOSURE = "first_exposure"
        private const val KEY_LAST_STATUS = "last_status"

        /**
         * onReceive reads this extra back, and any broadcast that lacks it gets
         * INVALID_APPWIDGET_ID.
         */
        private const val EXTRA_APPWIDGET_ID = "appWidgetId"

        /**
         * 创建Action Intent
         */
        fun createActionIntent(context: Context, appWidgetId: Int, action: String): Intent {
            // Naming this provider's class makes the intent explicit, so the broadcast is
            // delivered only to this receiver.
            val intent = Intent(context, FeedingWidgetProvider::class.java)
            intent.action = action
            intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId)
            return intent
        }

        /**
         * 获取SharedPreferences
         */
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * 检查是否首次曝光
         */
        fun isFirstExposure(context: Context): Boolean {
            // A missing key defaults to true, so the first read after install reports a first
            // exposure.
            return getPrefs(context).getBoolean(KEY_FIRST_EXPOSURE, true)
        }

        /**
         * 标记已曝光
         */
        fun markExposured(context: Context) {
            getPrefs(context).edit().putBoolean(KEY_FIRST_EXPOSURE, false).apply()
        }

        /**
         * 获取上次状态
         */
        fun getLastStatus(context: Context): String? {
            // This stays null until a successful load has saved a status, and loadAndUpdateData
            // relies on that null to skip change tracking on the first load.
            return getPrefs(context).getString(KEY_LAST_STATUS, null)
        }

        /**
         * 保存状态
         */
        fun saveLastStatus(context: Context, status: String) {
            getPrefs(context).edit().putString(KEY_LAST_STATUS, status).apply()
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "[$CLASS_NAME] [onUpdate] 开始更新喂养小组件, 数量: ${appWidgetIds.size}")

        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }

        // The alarm's PendingIntent is identical on every call, so setRepeating replaces the alarm
        // already scheduled instead of adding a second one.
        scheduleNextUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The server is called with the login that the app saved, as the other widgets do.
        WidgetPreferencesUtil.getToken(context)?.takeIf { it.isNotEmpty() }?.let { WidgetHttpClient.saveToken(it) } ?: WidgetHttpClient.clearToken()
        // The standard widget broadcasts are dispatched to onUpdate, onEnabled and the others
        // first. The refresh alarm carries no widget id and redraws every placed widget; the
        // other custom actions are handled only when they carry a valid widget id.
        super.onReceive(context, intent)

        val appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // getAppWidgetIds lists every placed instance of this provider, so a refresh alarm
            // redraws all of them through the normal update path.
            if (intent.action == ACTION_REFRESH) AppWidgetManager.getInstance(context).let { onUpdate(context, it, it.getAppWidgetIds(ComponentName(context, javaClass))) }
            return
        }

        // Actions other than FEED and REFRESH reach this point and do nothing.
        when (intent.action) {
            ACTION_FEED -> handleFeed(context, appWidgetId)
            ACTION_REFRESH -> refreshWidget(context, appWidgetId)
        }
    }

    override fun onEnabled(context: Context) {
        Log.i(TAG, "[$CLASS_NAME] [onEnabled] 喂养小组件首次创建")
        // This runs when the first instance is placed: the add is recorded and the periodic
        // refresh is armed.
        WidgetTracker.trackWidgetAddSuccess(context, "feeding")
        scheduleNextUpdate(context)
    }

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        // Only a log entry is written here, and the shared preferences are left untouched.
        Log.d(TAG, "[$CLASS_NAME] [onDeleted] 删除喂养小组件")
    }

    override fun onDisabled(context: Context) {
        Log.i(TAG, "[$CLASS_NAME] [onDisabled] 喂养小组件全部删除")
        // This runs when the last instance is removed, and it cancels the refresh alarm that
        // scheduleNextUpdate armed.
        cancelUpdates(context)
    }

    // ==================== 更新逻辑 ====================

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // The layout is inflated fresh each time, so any view that the data callback does not
            // set shows its layout default.
            val views = RemoteViews(context.packageName, R.layout.widget_feeding_2x2)

            // 设置按钮点击
            val feedIntent = createActionIntent(context, appWidgetId, ACTION_FEED)
            // Extras do not make two PendingIntents differ, but the request code does. Using the
            // widget id therefore gives each widget its own intent. With a shared code,
            // FLAG_UPDATE_CURRENT would overwrite the extras, and the buttons on widgets 5 and 7
            // would both send id 7.
            val feedPendingIntent = PendingIntent.getBroadcast(
                context, appWidgetId, feedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.feeding_button, feedPendingIntent)

            // 加载数据
            loadAndUpdateData(context, appWidgetId, views)

            // This pushes the click wiring right away, and the data callback pushes the same views
            // object again once the text is set.
            appWidgetManager.updateAppWidget(appWidgetId, views)
            Log.d(TAG, "[$CLASS_NAME] [updateWidget] 喂养小组件更新成功")
        } catch (e: Exception) {
            Log.e(TAG, "[$CLASS_NAME] [updateWidget] 更新失败", e)
        }
    }

    private fun loadAndUpdateData(context: Context, appWidgetId: Int, views: RemoteViews) {
        // The callback fills in the same RemoteViews instance that updateWidget created, then
        // sends it itself.
        WidgetApi.getFeedingData { response ->
            if (response.isSuccess && response.data != null) {
                val data = response.data

                // 更新饱食度
                views.setTextViewText(
                    R.id.feeding_satiety,
                    context.getString(R.string.widget_feeding_satiety, data.satietyValue)
                )

                // 更新饿了状态
                val statusText = when (data.hungerStatus) {
                    "hungry" -> context.getString(R.string.widget_feeding_status_hungry)
                    "normal" -> context.getString(R.string.widget_feeding_status_normal)
                    "full" -> context.getString(R.string.widget_feeding_status_full)
                    else -> context.getString(R.string.widget_feeding_status_starving)
                }
                // Any hungerStatus other than hungry, normal or full, whatever its value, is shown
                // with the starving text.
                views.setTextViewText(R.id.feeding_status, statusText)

                // 更新按钮
                if (data.canFeed) {
                    views.setTextViewText(R.id.feeding_button, context.getString(R.string.widget_feeding_feed))
                    // setInt calls setBackgroundResource on the button by name, so the button's
                    // look switches between the ready and cooldown drawables.
                    views.setInt(R.id.feeding_button, "setBackgroundResource", R.drawable.widget_button_background)
                } else {
                    val remainingMinutes = data.feedCooldownMinutes
                    // The cooldown minutes from the server are formatted into the label, for
                    // example 12 gives the cooldown string with 12.
                    views.setTextViewText(R.id.feeding_button, context.getString(R.string.widget_feeding_cooldown, remainingMinutes))
                    views.setInt(R.id.feeding_button, "setBackgroundResource", R.drawable.widget_button_done_background)
                }

                // 追踪曝光
                val isFirst = isFirstExposure(context)
                // The flag is read before it is cleared, so only the first successful load reports
                // true, and later loads report false.
                WidgetTracker.trackWidgetExposure(context, "feeding", data.hungerStatus, isFirst)
                if (isFirst) markExposured(context)

                // 追踪状态变化
                val lastStatus = getLastStatus(context)
                // A change is recorded only when an earlier status exists and differs from the new
                // one. For example, a saved "normal" followed by "hungry" records normal→hungry,
                // and the first load ever records nothing.
                if (lastStatus != null && lastStatus != data.hungerStatus) {
                    WidgetTracker.trackWidgetStatusChange(context, "feeding", lastStatus, data.hungerStatus, null)
                }
                // The status is saved on every successful load, so the next comparison is always
                // made against the latest value.
                saveLastStatus(context, data.hungerStatus)

                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
            } else {
                Log.w(TAG, "[$CLASS_NAME] [loadAndUpdateData] 获取数据失败: ${response.message}")
                // Only the satiety text is replaced by the error string; the status and button
                // keep their layout text, and the button stays wired.
                views.setTextViewText(R.id.feeding_satiety, context.getString(R.string.widget_error))
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)
                WidgetTracker.trackWidgetError(context, "feeding", "网络")
            }
        }
    }

    /**
     * This rebuilds the whole widget, both the click wiring and a new data fetch.
     */
    private fun refreshWidget(context: Context, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    private fun handleFeed(context: Context, appWidgetId: Int) {
        Log.d(TAG, "[$CLASS_NAME] [handleFeed] 执行喂食")

        // 1. 先获取状态判断当前是否可喂食
        WidgetApi.getFeedingData { response ->
            if (response.isSuccess && response.data != null) {
                // The feed request that follows is sent whether canFeed is true or false. The
                // inverted value is passed to the tracker, and canFeed itself is passed to
                // doFeedPet.
                val canFeed = response.data.canFeed

                // 2. 尝试喂食（静默失败，不修改 UI）
                WidgetTracker.trackWidgetFeedClick(context, "feeding", !canFeed)
                doFeedPet(context, appWidgetId, canFeed)
            } else {
                // When the state fetch fails, no feed request is sent and the widget is not
                // changed.
                WidgetTracker.trackWidgetError(context, "feeding", "网络")
            }
        }
    }

    private fun doFeedPet(context: Context, appWidgetId: Int, canFeed: Boolean) {
        WidgetApi.feedPet { response ->
            if (response.isSuccess && response.data != null) {
                Log.d(TAG, "[$CLASS_NAME] [handleFeed] 喂食成功")

                Toast.makeText(
                    context,
                    R.string.widget_feeding_success,
                    Toast.LENGTH_SHORT
                ).show()

                // A success is tracked only when the response succeeded and carried data.
                WidgetTracker.trackWidgetFeedSuccess(context, "feeding")

                // 刷新界面
                refreshWidget(context, appWidgetId)
            } else {
                Log.w(TAG, "[$CLASS_NAME] [handleFeed] 喂食失败: ${response.message}")

                // The first matching branch wins, so a message that mentions both 钱 and 冷却 is
                // reported as 余额不足. An empty message becomes 未知原因, and any other text is passed on
                // unchanged.
                val reason = when {
                    response.message.contains("余额", ignoreCase = true) ||
                    response.message.contains("钱", ignoreCase = true) -> "余额不足"
                    response.message.contains("冷却", ignoreCase = true) -> "冷却中"
                    response.message.contains("超时", ignoreCase = true) -> "超时"
                    else -> response.message.ifEmpty { "未知原因" }
                }
                // A failed feed is only logged and tracked, and the widget's views are not
                // redrawn.
                WidgetTracker.trackWidgetFeedFail(context, "feeding", reason)
            }
        }
    }

    private fun scheduleNextUpdate(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, FeedingWidgetProvider::class.java)
            intent.action = ACTION_REFRESH
            // Request code 0 and the same action and component are used in cancelUpdates, so both
            // methods build matching PendingIntents. The intent carries no widget id, so onReceive
            // takes its redraw-all branch.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP counts in wall-clock time and can wake the device. Armed at time t, the
            // alarm fires at t+15 min, then t+30 min, and so on.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + UPDATE_INTERVAL,
                UPDATE_INTERVAL,
                pendingIntent
            )
        } catch (e: Exception) {
            Log.e(TAG, "[$CLASS_NAME] [scheduleNextUpdate] 失败", e)
        }
    }

    private fun cancelUpdates(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, FeedingWidgetProvider::class.java)
            intent.action = ACTION_REFRESH
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // cancel removes the alarm whose PendingIntent matches the one built above; if none is
            // scheduled, nothing is removed.
            alarmManager.cancel(pendingIntent)
        } catch (e: Exception) {
            Log.e(TAG, "[$CLASS_NAME] [cancelUpdates] 失败", e)
        }
    }
}
