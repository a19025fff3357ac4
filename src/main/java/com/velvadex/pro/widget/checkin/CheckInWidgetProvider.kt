/*
 * Runs a home-screen check-in widget. It shows the streak and today's check-in state fetched
 * through WidgetApi, performs the check-in when the button is tapped, and reports add, exposure
 * and error events through WidgetTracker. Framework update broadcasts and a repeating refresh
 * alarm both end in updateWidget, which wires a per-widget tap PendingIntent, requests data and
 * pushes RemoteViews. Taps come back through onReceive with an appWidgetId extra and go to
 * handleDoCheckIn, which redraws that one widget on success. The alarm is armed in onEnabled and
 * on every onUpdate, and cancelled in onDisabled with an identical PendingIntent.
 */
package com.velvadex.pro.widget.checkin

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
 * 签到小组件
 *
 * 显示签到状态和连续签到天数，点击按钮完成签到。
 */
class CheckInWidgetProvider : AppWidgetProvider() {

    /**
     * Members here keep no per-instance state, so they work the same whichever provider instance
     * handles a broadcast.
     */
    companion object {
        private const val TAG = "[android]"
        private const val CLASS_NAME = "CheckInWidgetProvider"
        private const val MODULE = "widget.checkin"

        private const val ACTION_REFRESH = "com.velvadex.pro.widget.checkin.REFRESH"
        private const val ACTION_DO_CHECKIN = "com.velvadex.pro.widget.checkin.DO_CHECKIN"
        /**
         * Every action intent built by createActionIntent carries the target widget id under this
         * key; onReceive reads it back with INVALID_APPWIDGET_ID as the default.
         */
        private const val EXTRA_APPWIDGET_ID = "appWidgetId"

        /** 更新间隔：15分钟 */
        private const val UPDATE_INTERVAL = 15 * 60 * 1000L

        private const val PREFS_NAME = "checkin_widget_prefs"
        /**
         * There is one flag for the whole app, not one per widget. Only the first successful load
         * across all check-in widgets reports is_first_exposure=true.
         */
        private const val KEY_FIRST_EXPOSURE = "first_exposure"

        /**
         * 获取 SharedPreferences
         */
        fun getPrefs(context: Context): SharedPreferences {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * 是否首次曝光
         */
        fun isFirstExposure(context: Context): Boolean {
            // Defaults to true, so a fresh install or cleared app data counts as a first exposure.
            return getPrefs(context).getBoolean(KEY_FIRST_EXPOSURE, true)
        }

        /**
         * 标记已曝光（不再是首次）
         */
        fun markExposured(context: Context) {
            // apply writes to disk in the background, but later reads in the same process already
            // see false.
            getPrefs(context).edit().putBoolean(KEY_FIRST_EXPOSURE, false).apply()
        }

        /**
         * 创建带 appWidgetId 的 Intent，确保每个 widget 实例都能独立接收广播
         */
        fun createActionIntent(context: Context, appWidgetId: Int, action: String): Intent {
            val intent = Intent(context, CheckInWidgetProvider::class.java)
            intent.action = action
            intent.putExtra(EXTRA_APPWIDGET_ID, appWidgetId)
            return intent
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "[$CLASS_NAME] [onUpdate] 开始更新签到小组件, 数量: ${appWidgetIds.size}")
        // Each widget is drawn separately, and updateWidget catches its own exceptions, so one
        // failing widget does not stop the rest.
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
        // Re-arms the refresh alarm. setRepeating with a matching PendingIntent replaces the
        // earlier alarm, so repeated onUpdate calls do not stack alarms.
        scheduleNextUpdate(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The server is called with the login that the app saved, as the other widgets do.
        WidgetPreferencesUtil.getToken(context)?.takeIf { it.isNotEmpty() }?.let { WidgetHttpClient.saveToken(it) } ?: WidgetHttpClient.clearToken()
        // super dispatches the standard widget broadcasts first. The refresh alarm carries no
        // appWidgetId and redraws every placed widget; any other broadcast without a valid
        // appWidgetId extra stops at the check below, and the when ignores unknown actions.
        super.onReceive(context, intent)
        // Refresh alarms from scheduleNextUpdate carry no id extra, so they read as INVALID here.
        val appWidgetId = intent.getIntExtra(EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Going through onUpdate also re-arms the alarm. javaClass limits the id lookup to
            // this provider's widgets.
            if (intent.action == ACTION_REFRESH) AppWidgetManager.getInstance(context).let { onUpdate(context, it, it.getAppWidgetIds(ComponentName(context, javaClass))) }
            return
        }

        Log.d(TAG, "[$CLASS_NAME] [onReceive] 收到广播: action=${intent.action}")

        when (intent.action) {
            // An ACTION_REFRESH that carries a valid id redraws only that one widget.
            ACTION_REFRESH -> refreshWidget(context, appWidgetId)
            ACTION_DO_CHECKIN -> handleDoCheckIn(context, appWidgetId)
        }
    }

    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // A fresh RemoteViews is built each time, so nothing from an earlier render carries
            // over except what this pass sets.
            val views = RemoteViews(context.packageName, R.layout.widget_checkin_2x2)

            // 设置签到按钮点击事件，每个 appWidgetId 独立的 PendingIntent
            val checkinIntent = createActionIntent(context, appWidgetId, ACTION_DO_CHECKIN)
            // Using appWidgetId as the requestCode keeps each widget's tap intent separate.
            // FLAG_UPDATE_CURRENT refreshes the extras if a PendingIntent with that code already
            // exists.
            val checkinPending = PendingIntent.getBroadcast(
                context,
                appWidgetId,
                checkinIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            views.setOnClickPendingIntent(R.id.checkin_button, checkinPending)

            loadAndUpdateData(context, appWidgetId, views)
            appWidgetManager.updateAppWidget(appWidgetId, views)

            Log.d(TAG, "[$CLASS_NAME] [updateWidget] 签到小组件更新成功")
        } catch (e: Exception) {
            Log.e(TAG, "[$CLASS_NAME] [updateWidget] 更新失败", e)
        }
    }

    private fun loadAndUpdateData(context: Context, appWidgetId: Int, views: RemoteViews) {
        WidgetApi.getCheckInData { response ->
            if (response.isSuccess && response.data != null) {
                val data = response.data

                // 显示连续签到天数
                views.setTextViewText(
                    R.id.checkin_days,
                    context.getString(R.string.widget_checkin_days, data.consecutiveDays)
                )

                // 根据签到状态更新按钮
                if (data.todayCheckIn) {
                    views.setTextViewText(R.id.checkin_button, context.getString(R.string.widget_checkin_today_done))
                    // setInt makes RemoteViews call setBackgroundResource on the button with the
                    // given drawable id.
                    views.setInt(R.id.checkin_button, "setBackgroundResource", R.drawable.widget_button_done_background)
                } else {
                    views.setTextViewText(R.id.checkin_button, context.getString(R.string.widget_checkin_todo))
                    views.setInt(R.id.checkin_button, "setBackgroundResource", R.drawable.widget_button_background)
                }

                // 强制刷新 UI
                val appWidgetManager = AppWidgetManager.getInstance(context)
                appWidgetManager.updateAppWidget(appWidgetId, views)

                // 埋点：小组件曝光
                val isFirstExposureNow = isFirstExposure(context)
                WidgetTracker.trackWidgetExposure(context, "checkin", null, isFirstExposureNow)
                if (isFirstExposureNow) {
                    markExposured(context)
                }
            } else {
                Log.w(TAG, "[$CLASS_NAME] [loadAndUpdateData] 获取数据失败: ${response.message}")
                // Only the days text changes to the error string, and the error event reports the
                // fixed network type for every failure, including a missing data payload.
                views.setTextViewText(R.id.checkin_days, context.getString(R.string.widget_error))
                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views)

                // 埋点：小组件调用失败（网络错误）
                WidgetTracker.trackWidgetError(context, "checkin", "网络")
            }
        }
    }

    private fun refreshWidget(context: Context, appWidgetId: Int) {
        val appWidgetManager = AppWidgetManager.getInstance(context)
        updateWidget(context, appWidgetManager, appWidgetId)
    }

    /**
     * 处理签到
     */
    private fun handleDoCheckIn(context: Context, appWidgetId: Int) {
        Log.d(TAG, "[$CLASS_NAME] [handleDoCheckIn] 执行签到")

        // A failed check-in is only logged: no toast is shown and the widget is not redrawn.
        WidgetApi.doCheckIn { response ->
            if (response.isSuccess && response.data != null) {
                Log.d(TAG, "[$CLASS_NAME] [handleDoCheckIn] 签到成功")
                Toast.makeText(context, R.string.widget_checkin_success, Toast.LENGTH_SHORT).show()
                // 刷新小组件显示
                refreshWidget(context, appWidgetId)
            } else {
                Log.w(TAG, "[$CLASS_NAME] [handleDoCheckIn] 签到失败: ${response.message}")
            }
        }
    }

    /**
     * requestCode 0 with no extras gives one refresh alarm shared by all instances of this widget.
     */
    private fun scheduleNextUpdate(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, CheckInWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP can wake the device. The first refresh fires 900000 ms (15 × 60 × 1000)
            // from now and repeats at that interval.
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

    /**
     * Nothing is stored per widget, so deleting one only logs; the alarm keeps running until
     * onDisabled.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.d(TAG, "[$CLASS_NAME] [onDeleted] 删除签到小组件")
    }

    /**
     * Runs when the first instance is placed: it reports the add event and arms the alarm.
     */
    override fun onEnabled(context: Context) {
        Log.i(TAG, "[$CLASS_NAME] [onEnabled] 签到小组件首次创建")
        // 埋点：添加小组件成功
        WidgetTracker.trackWidgetAddSuccess(context, "checkin")
        scheduleNextUpdate(context)
    }

    override fun onDisabled(context: Context) {
        Log.i(TAG, "[$CLASS_NAME] [onDisabled] 签到小组件全部删除")
        cancelUpdates(context)
    }

    private fun cancelUpdates(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, CheckInWidgetProvider::class.java).apply {
                action = ACTION_REFRESH
            }
            // Rebuilds the same component, action and requestCode 0 as scheduleNextUpdate, so this
            // PendingIntent matches the armed one and cancel removes it.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            alarmManager.cancel(pendingIntent)
        } catch (e: Exception) {
            Log.e(TAG, "[$CLASS_NAME] [cancelUpdates] 失败", e)
        }
    }
}
