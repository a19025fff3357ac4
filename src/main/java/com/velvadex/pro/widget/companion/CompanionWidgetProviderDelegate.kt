/*
 * Renders a home-screen companion widget on behalf of an AppWidgetProvider. Each render restores a
 * stored token into WidgetHttpClient, takes a time-of-day period from the current hour, and builds
 * RemoteViews whose image, texts, colors and click broadcast depend on that period, on the layout
 * (2x2 or 4x2) and on the login state. Clicks return through onReceive as login or logout
 * broadcasts that open MainActivity. Refresh, time and timezone broadcasts and a repeating
 * 30-minute alarm all lead to refreshAllWidgets. onEnabled starts that alarm and onDisabled
 * cancels it with a matching PendingIntent, while a preferences flag records whether an exposure
 * has ever been tracked.
 */
package com.velvadex.pro.widget.companion

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.RemoteViews
import com.velvadex.pro.MainActivity
import com.velvadex.pro.R
import com.velvadex.pro.widget.IWidgetProvider
import com.velvadex.pro.widget.WidgetHttpClient
import com.velvadex.pro.widget.WidgetPreferencesUtil
import com.velvadex.pro.widget.WidgetTracker
import java.util.Calendar

/**
 * 陪伴小组件 Provider 委托类
 * 
 * 设计模式：委派模式（Delegation Pattern）
 * 
 * 职责：
 * 1. 作为 AppWidgetProvider 的委托对象，实现宠物小组件的所有逻辑
 * 2. 封装宠物小组件的特定实现，包括 UI 更新和广播接收
 */
class CompanionWidgetProviderDelegate(
    private val provider: IWidgetProvider,
    private val layoutResId: Int // 布局资源ID（2x2 或 4x2）
) : IWidgetProvider {

    /**
     * Static lookup tables keyed by period constants and layout resource ids. Most getters fall
     * back to the morning period or the 2x2 layout when a key is missing, so an unexpected value
     * still yields a usable resource.
     */
    companion object {
        /**
         * These three values form the bracketed prefix on every log line in this class.
         */
        private const val TAG = "[android]"
        private const val MODULE = "widget"
        private const val CLASS_NAME = "CompanionWidgetProviderDelegate"

        // 时间段定义
        const val PERIOD_MORNING = 0      // 06:00-10:00
        /**
         * The period values are what getTimePeriod returns, and they form the first half of the
         * keys in the lookup maps below.
         */
        const val PERIOD_DAYTIME = 1      // 10:00-22:00
        const val PERIOD_NIGHT = 2        // 22:00-06:00

        // 小组件状态定义（用于埋点）
        const val STATUS_MORNING = "morning"          // 早晨状态
        const val STATUS_DAYTIME = "daytime"          // 白天状态
        const val STATUS_NIGHT = "night"              // 晚上状态
        /**
         * The not-logged-in status is reported whatever the hour, because getCompanionStatus
         * checks login before the period.
         */
        const val STATUS_NOT_LOGGED_IN = "not_logged_in"  // 未登录状态

        // SharedPreferences Key
        private const val PREFS_NAME = "companion_widget_prefs"
        /**
         * The flag is missing on a fresh install and reads as true, so the first render reports a
         * first exposure until markExposured stores false. All widget instances share this single
         * flag.
         */
        private const val KEY_FIRST_EXPOSURE = "first_exposure"

        // 自定义 Action
        private const val ACTION_REFRESH_ALL = "com.velvadex.pro.widget.ACTION_REFRESH_ALL"
        /**
         * The login and logout actions are set on the click intents built in updateAppWidget, and
         * onReceive routes them back to launchApp.
         */
        private const val ACTION_LOGIN = "com.velvadex.pro.widget.ACTION_LOGIN"
        private const val ACTION_LOGOUT = "com.velvadex.pro.widget.ACTION_LOGOUT"

        // 更新间隔（30分钟）
        private const val UPDATE_INTERVAL = 30 * 60 * 1000L

        /**
         * 获取 Preferences
         */
        fun getPrefs(context: Context): SharedPreferences {
            // A private preferences file that holds only the first-exposure flag.
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        }

        /**
         * 检查是否首次曝光
         */
        fun isFirstExposure(context: Context): Boolean {
            // The default of true means "never exposed" until a value is written.
            return getPrefs(context).getBoolean(KEY_FIRST_EXPOSURE, true)
        }

        /**
         * 标记已曝光
         */
        fun markExposured(context: Context) {
            // apply() updates the in-memory preferences at once and writes to disk later, so the
            // next isFirstExposure call in this process already sees false.
            getPrefs(context).edit()
                .putBoolean(KEY_FIRST_EXPOSURE, false)
                .apply()
        }

        // Drawable 资源映射表（时间段 + 布局）- 已登录状态
        private val loggedInImageResourceMap = mapOf(
            Pair(PERIOD_MORNING, R.layout.widget_companion_2x2) to "ic_companion_morning_2x2",
            Pair(PERIOD_MORNING, R.layout.widget_companion_4x2) to "ic_companion_morning_4x2",
            Pair(PERIOD_DAYTIME, R.layout.widget_companion_2x2) to "ic_companion_daytime_2x2",
            Pair(PERIOD_DAYTIME, R.layout.widget_companion_4x2) to "ic_companion_daytime_4x2",
            Pair(PERIOD_NIGHT, R.layout.widget_companion_2x2) to "ic_companion_night_2x2",
            Pair(PERIOD_NIGHT, R.layout.widget_companion_4x2) to "ic_companion_night_4x2"
        )

        // Drawable 资源映射表（布局）- 未登录状态
        private val notLoginImageResourceMap = mapOf(
            R.layout.widget_companion_2x2 to "ic_not_login_2x2",
            R.layout.widget_companion_4x2 to "ic_not_login_4x2"
        )
        
        /**
         * 根据时间段和布局获取 Drawable 资源名称
         */
        fun getImageResourceName(period: Int, layoutResId: Int): String {
            // The key joins period and layout; for example (PERIOD_NIGHT, widget_companion_4x2)
            // gives "ic_companion_night_4x2".
            val key = Pair(period, layoutResId)
            val imageName = loggedInImageResourceMap[key]
            
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getImageResourceName] period=$period, layoutResId=$layoutResId, imageName=$imageName")
            
            // An unknown layout falls back to the 2x2 image of the same period; for example period
            // 1 with an unrecognised layout gives "ic_companion_daytime_2x2". If the period is
            // also unknown, the result is the morning 2x2 image.
            return imageName ?: loggedInImageResourceMap[Pair(period, R.layout.widget_companion_2x2)] 
                ?: "ic_companion_morning_2x2"
        }

        /**
         * 根据布局获取未登录状态 Drawable 资源名称
         */
        fun getNotLoginImageResourceName(layoutResId: Int): String {
            // Only the two companion layouts have entries; any other id gives null here.
            val imageName = notLoginImageResourceMap[layoutResId]
            
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [getNotLoginImageResourceName] layoutResId=$layoutResId, imageName=$imageName")
            
            // A null lookup falls back to the 2x2 not-logged-in image, so this method never
            // returns null.
            return imageName ?: notLoginImageResourceMap[R.layout.widget_companion_2x2] ?: "ic_not_login_2x2"
        }

        // 文案资源映射表（时间段 + 布局）
        private val companionLabelResIdMap = mapOf(
            PERIOD_MORNING to R.string.widget_companion_morning_label,
            PERIOD_DAYTIME to R.string.widget_companion_daytime_label,
            PERIOD_NIGHT to R.string.widget_companion_night_label
        )
        
        /**
         * The longer title strings are used for the 4x2 layout, and the label map above is used
         * for 2x2.
         */
        private val companionTitleResIdMap = mapOf(
            PERIOD_MORNING to R.string.widget_companion_morning_title,
            PERIOD_DAYTIME to R.string.widget_companion_daytime_title,
            PERIOD_NIGHT to R.string.widget_companion_night_title
        )
        
        /**
         * 获取时间段对应的文案 ID（根据布局类型）
         */
        fun getCompanionTextResId(period: Int, layoutResId: Int): Int {
            // The 2x2 layout gets the short label, while 4x2 and any other layout get the title.
            // An unknown period gives the morning string of the matching kind.
            return when (layoutResId) {
                R.layout.widget_companion_2x2 -> companionLabelResIdMap[period] ?: R.string.widget_companion_morning_label
                R.layout.widget_companion_4x2 -> companionTitleResIdMap[period] ?: R.string.widget_companion_morning_title
                else -> companionTitleResIdMap[period] ?: R.string.widget_companion_morning_title
            }
        }

        // 说明文案映射表
        private val companionDescResIdMap = mapOf(
            PERIOD_MORNING to R.string.widget_companion_morning_desc,
            PERIOD_DAYTIME to R.string.widget_companion_daytime_desc,
            PERIOD_NIGHT to R.string.widget_companion_night_desc
        )

        /**
         * The description depends only on the period; an unknown period gives the morning
         * description.
         */
        fun getCompanionDescResId(period: Int): Int {
            return companionDescResIdMap[period] ?: R.string.widget_companion_morning_desc
        }

        // 文字颜色映射表（时间段 + 登录状态）
        private val textColorMap = mapOf(
            Pair(PERIOD_MORNING, true) to R.color.purple,
            Pair(PERIOD_DAYTIME, true) to R.color.purple,
            Pair(PERIOD_NIGHT, true) to android.R.color.white
        )

        /**
         * 根据登录状态和时间段获取文字颜色
         */
        fun getTextColor(period: Int, isLoggedIn: Boolean): Int {
            // The key is looked up only when logged in. Night then maps to white, morning and
            // daytime to purple, and a missing entry also gives purple.
            val key = Pair(period, isLoggedIn)
            return if (isLoggedIn) {
                textColorMap[key] ?: R.color.purple
            } else {
                // Every logged-out render uses white text, whatever the period.
                android.R.color.white
            }
        }

        // 未登录文案映射表
        private val notLoginTextResIdMap = mapOf(
            R.layout.widget_companion_4x2 to R.string.widget_companion_not_login_title,
            R.layout.widget_companion_2x2 to R.string.widget_companion_not_login_label
        )

        /**
         * 获取未登录状态文字（根据布局类型）
         */
        fun getNotLoginTextResId(layoutResId: Int): Int {
            // An unrecognised layout gets the generic not-logged-in string rather than a
            // size-specific one.
            return notLoginTextResIdMap[layoutResId] ?: R.string.widget_companion_not_login
        }

        /**
         * 获取小组件状态（用于埋点）
         *
         * @param isLoggedIn 是否已登录
         * @param period 时间段
         * @return 状态字符串
         */
        fun getCompanionStatus(isLoggedIn: Boolean, period: Int): String {
            // Login is checked first. After that, any period other than morning or daytime,
            // including out-of-range values, is reported as night.
            return when {
                !isLoggedIn -> STATUS_NOT_LOGGED_IN
                period == PERIOD_MORNING -> STATUS_MORNING
                period == PERIOD_DAYTIME -> STATUS_DAYTIME
                else -> STATUS_NIGHT
            }
        }
    }

    /**
     * 检查登录状态
     */
    fun isLoggedIn(): Boolean {
        // onUpdate and refreshAllWidgets call restoreTokenFromPreferences before rendering, so
        // this result follows the token stored in preferences at that moment.
        return WidgetHttpClient.isLoggedIn()
    }

    /**
     * 计算 widget_image 的实际尺寸（用于日志记录）
     *
     * @param context 应用上下文
     * @param appWidgetManager AppWidgetManager 实例
     * @param appWidgetId 小组件 ID
     * @return Pair<宽度, 高度>
     */
    private fun calculateImageDimensions(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int
    ): Pair<Int, Int> {
        return try {
            // getInt returns 0 for a missing key, so a widget with no size options produces (0, 0)
            // without an exception.
            val options = appWidgetManager.getAppWidgetOptions(appWidgetId)
            val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT)

            val density = context.resources.displayMetrics.density

            // density.toInt() truncates, so 2.75 becomes 2. A density below 1 gives 0, the integer
            // division then throws, and the catch returns (0, 0).
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [calculateImageDimensions] " +
                    "widgetId=$appWidgetId, minWidth=$minWidth px (${minWidth / density.toInt()}dp), " +
                    "minHeight=$minHeight px (${minHeight / density.toInt()}dp), density=$density")

            // The size is used only for logging in updateAppWidget and does not affect the views.
            Pair(minWidth, minHeight)
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [calculateImageDimensions] 计算尺寸失败", e)
            // Returning (0, 0) makes updateAppWidget print "N/A" for the aspect ratio.
            Pair(0, 0)
        }
    }

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        // Handles the update callback forwarded by the provider for the given ids.
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onUpdate] 开始更新小组件, 数量: ${appWidgetIds.size}")
        
        // 尝试从 SharedPreferences 恢复 Token
        restoreTokenFromPreferences(context)
        
        // The token is restored once for the whole batch, and then each id is rendered on its own.
        // updateAppWidget catches its own exceptions, so one failing id does not stop the rest.
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * 从 SharedPreferences 恢复 Token 并设置到 HttpClient
     *
     * @param context 应用上下文
     */
    private fun restoreTokenFromPreferences(context: Context) {
        // Copies the persisted token into WidgetHttpClient so the login check in updateAppWidget
        // matches storage.
        try {
            val token = WidgetPreferencesUtil.getToken(context)
            // A null or empty token counts as logged out.
            if (token != null && token.isNotEmpty()) {
                Log.i(TAG, "[$MODULE] [$CLASS_NAME] [restoreTokenFromPreferences] 已恢复 Token")
                WidgetHttpClient.saveToken(token)
            } else {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [restoreTokenFromPreferences] 无 Token")
                // 清除 HttpClient Token
                WidgetHttpClient.clearToken()
            }
        } catch (e: Exception) {
            // On failure the client token is left as it was, and rendering still goes ahead.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [restoreTokenFromPreferences] 恢复 Token 失败", e)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The action can be null; null matches no branch and goes to the else branch.
        val action = intent.action
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] 收到广播: action=$action")

        when (action) {
            ACTION_LOGIN -> {
                // A broadcast without the widget id extra reads as -1. The click is tracked before
                // the id is checked, so it is counted even though the app is not launched.
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    -1
                )
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] ACTION_LOGIN, appWidgetId=$appWidgetId")

                // 埋点：小组件点击
                WidgetTracker.trackWidgetLoginClick(context, "companion", "小组件首页", false)
                
                if (appWidgetId != -1) {
                    // The string "login" travels to MainActivity as the widget_action extra.
                    launchApp(context, "login")
                }
            }
            // The logout action is attached to widgets rendered in the logged-in state, so tapping
            // such a widget lands here.
            ACTION_LOGOUT -> {
                val appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    -1
                )
                // The tracking call below passes true, which marks this click as coming from the
                // logged-in state.
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] ACTION_LOGOUT, appWidgetId=$appWidgetId")
                
                // 埋点：小组件点击
                WidgetTracker.trackWidgetLoginClick(context, "companion", "小组件首页", true)
                
                if (appWidgetId != -1) {
                    launchApp(context, "logout")
                }
            }
             // An explicit refresh request re-renders every widget of this provider.
             ACTION_REFRESH_ALL -> {
                 Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] ACTION_REFRESH_ALL 开始刷新")
                 refreshAllWidgets(context)
             }
             // A timezone change can move the local hour into another period, so all widgets are
             // re-rendered.
             Intent.ACTION_TIMEZONE_CHANGED -> {
                 // 系统时区变更，刷新所有小组件
                 val timezone = intent.getStringExtra("time-zone")
                 Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] 系统时区已更改: ${timezone ?: "unknown"}，刷新小组件")
                 refreshAllWidgets(context)
             }
             // A manual clock change can also cross a period boundary or leave the shown time
             // stale.
             Intent.ACTION_TIME_CHANGED -> {
                 // 系统时间变更，刷新所有小组件
                 Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] 系统时间已更改，刷新小组件")
                 refreshAllWidgets(context)
             }
             // The refresh alarm's update carries no widget ids, which AppWidgetProvider skips.
             AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                 // An update that carries EXTRA_APPWIDGET_IDS does nothing in this branch; only
                 // the id-less alarm broadcast from scheduleNextUpdate triggers a full refresh.
                 if (!intent.hasExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)) refreshAllWidgets(context)
             }
             else -> {
                 Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] 未匹配的动作: $action")
             }
        }
    }

    /**
     * 启动应用（使用显式 Intent）
     */
    private fun launchApp(context: Context, action: String) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because startActivity is called from a non-activity
            // context. CLEAR_TOP brings an existing MainActivity to the front and removes the
            // activities above it.
            val launchIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("navigate_to", "pet_widget")
                putExtra("widget_action", action)
            }
            context.startActivity(launchIntent)
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [launchApp] 已启动应用, action=$action")
            
            // 埋点：应用启动成功
            WidgetTracker.trackWidgetLoginRedirectSuccess(context, "companion", "App 登录页")
        } catch (e: Exception) {
            // If startActivity throws, the redirect-success tracking call above is skipped,
            // because it runs only after a successful start.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [launchApp] 启动应用失败", e)
        }
    }

    /**
     * 刷新所有小组件
     */
    private fun refreshAllWidgets(context: Context) {
        // The token is restored here as well, because this path does not pass through onUpdate.
        try {
            // 刷新前确保 Token 已恢复
            restoreTokenFromPreferences(context)
            
            val appWidgetManager = AppWidgetManager.getInstance(context)
            // The ComponentName comes from the provider's runtime class, so only ids bound to that
            // provider are refreshed.
            val componentName = ComponentName(context, provider.javaClass)
            val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
            // No placed widgets means there is nothing to render, and the method returns early.
            if (appWidgetIds.isEmpty()) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [refreshAllWidgets] 无需刷新的小组件")
                return
            }
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [refreshAllWidgets] 开始刷新, 数量: ${appWidgetIds.size}")
            // Each id is rendered one after another with the same token state.
            appWidgetIds.forEach { updateAppWidget(context, appWidgetManager, it) }
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [refreshAllWidgets] 刷新失败", e)
        }
    }

    /**
     * 更新单个小组件
     *
     * 根据登录状态和时间段更新 RemoteViews 内容和点击事件
     *
     * @param context 应用上下文
     * @param appWidgetManager AppWidgetManager 实例
     * @param appWidgetId 小组件 ID
     */
    fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int) {
        try {
            // 计算并打印小组件最小尺寸
            val (minWidth, minHeight) = calculateImageDimensions(context, appWidgetManager, appWidgetId)
            // Width and height 250x110 give "2.27"; a zero height gives "N/A", which avoids
            // dividing by zero.
            val aspectRatio = if (minHeight > 0) String.format("%.2f", minWidth.toFloat() / minHeight) else "N/A"
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] widget_image 实际尺寸: ${minWidth}x${minHeight} px, 比例: $aspectRatio")

            // 获取当前时间并确定时间段
            val calendar = Calendar.getInstance()
            // HOUR_OF_DAY runs from 0 to 23 in the default timezone, which is why timezone
            // broadcasts trigger a refresh.
            val hour = calendar.get(Calendar.HOUR_OF_DAY)
            val timePeriod = getTimePeriod(hour)
            // The time is captured at render time, so the widget shows when it was last rendered,
            // not a live clock.
            val timeText = formatTime(calendar)

            // Logs the hour and the chosen period for this render.
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 当前时间: ${hour}点, 时间段: $timePeriod")

            // 使用当前布局（2x2或4x2）
            val views = RemoteViews(context.packageName, layoutResId)

            // 检查登录状态
            val isLoggedIn = isLoggedIn()

            // The login state picks the image, texts, colors and click action as one set, so the
            // two branches must stay parallel.
            if (isLoggedIn) {
                // 已登录状态：显示时间段背景图和文案
                val resourceName = getImageResourceName(timePeriod, layoutResId)
                // getIdentifier returns 0 when no drawable has that name; the image view then
                // keeps whatever the layout or an earlier update set.
                val resId = context.resources.getIdentifier(resourceName, "drawable", context.packageName)
                if (resId != 0) {
                    views.setImageViewResource(R.id.widget_image, resId)
                }

                // Together with getCompanionTextResId, the 2x2 layout shows the short label and
                // the 4x2 layout shows the longer title.
                views.setTextViewText(R.id.widget_title, context.getString(getCompanionTextResId(timePeriod, layoutResId)))
                views.setTextViewText(R.id.widget_desc, context.getString(getCompanionDescResId(timePeriod)))
                // getColor resolves the color resource to an ARGB int; the title and the
                // description always share one color.
                views.setTextColor(R.id.widget_title, context.getColor(getTextColor(timePeriod, true)))
                views.setTextColor(R.id.widget_desc, context.getColor(getTextColor(timePeriod, true)))

                // The intent names the provider class explicitly. The widget id is used as request
                // code, so each widget keeps its own PendingIntent, and FLAG_UPDATE_CURRENT
                // refreshes its extras.
                val intent = Intent(context, provider.javaClass).apply {
                    action = ACTION_LOGOUT
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // 使用 FLAG_IMMUTABLE
                val pendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // Only the image view responds to taps; the text views have no click handler.
                views.setOnClickPendingIntent(R.id.widget_image, pendingIntent)
            } else {
                // 未登录状态：显示未登录背景图和文案
                val notLoginResourceName = getNotLoginImageResourceName(layoutResId)
                // Same lookup as the logged-in branch, with the same fallback to the layout's
                // image when the id is 0.
                val notLoginResId = context.resources.getIdentifier(notLoginResourceName, "drawable", context.packageName)
                if (notLoginResId != 0) {
                    views.setImageViewResource(R.id.widget_image, notLoginResId)
                }

                // The title is size-specific, but the description is one fixed not-logged-in
                // string for every layout.
                views.setTextViewText(R.id.widget_title, context.getString(getNotLoginTextResId(layoutResId)))
                views.setTextViewText(R.id.widget_desc, context.getString(R.string.widget_companion_not_login_desc))
                // getTextColor with false always yields white, so the period has no effect here.
                views.setTextColor(R.id.widget_title, context.getColor(getTextColor(timePeriod, false)))
                views.setTextColor(R.id.widget_desc, context.getColor(getTextColor(timePeriod, false)))

                val intent = Intent(context, provider.javaClass).apply {
                    // This is the intent attached when not logged in; its action is ACTION_LOGIN.
                    // Because the action differs, it does not match the logged-in PendingIntent of
                    // the same widget id.
                    action = ACTION_LOGIN
                    // The request code stays the widget id, as in the logged-in branch.
                    putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
                }
                // 使用 FLAG_IMMUTABLE
                val pendingIntent = PendingIntent.getBroadcast(
                    context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // After a login change, the next render replaces this handler on the same image
                // view.
                views.setOnClickPendingIntent(R.id.widget_image, pendingIntent)
            }

            // 更新时间显示
            views.setTextViewText(R.id.widget_time, timeText)

            // The whole RemoteViews for this id is replaced; nothing from the earlier views is
            // merged.
            appWidgetManager.updateAppWidget(appWidgetId, views)

            // 埋点：记录小组件曝光
            val isFirstExposure = isFirstExposure(context)
            // The status uses the same login value and period as the views just pushed.
            val status = getCompanionStatus(isLoggedIn, timePeriod)
            // An exposure is tracked on every successful render, including each alarm refresh, not
            // only the first.
            WidgetTracker.trackWidgetExposure(context, "companion", status, isFirstExposure)

            // 标记已曝光
            if (isFirstExposure) {
                // After this write, all later renders of any widget report false until the
                // preferences are cleared.
                markExposured(context)
            }

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 小组件更新成功")
        } catch (e: Exception) {
            // Any exception is logged and swallowed. If it happens before updateAppWidget is
            // called on the manager, the widget keeps its previous views.
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [updateAppWidget] 更新失败", e)
        }
    }

    /**
     * 格式化时间为"HH:mm"格式
     * 
     * @param calendar 日历对象
     * @return 格式化后的时间字符串，如 "08:00"
     */
    fun formatTime(calendar: Calendar): String {
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val minute = calendar.get(Calendar.MINUTE)
        // Zero-padded 24-hour format; 8:05 becomes "08:05".
        return String.format("%02d:%02d", hour, minute)
    }

    /**
     * 获取时间段
     */
    fun getTimePeriod(hour: Int): Int {
        // The boundaries are inclusive hours: 9 gives morning, 10 gives daytime, and 22 or 0
        // through 5 give night.
        return when {
            hour in 6..9 -> PERIOD_MORNING      // 06:00-09:59
            hour in 10..21 -> PERIOD_DAYTIME    // 10:00-21:59
            else -> PERIOD_NIGHT                // 22:00-05:59
        }
    }

    /**
     * Only logs; this delegate keeps no per-id state to clear.
     */
    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onDeleted] 删除小组件, 数量: ${appWidgetIds.size}")
    }

    /**
     * Called when the first instance of this provider is placed, so the alarm is scheduled once
     * for all instances.
     */
    override fun onEnabled(context: Context) {
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onEnabled] 小组件首次创建")
        // 埋点：小组件首次添加
        WidgetTracker.trackWidgetAddSuccess(context, "companion")

        // The first alarm fires one interval from now, and later ones repeat every 30 minutes.
        scheduleNextUpdate(context)
    }

    /**
     * Called when the last instance is removed.
     */
    override fun onDisabled(context: Context) {
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onDisabled] 小组件全部删除")
        // Stopping the alarm ends the periodic refreshes, since no widget of this provider remains
        // to render.
        cancelUpdates(context)
    }

    /**
     * Schedules an id-less update broadcast, which onReceive turns into refreshAllWidgets.
     */
    private fun scheduleNextUpdate(context: Context) {
        try {
            // Getting the service, building the PendingIntent or setting the alarm may throw; the
            // catch below only logs.
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val intent = Intent(context, provider.javaClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }
            // 使用 FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // RTC_WAKEUP uses wall-clock time and can wake the device. On current Android
            // versions, setRepeating alarms are inexact, so refreshes may drift.
            alarmManager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + UPDATE_INTERVAL,
                UPDATE_INTERVAL,
                pendingIntent
            )
            // The log line is written only after the alarm has been set.
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [scheduleNextUpdate] 已安排下次更新")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [scheduleNextUpdate] 安排更新失败", e)
        }
    }

    /**
     * Stops the repeating alarm set by scheduleNextUpdate.
     */
    private fun cancelUpdates(context: Context) {
        try {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // To cancel the alarm, the intent must match the scheduling one: same component, same
            // action and request code 0.
            val intent = Intent(context, provider.javaClass).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            }
            // 使用 FLAG_IMMUTABLE
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            // cancel removes every alarm whose PendingIntent matches this one.
            alarmManager.cancel(pendingIntent)
            // The log line is written only after the cancel call returns.
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [cancelUpdates] 已取消更新")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [cancelUpdates] 取消更新失败", e)
        }
    }
}
