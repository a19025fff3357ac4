/*
 * Robolectric tests for MainActivity as the host of the Flutter bridges. They cover the startup
 * theme and channel registration, the device-id reply, delivery of notification taps to the Dart
 * side, the refreshWidget action, forwarding of widget tracking events, and a round trip of every
 * bridge data type through the pigeon codec. Activities are built with Robolectric from an intent,
 * by default the launcher intent. Messages travel through TestSupport helpers that call a named
 * channel, listen on a Dart-side channel or call the android action handler. clicks collects the
 * PushMessageData sent to onMessageClicked, so tests can count taps across onCreate and
 * onNewIntent.
 */
package com.velvadex.pro

import android.content.Intent
import android.provider.Settings
import com.velvadex.pro.TestSupport.context
import com.velvadex.pro.TestSupport.idleUntil
import com.velvadex.pro.TestSupport.pigeon
import com.velvadex.pro.bridge.BridgeApiPigeonCodec
import com.velvadex.pro.bridge.CalendarEvent
import com.velvadex.pro.bridge.CalendarPermissionStatus
import com.velvadex.pro.bridge.CalendarSyncResult
import com.velvadex.pro.bridge.ConsumableProduct
import com.velvadex.pro.bridge.ConsumableProductQueryResult
import com.velvadex.pro.bridge.GAEventRequest
import com.velvadex.pro.bridge.PaymentRequest
import com.velvadex.pro.bridge.PaymentResult
import com.velvadex.pro.bridge.PushMessageData
import com.velvadex.pro.bridge.PushPermissionStatus
import com.velvadex.pro.bridge.SubscriptionPricingPhase
import com.velvadex.pro.bridge.SubscriptionProduct
import com.velvadex.pro.bridge.SubscriptionProductQueryResult
import com.velvadex.pro.widget.WidgetTracker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Builds the activity with the given start intent and runs it through setup; the default is
     * this package's launcher intent, as on a home-screen start.
     */
    private fun launch(intent: Intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * Registers a listener for onMessageClicked and returns the list it fills, so later intents on
     * the same activity append to that same list.
     */
    private fun clicks(activity: MainActivity): MutableList<PushMessageData> {
        val clicked = mutableListOf<PushMessageData>()
        TestSupport.onDartChannel(activity, "PushNotificationFlutterApi.onMessageClicked") {
            clicked += it[0] as PushMessageData
        }
        return clicked
    }

    @Test
    fun `the launcher start installs the splash and registers every bridge`() {
        val activity = launch().get()

        // The tests run with the manifest's application class, MyApplication.
        assertTrue(RuntimeEnvironment.getApplication() is MyApplication)
        // The splash screen hands over to NormalTheme once it is installed.
        assertEquals(R.style.NormalTheme, activity.themeResId)
        // Non-null replies from one method of each of the three bridge APIs show that their
        // handlers are registered.
        assertNotNull(pigeon(activity, "BridgeApi.checkCalendarPermission"))
        assertNotNull(pigeon(activity, "DeviceBridgeApi.getDeviceId"))
        assertNotNull(pigeon(activity, "PushNotificationBridgeApi.getPermissionStatus"))
        // The android action handler answers true even for an action it does nothing with.
        assertEquals(true, TestSupport.callAndroid(activity, mapOf("action" to "none")))
        assertTrue(ShadowLog.getLogs().any { it.msg.endsWith("App ID: YOUR_FB_DEV_APP_ID") })
    }

    @Test
    fun `getDeviceId replies the ANDROID_ID`() {
        // The id is written into the shadow settings before launch, so the bridge finds it when
        // asked.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4")
        val activity = launch().get()
        assertEquals(listOf("a1b2c3d4"), pigeon(activity, "DeviceBridgeApi.getDeviceId"))
    }

    @Test
    fun `a notification tap reaches Flutter once, on create and on a new intent`() {
        // Builds an explicit notification-tap intent; the test expects the extras other than the
        // marker, id, title, body and timestamp to end up in the message's data map, here pet and
        // level.
        fun tap(id: String) = Intent(context, MainActivity::class.java)
            .putExtra("from_notification", true).putExtra("message_id", id)
            .putExtra("title", "Hello").putExtra("body", "World").putExtra("received_at", 1234L)
            .putExtra("pet", "cat").putExtra("level", 3)
        val controller = launch(tap("m-1"))
        val clicked = clicks(controller.get())
        // The click listener is registered only after setup, yet the tap from onCreate still
        // arrives, so it is delivered after onCreate returns.
        idleUntil { true }
        assertEquals(listOf(PushMessageData("m-1", "Hello", "World", mapOf("pet" to "cat", "level" to 3), 1234L)), clicked)

        // A second tap through onNewIntent appends m-2 and does not repeat m-1.
        controller.newIntent(tap("m-2"))
        idleUntil { true }
        assertEquals(listOf("m-1", "m-2"), clicked.map { it.messageId })
    }

    @Test
    fun `an FCM tap arrives without the google and gcm keys, other intents are ignored`() {
        // An intent with google.* and gcm.* keys counts as an FCM tap: the id comes from
        // google.message_id, the title from notification_title, and those keys and from are
        // dropped from data.
        val fcm = Intent(context, MainActivity::class.java)
            .putExtra("google.message_id", "fcm-7").putExtra("google.sent_time", 99L).putExtra("gcm.n.e", "1")
            .putExtra("from", "sender").putExtra("notification_title", "Hi").putExtra("notification_body", "There")
            .putExtra("pet", "dog")
        val controller = launch(fcm)
        val clicked = clicks(controller.get())
        idleUntil { true }
        assertEquals(1, clicked.size)
        val message = clicked[0]
        assertEquals("fcm-7" to "Hi", message.messageId to message.title)
        assertEquals(mapOf("notification_title" to "Hi", "notification_body" to "There", "pet" to "dog"), message.data)

        // A plain intent carrying only app extras produces no new click.
        controller.newIntent(Intent(context, MainActivity::class.java).putExtra("pet", "dog"))
        idleUntil { true }
        assertEquals(1, clicked.size)
    }

    @Test
    fun `refreshWidget broadcasts ACTION_REFRESH_ALL to this package, other actions nothing`() {
        val activity = launch().get()
        val broadcasts = shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents
        // Broadcasts sent during startup are cleared, so only those caused by the calls below are
        // counted.
        broadcasts.clear()

        assertEquals(true, TestSupport.callAndroid(activity, mapOf("action" to "refreshWidget")))
        assertEquals(1, broadcasts.size)
        // The broadcast has its package set to this app, so only this app's receivers get it.
        assertEquals(MainActivity.ACTION_REFRESH_WIDGET, broadcasts[0].action)
        assertEquals(context.packageName, broadcasts[0].`package`)

        // shareWidget also answers true but sends no broadcast.
        assertEquals(true, TestSupport.callAndroid(activity, mapOf("action" to "shareWidget")))
        assertEquals(1, broadcasts.size)
    }

    @Test
    fun `a widget tracking event reaches Flutter as callFlutter trackEvent`() {
        val activity = launch().get()
        val calls = mutableListOf<Pair<String, Any?>>()
        // Replacing the Dart method channel's handler captures the call the activity makes;
        // replying with success lets that call complete.
        TestSupport.dartMethodChannel(activity).setMethodCallHandler { call, result ->
            calls += call.method to call.arguments
            result.success(null)
        }
        // The activity relays the tracked event as a single callFlutter call, with action
        // trackEvent and the event name and params nested under params.
        WidgetTracker.trackWidgetFeedClick(activity, "feeding", true)
        idleUntil { calls.isNotEmpty() }
        val params = mapOf("eventName" to "widget_feed_click", "params" to mapOf("widget_type" to "feeding", "is_fed_today" to true))
        assertEquals(listOf("callFlutter" to mapOf("action" to "trackEvent", "params" to params)), calls)
    }

    @Test
    fun `the bridge codec carries every bridge type both ways`() {
        // The values fill every constructor position, including a null and named arguments, so
        // data-class equality after decoding checks each field.
        val phase = SubscriptionPricingPhase("USD", "1", "4990000", 30L, "$4.99", 1L)
        val event = CalendarEvent("7", "Vet", null, 1L, 2L, "Clinic", false, "Home")
        val product = ConsumableProduct("coin_60", "$0.99", "$1.99", "USD", 990000L, "60 coins", "A pile")
        val values = listOf(
            PushPermissionStatus.DENIED, CalendarPermissionStatus.PERMANENTLY_DENIED,
            PaymentRequest(9.99, "60 coins", "USD", "coin_60", zoneId = "2"),
            PaymentResult(true, "order-1"), product, ConsumableProductQueryResult(true, listOf(product)),
            phase, SubscriptionProduct("vip", "VIP", "Monthly", "g", listOf(phase), "subs", "vip", "tok", "base", listOf("intro")),
            SubscriptionProductQueryResult(false, emptyList(), "none"), GAEventRequest("g1", "login", "{}", 2L, true),
            event, CalendarSyncResult(true, listOf(event), 1), PushMessageData("m", data = mapOf("k" to 1L), receivedAt = 5L)
        )
        val codec = BridgeApiPigeonCodec()
        // Encoding the whole list and decoding it again must give an equal list; this covers the
        // enums and the nested lists of products, phases and events.
        assertEquals(values, codec.decodeMessage(codec.encodeMessage(values)))
    }
}
