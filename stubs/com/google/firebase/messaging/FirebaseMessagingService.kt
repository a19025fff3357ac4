// Stand-in for the Firebase messaging client (see FirebaseMessaging): the service that the push
// servers would start. Here a run or a test calls onNewToken and onMessageReceived itself.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(message: RemoteMessage) {}
}
