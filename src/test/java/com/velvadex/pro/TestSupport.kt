package com.velvadex.pro

import android.appwidget.AppWidgetHost
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.velvadex.pro.bridge.BridgeApiPigeonCodec
import com.velvadex.pro.widget.WidgetPreferencesUtil
import com.velvadex.pro.widget.test.TestWidgetPreferences
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf
import java.time.Instant
import java.time.ZoneOffset
import java.util.SimpleTimeZone
import java.util.TimeZone

/** Plays the parts that Android's home screen and the Dart side play for the app. */
object TestSupport {
    val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Robolectric gives each test a new application but keeps the app's singletons; drop the ones
     * that hold an earlier test's preferences, as a new process would.
     */
    fun newProcess() {
        for ((owner, field) in listOf(TestWidgetPreferences::class.java to "instance", WidgetPreferencesUtil::class.java to "prefs")) {
            owner.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    /** Runs the main looper until [done] holds (work may come from other threads meanwhile). */
    fun idleUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
        val end = System.nanoTime() + timeoutMs * 1_000_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.nanoTime() < end) { "timed out" }
            Thread.sleep(5)
        }
    }

    /**
     * Adds a widget as a home screen does: allocate an id and bind it; the system then sends the
     * provider, and only it, its enable and update broadcasts.
     */
    private var lastWidgetId = 0

    fun placeWidget(provider: Class<out AppWidgetProvider>): Int {
        val manager = AppWidgetManager.getInstance(context)
        val component = ComponentName(context, provider)
        val first = manager.getAppWidgetIds(component).isEmpty()
        // Robolectric's host hands out the id it is told to; 0 is INVALID_APPWIDGET_ID.
        val host = AppWidgetHost(context, 1024).also { shadowOf(it).setAppWidgetIdToAllocate(++lastWidgetId) }
        val id = host.allocateAppWidgetId()
        shadowOf(manager).setAllowedToBindAppWidgets(true)
        check(manager.bindAppWidgetIdIfAllowed(id, component))
        if (first) systemBroadcast(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED))
        systemBroadcast(provider, Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        return id
    }

    /** Delivers a broadcast to one receiver of the manifest, as Android does with an explicit one. */
    fun systemBroadcast(receiver: Class<out BroadcastReceiver>, intent: Intent) {
        receiver.getDeclaredConstructor().newInstance().onReceive(context, intent.setClass(context, receiver))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Moves the default time zone so that the device's clock reads [hour]:00:01 now. */
    fun atLocalHour(hour: Int) {
        val day = 24 * 3_600L
        val offset = (hour * 3_600L + 1 - Instant.now().epochSecond % day + day) % day
        // A fixed offset whose id java.time reads too (ZoneId.systemDefault() throws on others).
        val zone = ZoneOffset.ofTotalSeconds((if (offset > day / 2) offset - day else offset).toInt())
        TimeZone.setDefault(SimpleTimeZone(zone.totalSeconds * 1_000, zone.id))
    }

    /** The resource id that an image view of a widget shows. */
    fun widgetImage(id: Int): Int = shadowOf(widgetView(id)!!.findViewById<ImageView>(R.id.widget_image).drawable).createdFromResId

    fun widgetView(id: Int): View? = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(id)

    fun widgetText(id: Int, viewId: Int): String? = widgetView(id)?.findViewById<TextView>(viewId)?.text?.toString()

    /** Sends a message as Dart does on a Pigeon channel; [onReply] gets the reply. */
    fun dartSend(activity: MainActivity, channel: String, message: List<Any?>, onReply: (List<*>?) -> Unit) {
        dartChannel(activity, channel).send(message) { onReply(it as List<*>?) }
    }

    /** Sends a message as Dart does on a Pigeon channel and returns the reply. */
    fun pigeon(activity: MainActivity, channel: String, vararg args: Any?): List<*>? {
        var reply: List<*>? = null
        var replied = false
        dartSend(activity, channel, args.toList()) { reply = it; replied = true }
        idleUntil { replied }
        return reply
    }

    /** Answers Dart's side of a Pigeon channel that Android calls (Native -> Flutter). */
    fun onDartChannel(activity: MainActivity, channel: String, handler: (List<*>) -> Unit) {
        dartChannel(activity, channel).setMessageHandler { message, reply -> handler(message as List<*>); reply.reply(listOf(null)) }
    }

    /** Dart's end of a Pigeon channel of the app. */
    private fun dartChannel(activity: MainActivity, channel: String) =
        BasicMessageChannel(activity.flutterEngine!!.dartExecutor.dartMessenger,
            "dev.flutter.pigeon.flutter_velvadex.$channel", BridgeApiPigeonCodec())

    fun dartMethodChannel(activity: MainActivity) =
        MethodChannel(activity.flutterEngine!!.dartExecutor.dartMessenger, MainActivity.METHOD_CHANNEL)
}

/** Calls callAndroid on the app's MethodChannel as Dart does and returns what it answers. */
fun TestSupport.callAndroid(activity: MainActivity, arguments: Map<String, Any?>): Any? {
    var answer: Any? = "no answer"
    dartMethodChannel(activity).invokeMethod("callAndroid", arguments, object : MethodChannel.Result {
        override fun success(result: Any?) { answer = result }
        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { answer = errorCode }
        override fun notImplemented() { answer = "not implemented" }
    })
    idleUntil { answer != "no answer" }
    return answer
}
