/*
 * Draws a home-screen widget that shows the current time as HH:mm with an image chosen by time of
 * day, and switches its image, text and tap action between a logged-in and a logged-out state.
 * Every redraw goes through updateAppWidget. It is reached either from onUpdate for the ids the
 * system passes, or from refreshAllWidgets, which looks up every placed instance of this provider.
 * Both paths first copy the saved token from WidgetPreferencesUtil into WidgetHttpClient before
 * the login check runs. Tapping the image sends ACTION_LOGIN or ACTION_LOGOUT back to this
 * provider, whose onReceive opens MainActivity with that action. onEnabled starts an hourly
 * repeating alarm that onDisabled cancels, so both must build an identical PendingIntent.
 */
package com.velvadex.pro.widget.test

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.RemoteViews
import com.velvadex.pro.MainActivity
import com.velvadex.pro.R
import com.velvadex.pro.widget.WidgetApi
import com.velvadex.pro.widget.WidgetHttpClient
import com.velvadex.pro.widget.WidgetPreferencesUtil
import java.util.Calendar

/**
 * 时间宠物小组件
 *
 * 功能：显示时间和心情图案
 * 支持 2x2 和 4x2 两种布局
 *
 * 生命周期：
 * - onEnabled: 首次创建，启动定时更新
 * - onUpdate: 系统定时回调/手动刷新
 * - onDeleted: 删除小组件，清除配置
 * - onDisabled: 全部删除，取消定时器
 * - onReceive: 接收用户点击事件
 */
class TestWidgetProvider : AppWidgetProvider() {

    /**
     * Shared constants and side-effect-free helpers; getTimePeriod, formatTime and isLoggedIn are
     * called from updateAppWidget on each redraw, and the log constants form the prefix of every
     * log line in this class.
     */
    companion object {
        /** 日志标签 */
        private const val TAG = "[android]"

        /** 模块名 */
        private const val MODULE = "widget"

        /** 类名（用于日志） */
        private const val CLASS_NAME = "TimeWidgetProvider"

        /** 更新间隔（毫秒）：1小时 */
        private const val UPDATE_INTERVAL = 3600000L

        /** 登录邮箱 */
        private const val LOGIN_EMAIL = "demo.user+test@mail.example"

        /** 登录验证码 */
        private const val LOGIN_CODE = "111111"

        /** 自定义广播 Action - 登录 */
        private const val ACTION_LOGIN = "com.velvadex.pro.widget.ACTION_LOGIN"

        /** 自定义广播 Action - 退出登录 */
        private const val ACTION_LOGOUT = "com.velvadex.pro.widget.ACTION_LOGOUT"

        /** 自定义广播 Action - 刷新所有组件 */
        private const val ACTION_REFRESH_ALL = "com.velvadex.pro.widget.ACTION_REFRESH_ALL"

        /** 时间段定义 */
        const val PERIOD_MORNING = 0    // 6-12点
        const val PERIOD_AFTERNON = 1   // 12-18点
        const val PERIOD_EVENING = 2    // 18-24点
        const val PERIOD_NIGHT = 3      // 0-6点

        /** 未登录图标资源 */
        private const val ICON_RESOURCE_NOT_LOGIN = "ic_not_login"

        /**
         * 获取时间段
         *
         * @param hour 小时
         * @return 时间段代码
         */
        fun getTimePeriod(hour: Int): Int {
            // Buckets an hour into four ranges, tested in order; hours 0–5 and any value outside
            // 0–23 (such as -1 or 24) fall to PERIOD_NIGHT. Example: hour 14 misses 6..11, matches
            // 12..17 and yields PERIOD_AFTERNON (1).
            return when {
                hour in 6..11 -> PERIOD_MORNING
                hour in 12..17 -> PERIOD_AFTERNON
                hour in 18..23 -> PERIOD_EVENING
                else -> PERIOD_NIGHT
            }
        }

        /**
         * 格式化时间
         *
         * @param calendar Calendar 实例
         * @return 格式化后的时间字符串 "HH:mm"
         */
        fun formatTime(calendar: Calendar): String {
            // Zero-pads the 24-hour hour and the minute to two digits each, so 9:05 in the morning
            // gives "09:05" and 21:05 gives "21:05".
            return String.format("%02d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
        }

        /**
         * 获取图片资源名称
         *
         * @param period 时间段
         * @return 图片资源名
         */
        fun getImageResourceName(period: Int): String {
            // Maps each period code to a fixed drawable name, e.g. PERIOD_EVENING (2) gives
            // "mood3"; any unknown code falls back to "mood1", the same name as the morning image.
            return when (period) {
                PERIOD_MORNING -> "mood1"
                PERIOD_AFTERNON -> "mood2"
                PERIOD_EVENING -> "mood3"
                PERIOD_NIGHT -> "mood4"
                else -> "mood1"
            }
        }

        /**
         * 检查登录状态
         *
         * @return 是否登录
         */
        fun isLoggedIn(): Boolean {
            // Delegates to WidgetHttpClient, so the answer reflects whatever token was last saved
            // or cleared there; the redraw paths restore the token from preferences before calling
            // this.
            return WidgetHttpClient.isLoggedIn()
        }
    }

    /**
     * 接收广播
     *
     * @param context 上下文
     * @param intent 意图
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
        // onEnabled and onDisabled. The refresh alarm's update carries no widget ids, so the
        // base class skips it and the branch below redraws every placed widget; the other
        // standard actions reach the else branch, where they are only logged.
        super.onReceive(context, intent)

        val action = intent.action
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] 收到广播: action=$action")

        when (action) {
            ACTION_LOGIN -> {
                // -1 stands for a missing widget id; the tap PendingIntents built in
                // updateAppWidget always put the id, so only broadcasts without it are ignored.
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    -1
                )
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] ACTION_LOGIN, appWidgetId=$appWidgetId")

                if (appWidgetId != -1) {
                    // 启动 APP 的登录页面
                    launchApp(context, "login")
                }
            }
            ACTION_LOGOUT -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    -1
                )
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] ACTION_LOGOUT, appWidgetId=$appWidgetId")

                // Same -1 guard as the login branch; this tap only opens the app with "logout" and
                // does not clear the local token itself.
                if (appWidgetId != -1) {
                    // 启动 APP 的退出页面
                    launchApp(context, "logout")
                }
            }
            ACTION_REFRESH_ALL -> {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] ACTION_REFRESH_ALL 匹配成功，开始刷新")
                // Rebuilds every placed instance, and refreshAllWidgets reloads the token from
                // preferences first, so a login state saved before this broadcast shows up in the
                // redraw.
                refreshAllWidgets(context)
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                if (!intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) refreshAllWidgets(context)
            }
            else -> {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] 未匹配的动作: $action")
            }
        }
    }

    /**
     * 启动 APP 的指定页面
     *
     * @param context 上下文
     * @param action 动作类型：login/logout
     */
    private fun launchApp(context: Context, action: String) {
        try {
            // 获取主 Activity 的启动意图
            val intent = Intent(context, MainActivity::class.java)
            // A broadcast receiver's context has no activity task, so FLAG_ACTIVITY_NEW_TASK is
            // needed to start an activity from it; FLAG_ACTIVITY_CLEAR_TOP reuses an existing
            // MainActivity in that task and finishes any activities above it.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // The extras carry the target screen key and the login/logout choice as plain strings.
            intent.putExtra("navigate_to", "pet_widget")
            intent.putExtra("widget_action", action)

            // 启动 APP
            context.startActivity(intent)

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [launchApp] 已启动应用, action=$action")
        } catch (e: Exception) {
            // Failures to start the activity are logged and swallowed, so the broadcast handling
            // finishes normally.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [launchApp] 启动应用失败", e)
        }
    }

    /**
     * 接收更新回调
     *
     * @param context 上下文
     * @param appWidgetManager 小组件管理器
     * @param appWidgetIds 小组件 ID 数组
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onUpdate] 开始更新小组件, 数量: ${appWidgetIds.size}")

        // 系统可能在重启后调用此方法，重新初始化 token
        restoreTokenFromPreferences(context)

        // 更新所有小组件
        for (appWidgetId in appWidgetIds) {
            // The token was restored above, before this loop, so the login check inside each
            // updateAppWidget call runs against the stored state.
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * 从 SharedPreferences 恢复 Token 到 WidgetHttpClient
     *
     * @param context 上下文
     */
    private fun restoreTokenFromPreferences(context: Context) {
        try {
            val token = WidgetPreferencesUtil.getToken(context)

            // Null and empty tokens are treated alike: both clear WidgetHttpClient, so a token
            // removed from preferences does not linger in memory.
            if (!token.isNullOrEmpty()) {
                Log.i(TAG, "[$MODULE] [$CLASS_NAME] [restoreTokenFromPreferences] 已从 SharedPreferences 恢复 Token")
                WidgetHttpClient.saveToken(token)
            } else {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [restoreTokenFromPreferences] SharedPreferences 中无 Token")
                // 确保 WidgetHttpClient 的 token 也被清除
                WidgetHttpClient.clearToken()
            }
        } catch (e: Exception) {
            // Errors are only logged; callers go on to draw the widgets with whatever token
            // WidgetHttpClient already held.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [restoreTokenFromPreferences] 恢复 Token 失败", e)
        }
    }

    /**
     * 执行登录
     *
     * @param context 上下文
     * @param appWidgetId 小组件 ID
     */
    private fun performLogin(context: Context, appWidgetId: Int) {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [performLogin] 开始登录")
        WidgetApi.loginWithEmail(LOGIN_EMAIL, LOGIN_CODE) { response ->
            if (response.isSuccess && response.data != null) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [performLogin] 登录成功: ${response.data}")
                // 保存 token 到 SharedPreferences
                WidgetHttpClient.saveToken(response.data.token)
                WidgetPreferencesUtil.saveLoginState(context, response.data.token, CLASS_NAME)
                // 刷新所有小组件
                refreshAllWidgets(context)
            } else {
                Log.w(TAG, "[$MODULE] [$CLASS_NAME] [performLogin] 登录失败: ${response.message}")
            }
        }
    }

    /**
     * 执行退出登录
     *
     * @param context 上下文
     * @param appWidgetId 小组件 ID
     */
    private fun performLogout(context: Context, appWidgetId: Int) {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [performLogout] 开始退出登录")

        // 调用服务端退出登录接口，成功和失败都清除本地数据
        WidgetApi.logout { response ->
            if (response.isSuccess) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [performLogout] 服务端退出登录成功")
            } else {
                Log.w(TAG, "[$MODULE] [$CLASS_NAME] [performLogout] 服务端退出登录失败: ${response.message}, 仍清除本地数据")
            }

            // 不管服务端返回什么，都清除本地数据（logout 成功或失败都是这个逻辑）
            WidgetHttpClient.clearToken()
            WidgetPreferencesUtil.clearLoginState(context)
            // 刷新所有小组件
            refreshAllWidgets(context)
        }
    }

    /**
     * 刷新单个小组件
     *
     * @param context 上下文
     * @param appWidgetId 小组件 ID
     */
    private fun refreshWidget(context: Context, appWidgetId: Int) {
        try {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            updateAppWidget(context, appWidgetManager, appWidgetId)
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [refreshWidget] 小组件已刷新, appWidgetId=$appWidgetId")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [refreshWidget] 刷新失败", e)
        }
    }

    /**
     * 刷新所有小组件
     *
     * @param context 上下文
     */
    private fun refreshAllWidgets(context: Context) {
        try {
            // 确保 token 是最新的
            restoreTokenFromPreferences(context)

            val appWidgetManager = AppWidgetManager.getInstance(context)
            val componentName = ComponentName(context, TestWidgetProvider::class.java)
            // Asks the system for every instance of this provider, so one tap or one alarm
            // broadcast redraws all of them, not just the one that triggered it.
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)

            // Returns early when no instance is placed; the token has still been restored above.
            if (appWidgetIds.isEmpty()) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [refreshAllWidgets] 无需刷新的小组件")
                return
            }

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [refreshAllWidgets] 开始刷新所有组件, 数量: ${appWidgetIds.size}")

            for (appWidgetId in appWidgetIds) {
                updateAppWidget(context, appWidgetManager, appWidgetId)
            }

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [refreshAllWidgets] 所有组件刷新完成, 数量: ${appWidgetIds.size}")
        } catch (e: Exception) {
            // Catches lookup and restore failures, so onReceive never sees an exception from a
            // refresh.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [refreshAllWidgets] 刷新所有组件失败", e)
        }
    }

    /**
     * 更新小组件
     *
     * @param context 上下文
     * @param appWidgetManager 小组件管理器
     * @param appWidgetId 小组件 ID
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // 获取当前时间
            val calendar = Calendar.getInstance()
            // Calendar.getInstance uses the device's default time zone. At 07:30, for example,
            // hour is 7, period is PERIOD_MORNING and timeText is "07:30".
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val period = getTimePeriod(hour)
            val timeText = formatTime(calendar)

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 当前时间: ${hour}点, 时间段: $period")

            // 获取布局
            val preferences = TestWidgetPreferences.getInstance(context)
            val layoutStr = preferences.getLayout(appWidgetId)
            // Only the exact string "4x2" selects the wide layout; any other stored value,
            // including null, uses the 2x2 layout.
            val layoutId = if (layoutStr == "4x2") {
                R.layout.widget_time_4x2
            } else {
                R.layout.widget_time_2x2
            }

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 使用布局: $layoutStr")

            // 创建远程视图
            val views = RemoteViews(context.packageName, layoutId)

            // 根据登录状态设置不同的图标和文字
            if (isLoggedIn()) {
                // 已登录状态：显示时间心情图片和时间文字
                // 设置图片
                val imageResName = preferences.getImageForPeriod(appWidgetId, period)
                // The image name comes from the per-widget preferences for this period and is
                // resolved by name at runtime; getIdentifier returns 0 when no drawable has that
                // name.
                val imageResId = context.resources.getIdentifier(imageResName, "drawable", context.packageName)

                // With id 0 the image is left unset, so the layout's own image shows and the rest
                // of the update still goes through.
                if (imageResId != 0) {
                    views.setImageViewResource(R.id.widget_image, imageResId)
                } else {
                    Log.w(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 图片资源不存在: $imageResName")
                }

                // 设置文字（显示登录态 + 时间）
                val displayText = context.getString(R.string.widget_login, timeText)
                // R.string.widget_login is a format string that takes the HH:mm text as its
                // argument; widget_not_login below is used the same way.
                views.setTextViewText(R.id.widget_text, displayText)

                // 设置点击事件（点击切换到退出登录）
                val logoutIntent = Intent(context, TestWidgetProvider::class.java)
                logoutIntent.action = ACTION_LOGOUT
                logoutIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                // The request code is the widget id, so each instance gets its own PendingIntent;
                // FLAG_UPDATE_CURRENT replaces the extras of a matching one, and from Android 12
                // on the mutability flag must be stated explicitly.
                val logoutPendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    logoutIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Only the image view gets a tap action; the text view has none.
                views.setOnClickPendingIntent(R.id.widget_image, logoutPendingIntent)
            } else {
                // 未登录状态：显示未登录图标和时间文字
                val notLoginIconResId = context.resources.getIdentifier(ICON_RESOURCE_NOT_LOGIN, "drawable", context.packageName)

                // Same lookup-by-name pattern as the logged-in branch, here with the fixed
                // not-logged-in icon name.
                if (notLoginIconResId != 0) {
                    views.setImageViewResource(R.id.widget_image, notLoginIconResId)
                } else {
                    Log.w(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 未登录图标资源不存在: $ICON_RESOURCE_NOT_LOGIN")
                }

                // 设置文字（显示未登录态 + 时间）
                val displayText = context.getString(R.string.widget_not_login, timeText)
                views.setTextViewText(R.id.widget_text, displayText)

                // 设置点击事件（点击登录）
                val loginIntent = Intent(context, TestWidgetProvider::class.java)
                // Uses the same per-widget request code as the logout intent. The different action
                // keeps the two PendingIntents distinct, because the action takes part in
                // PendingIntent matching.
                loginIntent.action = ACTION_LOGIN
                loginIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                val loginPendingIntent = PendingIntent.getBroadcast(
                    context,
                    appWidgetId,
                    loginIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                views.setOnClickPendingIntent(R.id.widget_image, loginPendingIntent)
            }

            // 更新小组件
            appWidgetManager.updateAppWidget(appWidgetId, views)

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 小组件更新成功")
        } catch (e: Exception) {
            // A failure for one widget is logged here and not rethrown, so the loops in onUpdate
            // and refreshAllWidgets go on to the next id.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 更新失败", e)
        }
    }

    /**
     * 删除小组件回调
     *
     * @param context 上下文
     * @param appWidgetIds 被删除的小组件 ID 数组
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onDeleted] 删除小组件, 数量: ${appWidgetIds.size}")

        // 清除配置
        for (appWidgetId in appWidgetIds) {
            // Removes the stored per-widget configuration for each deleted id.
            TestWidgetPreferences.clearWidgetConfig(context, appWidgetId)
        }
    }

    /**
     * 首次创建小组件回调
     *
     * @param context 上下文
     */
    override fun onEnabled(context: Context) {
        // Runs when the first instance is placed. The single alarm set here serves every instance,
        // because the redraw it triggers goes through refreshAllWidgets.
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onEnabled] 小组件首次创建")
        // 启动定时更新
        scheduleNextUpdate(context)
    }

    /**
     * 全部删除小组件回调
     *
     * 当所有小组件都被删除时调用，取消定时更新
     *
     * @param context 上下文
     */
    override fun onDisabled(context: Context) {
        // Runs after the last instance is removed; cancelling stops the hourly broadcast once
        // nothing is left to draw.
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onDisabled] 小组件全部删除")
        // 取消定时更新
        cancelUpdates(context)
    }

    /**
     * 安排下次更新
     *
     * @param context 上下文
     */
    private fun scheduleNextUpdate(context: Context) {
        try {
            // If the alarm service lookup or scheduling throws, the catch below only logs it, and
            // no refresh alarm exists until onEnabled runs again.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, TestWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // Request code 0 and this component-plus-action intent must match cancelUpdates
            // exactly, or the cancel there would miss this alarm.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // RTC_WAKEUP uses wall-clock time and wakes the device. The first broadcast comes one
            // interval after enabling (3,600,000 ms = 60 × 60 × 1000 ms = one hour) and then
            // repeats at that interval; repeating alarms are inexact from Android 4.4 on, so
            // firing times may drift.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + UPDATE_INTERVAL,
                UPDATE_INTERVAL,
                pendingIntent
            )

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [scheduleNextUpdate] 已安排下次更新")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [scheduleNextUpdate] 安排更新失败", e)
        }
    }

    /**
     * 取消定时更新
     *
     * 当所有小组件都被删除时调用
     *
     * @param context 上下文
     */
    private fun cancelUpdates(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, TestWidgetProvider::class.java)
            intent.action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // AlarmManager.cancel removes an alarm whose PendingIntent matches this one, which
            // relies on the same request code, action and component as in scheduleNextUpdate.
            alarmManager.cancel(pendingIntent)

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [cancelUpdates] 已取消更新")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [cancelUpdates] 取消更新失败", e)
        }
    }
}
