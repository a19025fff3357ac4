/*
 * Turns widget analytics events into broadcasts that stay inside the app. Each typed helper pairs
 * a fixed event name with a parameter map and passes both to trackEvent. trackEvent copies the map
 * through toSerializableMap, puts the name and the copy into an Intent with ACTION_TRACK_EVENT,
 * and sends it through LocalBroadcastManager. Only receivers registered with that same
 * LocalBroadcastManager for that action get the event. OS_TYPE is sent only by
 * trackWidgetAddSuccess.
 */
package com.velvadex.pro.widget

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import java.io.Serializable
import java.util.HashMap

/**
 * 小组件埋点工具类
 */
object WidgetTracker {

    /**
     * Every log line here uses this tag and a "[module] [class] [method]" prefix.
     */
    private const val TAG = "[android]"
    private const val CLASS_NAME = "WidgetTracker"
    private const val MODULE = "widget"

    /** 广播接收器监听的 action */
    const val ACTION_TRACK_EVENT = "com.velvadex.pro.widget.TRACK_EVENT"

    /** 事件名称 extra key */
    const val EXTRA_EVENT_NAME = "event_name"

    /** 事件参数 extra key */
    const val EXTRA_EVENT_PARAMS = "event_params"

    /** MethodChannel 名称 */
    const val METHOD_CHANNEL_NAME = "com.velvadex.pro/widget_tracker"

    /** 操作系统类型 */
    const val OS_TYPE = "Android"

    /**
     * 发送埋点事件广播（应用内本地广播）
     *
     * @param context 上下文
     * @param eventName 事件名称
     * @param params 事件参数
     */
    fun trackEvent(context: Context, eventName: String, params: Map<String, Any?>) {
        // Logs the caller's raw map before conversion, so null values and non-primitive objects
        // appear as the caller passed them.
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [trackEvent] eventName=$eventName, " +
                "params=$params")

        // Building and sending the intent are both inside the try, so a tracking failure is only
        // logged and never reaches the widget code that called a helper.
        try {
            val intent = Intent(ACTION_TRACK_EVENT).apply {
                setPackage(context.packageName)
                putExtra(EXTRA_EVENT_NAME, eventName)
                // The extra is stored as a Serializable, so a receiver has to read it back with
                // getSerializableExtra and cast it to a map.
                putExtra(EXTRA_EVENT_PARAMS, toSerializableMap(params))
            }

            // 通过 LocalBroadcastManager 发送到 App 内部
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)

            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [trackEvent] 广播已发送: eventName=$eventName")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [trackEvent] 发送埋点广播失败: eventName=$eventName", e)
        }
    }

    // ==================== 小组件添加类 ====================

    /**
     * 小组件添加成功
     */
    fun trackWidgetAddSuccess(context: Context, widgetType: String) {
        // Keys go out in snake_case; the HashMap copy in toSerializableMap does not keep this
        // insertion order.
        trackEvent(context, "widget_add_success", mapOf(
            "widget_type" to widgetType,
            "os_type" to OS_TYPE
        ))
    }

    // ==================== 宠物相关类 ====================

    /**
     * 宠物小组件曝光
     * @param isFirstExposure 是否首次曝光
     */
    fun trackWidgetExposure(
        context: Context,
        widgetType: String,
        companionStatus: String?,
        isFirstExposure: Boolean
    ) {
        // companionStatus may be null; the key is still sent with a null value rather than
        // dropped.
        trackEvent(context, "widget_exposure", mapOf(
            "widget_type" to widgetType,
            "companion_status" to companionStatus,
            "is_first_exposure" to isFirstExposure
        ))
    }

    /**
     * 宠物小组件点击喂食按钮
     */
    fun trackWidgetFeedClick(context: Context, widgetType: String, isFedToday: Boolean) {
        trackEvent(context, "widget_feed_click", mapOf(
            "widget_type" to widgetType,
            "is_fed_today" to isFedToday
        ))
    }

    /**
     * 宠物小组件喂食成功
     */
    fun trackWidgetFeedSuccess(context: Context, widgetType: String, foodType: String = "猫粮") {
        // When the caller omits foodType, the fixed default string is sent.
        trackEvent(context, "widget_feed_success", mapOf(
            "widget_type" to widgetType,
            "food_type" to foodType
        ))
    }

    /**
     * 宠物小组件喂食失败
     */
    fun trackWidgetFeedFail(context: Context, widgetType: String, failReason: String) {
        trackEvent(context, "widget_feed_fail", mapOf(
            "widget_type" to widgetType,
            "fail_reason" to failReason
        ))
    }

    /**
     * 陪伴小组件状态变更
     */
    fun trackWidgetStatusChange(
        context: Context,
        widgetType: String,
        fromStatus: String?,
        toStatus: String?,
        triggerReason: String?
    ) {
        trackEvent(context, "widget_status_change", mapOf(
            "widget_type" to widgetType,
            "from_status" to fromStatus,
            "to_status" to toStatus,
            "trigger_reason" to triggerReason
        ))
    }

    /**
     * 陪伴小组件调用/加载失败
     */
    fun trackWidgetError(context: Context, widgetType: String, errorType: String) {
        trackEvent(context, "widget_error", mapOf(
            "widget_type" to widgetType,
            "error_type" to errorType
        ))
    }

    // ==================== 登录相关类 ====================

    /**
     * 未登录跳转登录页
     */
    fun trackWidgetLoginRedirect(context: Context, widgetType: String, triggerFeature: String) {
        trackEvent(context, "widget_login_redirect", mapOf(
            "widget_type" to widgetType,
            "trigger_feature" to triggerFeature
        ))
    }

    /**
     * 小组件登录点击
     */
    fun trackWidgetLoginClick(context: Context, widgetType: String, triggerFeature: String, isLogin: Boolean = false) {
        // is_login is always sent, as false when the caller passes nothing.
        trackEvent(context, "widget_login_click", mapOf(
            "widget_type" to widgetType,
            "trigger_feature" to triggerFeature,
            "is_login" to isLogin
        ))
    }

    /**
     * 登录任务回跳成功
     */
    fun trackWidgetLoginRedirectSuccess(context: Context, widgetType: String, targetPage: String = "App 登录页") {
        // target_page falls back to the fixed default string when the caller does not supply one.
        trackEvent(context, "widget_login_redirect_success", mapOf(
            "widget_type" to widgetType,
            "target_page" to targetPage
        ))
    }

    /**
     * 将 Map<String, Any?> 转换为可序列化的 Map<String, Any?>
     * String, Int, Long, Double, Float, Boolean, List, Map 原样保留，null 保留，其余类型转为字符串
     */
    private fun toSerializableMap(source: Map<String, Any?>): Serializable {
        // Builds a new HashMap, so the caller's map is never modified.
        return HashMap<String, Any?>().apply {
            // The first matching branch wins. For example, a Short 3 becomes "3", a Char 'a'
            // becomes "a", and an enum becomes its toString result.
            source.forEach { (key, value) ->
                when (value) {
                    is String, is Int, is Long, is Double, is Float,
                    is Boolean, is List<*>, is Map<*, *> -> put(key, value)
                    // A null value is stored under its key, so the receiver can tell "present but
                    // null" from "absent".
                    null -> put(key, null)
                    else -> put(key, value.toString())
                }
            }
        }
    }
}
