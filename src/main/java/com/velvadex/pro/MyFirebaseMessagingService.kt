/*
 * Receives Firebase Cloud Messaging callbacks, passes new tokens and incoming messages to the
 * Flutter side through a shared bridge object, and posts a system notification for every message.
 * The bridge sits in a companion field that MainActivity fills through setPushNotificationApi.
 * Until that happens, tokens and messages are not forwarded, but notifications are still posted.
 * Tapping a notification reopens MainActivity with the message fields packed as Intent extras,
 * under one request code and notification id per message id.
 */
package com.velvadex.pro

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.velvadex.pro.bridge.PushMessageData
import com.velvadex.pro.bridge.PushNotificationBridgeApiImpl

/**
 * 推送消息服务
 *
 * 把新 Token 和收到的消息转给 Flutter，并显示通知；点击通知打开 MainActivity，
 * 由 MainActivity.handleNotificationIntent 读取 Intent Extra。
 */
class MyFirebaseMessagingService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "[android]"
        private const val MODULE = "push"
        private const val CLASS_NAME = "MyFirebaseMessagingService"
        private const val CHANNEL_ID = "push_default"

        /** Set by MainActivity once the Flutter engine is configured; null before that. */
        @Volatile
        private var pushNotificationApi: PushNotificationBridgeApiImpl? = null

        fun setPushNotificationApi(api: PushNotificationBridgeApiImpl) {
            pushNotificationApi = api
        }
    }

    override fun onNewToken(token: String) {
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onNewToken] 收到新 Token")
        pushNotificationApi?.onTokenRefresh(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // Fields of the notification payload win over the same keys in the data map, so a
        // data-only message still gets a title and body when the map holds "title" and "body".
        val messageData = PushMessageData(
            messageId = message.messageId ?: "",
            title = message.notification?.title ?: message.data["title"],
            body = message.notification?.body ?: message.data["body"],
            data = message.data.toMap<String?, Any?>(),
            receivedAt = System.currentTimeMillis()
        )
        Log.i(TAG, "[$MODULE] [$CLASS_NAME] [onMessageReceived] messageId=${messageData.messageId}")
        pushNotificationApi?.onMessageReceived(messageData)
        // Posted whether or not the bridge is set, so the message shows even when Flutter is not
        // listening.
        showNotification(messageData, message.data)
    }

    /**
     * 显示通知，点击时带上 MainActivity 读取的 Extra：from_notification、message_id、title、body、
     * received_at 以及消息的自定义数据
     */
    private fun showNotification(messageData: PushMessageData, customData: Map<String, String>) {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0 and later do not show notifications posted to a missing channel.
            // Creating the channel again with the same id adds no second channel.
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            // Custom data goes in first, so the fixed keys below overwrite any custom entry of the
            // same name, such as a data key "title".
            customData.forEach { (key, value) -> putExtra(key, value) }
            putExtra("from_notification", true)
            putExtra("message_id", messageData.messageId)
            putExtra("title", messageData.title)
            putExtra("body", messageData.body)
            putExtra("received_at", messageData.receivedAt)
        }
        // Each message gets its own request code, so an earlier notification keeps its extras.
        val requestCode = messageData.messageId.hashCode()
        // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
        // request code. Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
        val pendingIntent = PendingIntent.getActivity(
            this, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(messageData.title)
            .setContentText(messageData.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // Uses the request code as the notification id, so a second message with the same
        // messageId replaces the earlier notification instead of adding one.
        manager.notify(requestCode, notification)
    }
}
