/*
 * Robolectric tests for the push side: the PushNotificationBridgeApi methods called through pigeon
 * on a running MainActivity, and MyFirebaseMessagingService delivering received messages and new
 * tokens to the Dart-side PushNotificationFlutterApi. The permission test shows that
 * requestPermission replies only after onRequestPermissionsResult. The message test follows a
 * received message into a posted notification, then feeds that notification's tap intent back to
 * the activity, where it arrives as a click with the same data.
 */
package com.velvadex.pro

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import com.google.firebase.messaging.RemoteMessage
import com.velvadex.pro.TestSupport.context
import com.velvadex.pro.TestSupport.idleUntil
import com.velvadex.pro.TestSupport.pigeon
import com.velvadex.pro.bridge.PushMessageData
import com.velvadex.pro.bridge.PushPermissionStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {

    @Test
    fun `token, topics and the notification permission through the push bridge`() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Each reply is a list whose first element is the result, and !! requires that a reply
        // came back.
        fun call(method: String, vararg args: Any?) = pigeon(activity, "PushNotificationBridgeApi.$method", *args)!![0]

        val token = call("getToken") as String
        // getToken gives the same token until deleteToken is called, after which it gives a
        // different one.
        assertEquals(token, call("getToken"))
        assertEquals(true, call("deleteToken"))
        assertNotEquals(token, call("getToken"))

        assertEquals(true, call("subscribeTopic", "news"))
        assertEquals(true, call("unsubscribeTopic", "news"))
        // A topic name containing a space and ! is answered with false.
        assertEquals(false, call("subscribeTopic", "bad topic!"))

        assertEquals(PushPermissionStatus.DENIED, call("getPermissionStatus"))
        var answer: List<*>? = null
        TestSupport.dartSend(activity, "PushNotificationBridgeApi.requestPermission", emptyList()) { answer = it }
        idleUntil { true }
        assertEquals(null, answer)  // the user has not answered the dialog yet
        // The activity asks only for POST_NOTIFICATIONS; answering DENIED through
        // onRequestPermissionsResult completes the pending reply.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        idleUntil { answer != null }
        assertEquals(PushPermissionStatus.DENIED, answer!![0])
        // After the grant, getPermissionStatus reports GRANTED where it earlier reported DENIED,
        // so it reflects the current grant state.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        assertEquals(PushPermissionStatus.GRANTED, call("getPermissionStatus"))
    }

    @Test
    fun `a pushed message and a new token reach Flutter, and the notification's tap opens the app`() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val events = mutableListOf<Pair<String, Any?>>()
        for (method in listOf("onTokenRefresh", "onMessageReceived", "onMessageClicked")) {
            TestSupport.onDartChannel(controller.get(), "PushNotificationFlutterApi.$method") { events += method to it[0] }
        }
        // Robolectric creates the service, and the test then invokes its callbacks directly.
        val service = Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()

        // A received message with a notification part is forwarded to Flutter as onMessageReceived
        // and is also posted as a notification.
        service.onMessageReceived(RemoteMessage("m-9", mapOf("pet" to "cat"), RemoteMessage.Notification("Hi", "Dinner time")))
        idleUntil { events.isNotEmpty() }
        val received = events[0].second as PushMessageData
        assertEquals(listOf("onMessageReceived", "m-9", "Hi", "Dinner time", mapOf("pet" to "cat")),
            listOf(events[0].first, received.messageId, received.title, received.body, received.data))

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The content intent of the single posted notification, delivered to the running activity
        // as a new intent, comes back as onMessageClicked with data equal to the received message.
        val tap = shadowOf(shadowOf(manager).allNotifications.single().contentIntent).savedIntent
        controller.newIntent(tap)
        idleUntil { events.size == 2 }
        assertEquals("onMessageClicked" to received, events[1])

        // onNewToken forwards the token unchanged as onTokenRefresh.
        service.onNewToken("token-2")
        idleUntil { events.size == 3 }
        assertEquals("onTokenRefresh" to "token-2", events[2])
    }
}
