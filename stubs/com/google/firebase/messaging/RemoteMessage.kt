// Stand-in for the Firebase messaging client (see FirebaseMessaging): a received push message.
package com.google.firebase.messaging

class RemoteMessage(
    val messageId: String?,
    val data: Map<String, String> = emptyMap(),
    val notification: Notification? = null
) {
    class Notification(val title: String?, val body: String?)
}
