/*
 * Connects the Flutter UI to native Android: it registers three bridge implementations and one
 * general MethodChannel on the engine's binary messenger, then sends push-notification taps and
 * widget tracking events to Dart. Notification taps come from the launch Intent or from
 * onNewIntent. handleNotificationIntent parses each tap into PushMessageData and passes it to
 * pushNotificationApiImpl once configureFlutterEngine has created it. It then removes the tap
 * marker so the same Intent is reported once. Widget events travel from an in-process local
 * broadcast to the receiver, then to callFlutter, then over the channel. onDestroy releases that
 * receiver and the Application-wide lifecycle callbacks registered in onCreate.
 */
package com.velvadex.pro

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.util.Log

import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.velvadex.pro.bridge.BridgeApi
import com.velvadex.pro.bridge.BridgeApiImpl
import com.velvadex.pro.bridge.DeviceBridgeApi
import com.velvadex.pro.bridge.DeviceBridgeApiImpl
import com.velvadex.pro.bridge.PushMessageData
import com.velvadex.pro.bridge.PushNotificationBridgeApi
import com.velvadex.pro.bridge.PushNotificationBridgeApiImpl

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * Every log line uses this tag plus the bracketed MODULE, CLASS_NAME and method name, so
         * one filter on the tag catches all output from this class.
         */
        private const val TAG = "[android]"
        private const val MODULE = "activity"
        private const val CLASS_NAME = "MainActivity"

        /**
         * Volatile makes a write from the main-thread lifecycle callbacks visible to reads on any
         * thread. The private setter lets only code inside MainActivity change it.
         */
        @Volatile
        var isAppInForeground: Boolean = false
            private set

        /**
         * One channel name carries both directions: Dart calls "callAndroid" on it, and
         * callFlutter invokes "callFlutter" on the same channel.
         */
        const val METHOD_CHANNEL = "com.velvadex.pro/widget_tracker"

        /** 小组件刷新广播 action */
        const val ACTION_REFRESH_WIDGET = "com.velvadex.pro.widget.ACTION_REFRESH_ALL"
    }

    /**
     * These three are assigned only in configureFlutterEngine. Code that can run earlier must
     * check isInitialized, as handleNotificationIntent does for pushNotificationApiImpl.
     */
    private lateinit var bridgeApiImpl: BridgeApiImpl
    private lateinit var deviceBridgeApiImpl: DeviceBridgeApiImpl
    private lateinit var pushNotificationApiImpl: PushNotificationBridgeApiImpl

    /** 通用 MethodChannel（小组件埋点、callFlutter 等） */
    private var methodChannel: MethodChannel? = null

    /** 小组件埋点广播接收器 */
    private var widgetTrackerReceiver: BroadcastReceiver? = null

    /** 前后台状态回调（onDestroy 时注销，避免重建后重复注册） */
    private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // 在 super.onCreate 前安装 Splash
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Below API 31 this call is skipped, so no splash screen is installed from here.
            installSplashScreen()
        }
        super.onCreate(savedInstanceState)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onCreate] 开始初始化")

        // The callbacks are registered on the Application, not on this activity, so they fire for
        // every activity in the process. The also block keeps the object so onDestroy can
        // unregister exactly this instance.
        application.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onActivityCreated] ${activity.javaClass.simpleName}")
            }

            override fun onActivityStarted(activity: Activity) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onActivityStarted] ${activity.javaClass.simpleName}")
            }

            override fun onActivityResumed(activity: Activity) {
                // Any activity resuming sets the flag and any activity pausing clears it, so it
                // reflects the whole app and not only this screen.
                isAppInForeground = true
                Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onActivityResumed] 应用进入前台")
            }

            override fun onActivityPaused(activity: Activity) {
                isAppInForeground = false
                Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onActivityPaused] 应用进入后台")
            }

            override fun onActivityStopped(activity: Activity) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onActivityStopped] ${activity.javaClass.simpleName}")
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onActivitySaveInstanceState] ${activity.javaClass.simpleName}")
            }

            override fun onActivityDestroyed(activity: Activity) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onActivityDestroyed] ${activity.javaClass.simpleName}")
            }
        }.also { activityLifecycleCallbacks = it })
        // 处理通知点击来启动的情况
        handleNotificationIntent(intent)

        // 打印当前 Facebook 配置信息
        printFacebookConfig()
    }

    /**
     * 打印当前 Facebook 配置信息
     */
    private fun printFacebookConfig() {
        // The catch covers a missing or unreadable string resource, so a configuration problem
        // only produces an error log and never stops onCreate.
        try {
            val appId = getString(R.string.facebook_app_id)
            val clientToken = getString(R.string.facebook_client_token)
            val protocolScheme = getString(R.string.fb_login_protocol_scheme)

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [printFacebookConfig] ===== Facebook 配置信息 =====")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [printFacebookConfig] App ID: $appId")
            // The token itself is never logged. An empty token logs an empty string, and any other
            // value logs six asterisks.
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [printFacebookConfig] Client Token: ${if (clientToken.isEmpty()) "" else "******"}")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [printFacebookConfig] Protocol Scheme: $protocolScheme")
            // The environment label comes from exact comparison with two fixed strings. Any other
            // app ID, including an empty one, logs the unknown-environment label.
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [printFacebookConfig] 当前环境: ${if (appId == "YOUR_FB_DEV_APP_ID") "开发环境 (dev)" else if (appId == "YOUR_FB_PROD_APP_ID") "正式环境 (prod)" else "未知环境"}")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [printFacebookConfig] ================================")
        } catch (e: Exception) {
            Log.e(TAG, "[$MODULE] [$CLASS_NAME] [printFacebookConfig] 读取 Facebook 配置失败", e)
        }
    }

    /**
     * 处理新的 Intent（当应用已经在运行时）
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onNewIntent] 收到新 Intent")

        // 打印 Intent 中的所有数据
        printIntentData(intent, "onNewIntent")

        // Replacing the stored Intent makes later reads of intent return this newest one, not the
        // one that first launched the activity.
        setIntent(intent)
        // 处理新的 Intent
        handleNotificationIntent(intent)
    }

    /**
     * 处理推送通知点击
     *
     * 支持两种推送格式：
     * 1. Intent Extra 格式（本地构建通知）：extra 中包含 from_notification、title、body 等
     * 2. dataMap 格式（FCM 消息）：推送内容在 dataMap 中
     */
    private fun handleNotificationIntent(intent: Intent?) {
        // A null Intent does nothing.
        intent?.let {
            // 检查是否是通知点击，支持两种推送格式
            val fromOurNotification = it.getBooleanExtra("from_notification", false)
            // A google.message_id extra marks an FCM tap. If both markers are present, the
            // from_notification branch below is taken.
            val fcmMessageId = it.getStringExtra("google.message_id")

            // 如果不是我们的通知也不是 FCM 推送，则直接返回
            if (!fromOurNotification && fcmMessageId == null) {
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] 非通知点击，跳过处理")
                return
            }

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] 检测到通知点击 (fromOur=$fromOurNotification, hasFCM=${fcmMessageId != null})")

            // 解析推送消息数据
            val messageId: String
            val title: String?
            val body: String?
            val dataMap: Map<String, Any?>
            val receivedAt: Long

            // In this branch a missing message_id becomes "" and a missing received_at becomes the
            // current time. The five fixed keys are left out of dataMap, so it holds only custom
            // extras.
            if (fromOurNotification) {
                // 格式1：Intent Extra 格式（本地构建通知）
                messageId = it.getStringExtra("message_id") ?: ""
                title = it.getStringExtra("title")
                body = it.getStringExtra("body")
                receivedAt = it.getLongExtra("received_at", System.currentTimeMillis())
                dataMap = mutableMapOf<String, Any?>().apply {
                    it.extras?.keySet()?.forEach { key ->
                        if (key !in listOf("from_notification", "message_id", "title", "body", "received_at")) {
                            put(key, it.extras?.get(key))
                        }
                    }
                }
            } else {
                // 格式2：dataMap 格式（FCM 消息）
                messageId = fcmMessageId ?: ""
                // FCM taps carry no receipt time here, so the time of handling the tap is used.
                receivedAt = System.currentTimeMillis()
                dataMap = mutableMapOf<String, Any?>().apply {
                    it.extras?.keySet()?.forEach { key ->
                        if (!key.startsWith("google.") && !key.startsWith("gcm.") && key != "from" && key != "collapse_key") {
                            put(key, it.extras?.get(key))
                        }
                    }
                }
                // 从 dataMap 中提取 title 和 body
                title = dataMap["notification_title"] as? String
                body = dataMap["notification_body"] as? String
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] 从 dataMap 提取: title=$title, body=$body")
            }

            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] ===== 推送消息详情 =====")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] messageId: $messageId")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] title: $title")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] body: $body")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] 自定义数据: $dataMap")
            Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] ================================")

            // toMap copies dataMap into a read-only map whose key type is widened to String?, the
            // form passed as data.
            val messageData = PushMessageData(
                messageId = messageId,
                title = title,
                body = body,
                data = dataMap.toMap<String?, Any?>(),
                receivedAt = receivedAt
            )

            // 调用 Flutter 端回调（如果 Flutter 已初始化）
            if (flutterEngine != null) {
                Log.i(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] 调用 Flutter onMessageClicked 回调")
                // A non-null engine does not prove configureFlutterEngine has finished assigning
                // this field, so the lateinit is checked before use.
                if (::pushNotificationApiImpl.isInitialized) {
                    pushNotificationApiImpl.onMessageClicked(messageData)
                } else {
                    Log.w(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] pushNotificationApiImpl 未初始化")
                }
            } else {
                Log.w(TAG, "[$MODULE] [$CLASS_NAME] [handleNotificationIntent] Flutter 引擎未就绪，延迟处理")
            }

            // 清除 from_notification 标记，避免重复触发
            // The tap marker (from_notification, or google.message_id for an FCM tap) is removed
            // from this Intent object, so a later handleNotificationIntent call on the same
            // intent, such as the one in onCreate after configureFlutterEngine, returns early
            // instead of reporting the click twice.
            it.removeExtra(if (fromOurNotification) "from_notification" else "google.message_id")
        }
    }

    /**
     * 打印 Intent 中的所有数据，便于排查问题
     *
     * @param intent 要打印数据的 Intent
     * @param source 来源标识（如 "onNewIntent"）
     */
    private fun printIntentData(intent: Intent?, source: String) {
        // Only logging happens here. A null Intent is reported and nothing else is read.
        if (intent == null) {
            Log.w(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Intent 为 null")
            return
        }

        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] ===== Intent 数据开始 =====")
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Action: ${intent.action}")
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Data: ${intent.data}")
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Type: ${intent.type}")
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Categories: ${intent.categories}")
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Flags: ${intent.flags}")

        intent.extras?.let { extras ->
            Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Extras 数量: ${extras.size()}")
            // Each extra is logged with its runtime class name, or "null" for a null value, so
            // type mismatches in push payloads show up in the log.
            extras.keySet().forEach { key ->
                val value = extras.get(key)
                val type = value?.javaClass?.simpleName ?: "null"
                Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source]   - $key = $value ($type)")
            }
        } ?: Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] Extras 为空")

        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [printIntentData-$source] ===== Intent 数据结束 =====")
    }

    /**
     * 配置 Flutter 引擎
     */
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // All three bridges and the channel below share the engine's binaryMessenger. Each setUp
        // binds its API implementation to the Dart side of that messenger.
        super.configureFlutterEngine(flutterEngine)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] 开始配置 Flutter 引擎")

        // 创建 BridgeApiImpl 实例
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] 开始创建 BridgeApiImpl 实例")
        bridgeApiImpl = BridgeApiImpl(this)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] BridgeApiImpl 实例创建成功")

        // 注册 Pigeon API 实现到 Flutter
        BridgeApi.setUp(flutterEngine.dartExecutor.binaryMessenger, bridgeApiImpl)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] BridgeApi 注册完成")

        // 创建 DeviceBridgeApiImpl 实例
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] 开始创建 DeviceBridgeApiImpl 实例")
        deviceBridgeApiImpl = DeviceBridgeApiImpl(this)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] DeviceBridgeApiImpl 实例创建成功")

        // 注册 DeviceBridgeApi 实现到 Flutter
        DeviceBridgeApi.setUp(flutterEngine.dartExecutor.binaryMessenger, deviceBridgeApiImpl)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] DeviceBridgeApi 注册完成")

        // 创建 PushNotificationBridgeApiImpl 实例
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] 开始创建 PushNotificationBridgeApiImpl 实例")
        // Unlike the other two bridges, this one also receives the messenger, which it keeps
        // alongside the setUp registration.
        pushNotificationApiImpl = PushNotificationBridgeApiImpl(this, flutterEngine.dartExecutor.binaryMessenger)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] PushNotificationBridgeApiImpl 实例创建成功")

        // 注册 PushNotificationBridgeApi 实现到 Flutter
        PushNotificationBridgeApi.setUp(flutterEngine.dartExecutor.binaryMessenger, pushNotificationApiImpl)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] PushNotificationBridgeApi 注册完成")

        // 设置推送通知 API 给 FirebaseMessagingService
        MyFirebaseMessagingService.setPushNotificationApi(pushNotificationApiImpl)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] 推送通知 API 已设置到 FirebaseMessagingService")

        // 初始化通用 MethodChannel（用于小组件埋点、callFlutter 等）
        methodChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, METHOD_CHANNEL)
        // Only "callAndroid" is handled, and any other method name answers notImplemented. A null
        // action becomes "" and a missing params map becomes empty.
        methodChannel?.setMethodCallHandler { call, result ->
            when (call.method) {
                "callAndroid" -> {
                    val action = call.argument<String>("action")
                    val params = call.argument<Map<String, Any>>("params") ?: emptyMap()
                    Log.d(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] 收到 Flutter 调用: action=$action, params=$params")
                    handleAndroidCall(action ?: "", params)
                    // Dart always receives true once the call is dispatched, even when
                    // handleAndroidCall logs the action as unknown.
                    result.success(true)
                }
                else -> result.notImplemented()
            }
        }
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] 通用 MethodChannel 已初始化")

        // 注册小组件埋点广播接收器（Native → Flutter）
        registerWidgetTrackerReceiver()

        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [configureFlutterEngine] Flutter 引擎配置完成")

        // Flutter 引擎就绪后再处理 Intent 中的通知数据
        handleNotificationIntent(intent)
    }

    // =====================================================================
    //  MethodChannel — 通用能力
    // =====================================================================

    /**
     * 向小组件广播数据刷新通知，触发所有小组件实例重新绘制。
     *
     * 作为 callAndroid 的 refreshWidget 响应调用。
     */
    private fun broadcastWidgetRefresh() {
        // Setting the package makes the broadcast explicit, so only receivers inside this app's
        // own package can get the refresh action.
        val intent = Intent(ACTION_REFRESH_WIDGET).apply {
            `package` = packageName
        }
        sendBroadcast(intent)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [broadcastWidgetRefresh] 已发送小组件刷新广播")
    }

    /**
     * 处理来自 Flutter 的 Android 调用
     */
    private fun handleAndroidCall(action: String, params: Map<String, Any>) {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [handleAndroidCall] action=$action, params=$params")
        // "refreshWidget" is the only recognised action, and every other value, including "", is
        // just logged.
        when (action) {
            "refreshWidget" -> {
                broadcastWidgetRefresh()
            }
            else -> {
                Log.w(TAG, "[$MODULE] [$CLASS_NAME] [handleAndroidCall] 未知的 action: $action")
            }
        }
    }

    // =====================================================================
    //  MethodChannel — 小组件埋点 (Native → Flutter)
    // =====================================================================

    /**
     * 注册小组件埋点广播接收器
     * 接收小组件发出的埋点广播，转发给 Flutter 端
     */
    private fun registerWidgetTrackerReceiver() {
        // Only the action named in the filter is forwarded. A missing event_name becomes "" and
        // missing event_params becomes an empty map before reaching Dart as a trackEvent call.
        widgetTrackerReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent != null && intent.action == "com.velvadex.pro.widget.TRACK_EVENT") {
                    val eventName = intent.getStringExtra("event_name")
                    // The older single-argument getSerializableExtra is used, and the suppression
                    // hides its deprecation warning. The result is passed to Dart as whatever
                    // Serializable arrived.
                    @Suppress("DEPRECATION")
                    val eventParams = intent.getSerializableExtra("event_params")
                    Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onReceive] 收到埋点广播: eventName=$eventName, params=$eventParams")
                    callFlutter("trackEvent", mapOf(
                        "eventName" to (eventName ?: ""),
                        "params" to (eventParams ?: emptyMap<String, Any>())
                    ))
                }
            }
        }
        val filter = IntentFilter("com.velvadex.pro.widget.TRACK_EVENT")
        // LocalBroadcastManager delivers only broadcasts sent through its own instance in this
        // process. System-wide sendBroadcast calls with the same action never reach this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(widgetTrackerReceiver!!, filter)
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [registerWidgetTrackerReceiver] 小组件埋点广播接收器已注册")
    }

    /**
     * 取消注册小组件埋点广播接收器
     */
    private fun unregisterWidgetTrackerReceiver() {
        // The field is cleared even when unregistering throws, so a second call finds null and
        // does nothing.
        widgetTrackerReceiver?.let {
            try {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(it)
                Log.i(TAG, "[$MODULE] [$CLASS_NAME] [unregisterWidgetTrackerReceiver] 小组件埋点广播接收器已取消注册")
            } catch (e: Exception) {
                Log.e(TAG, "[$MODULE] [$CLASS_NAME] [unregisterWidgetTrackerReceiver] 取消注册失败", e)
            }
            widgetTrackerReceiver = null
        }
    }

    /**
     * 向 Flutter 端发送调用
     */
    private fun callFlutter(action: String, params: Map<String, Any?>) {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [callFlutter] action=$action, params=$params")
        // When the channel is still null, before configureFlutterEngine, the event is dropped
        // without a log. No result callback is passed, so Dart's reply is not read.
        methodChannel?.invokeMethod("callFlutter", mapOf(
            "action" to action,
            "params" to params
        ))
    }

    @Suppress("DEPRECATION")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // One native permission result goes to both bridges, which each receive the requestCode.
        // The push bridge receives only the codes and grant results, not the permission names.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onRequestPermissionsResult] 权限请求结果: requestCode=$requestCode")
        // Relies on configureFlutterEngine having set bridgeApiImpl and pushNotificationApiImpl,
        // since reading an unset lateinit property throws.
        bridgeApiImpl.handlePermissionResult(requestCode, permissions, grantResults)
        pushNotificationApiImpl.handlePermissionResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        Log.d(TAG, "[$MODULE] [$CLASS_NAME] [onDestroy] 开始销毁")

        // 释放小组件埋点广播接收器
        unregisterWidgetTrackerReceiver()
        // The Application outlives this activity. Without this call, each re-created MainActivity
        // would add another set of callbacks that keeps the old activity reachable.
        activityLifecycleCallbacks?.let { application.unregisterActivityLifecycleCallbacks(it) }

        // The tracking receiver and the lifecycle callbacks are released before super.onDestroy,
        // so no broadcast reaches callFlutter while the activity tears down.
        super.onDestroy()
    }
}
