// Stand-in for the Firebase messaging client: the real one needs Google Play services on the
// device and Google's push servers, neither of which is here. The token is made on this device
// and kept until deleteToken; topics are kept by name. Tasks are those of the served
// play-services-tasks.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseMessaging private constructor() {
    private var currentToken: String? = null
    private val topics = LinkedHashSet<String>()

    val token: Task<String>
        @Synchronized get() = Tasks.forResult(currentToken ?: UUID.randomUUID().toString().also { currentToken = it })

    @Synchronized
    fun subscribeToTopic(topic: String): Task<Void> = withTopic(topic) { topics.add(it) }

    @Synchronized
    fun unsubscribeFromTopic(topic: String): Task<Void> = withTopic(topic) { topics.remove(it) }

    @Synchronized
    fun deleteToken(): Task<Void> {
        currentToken = null
        return Tasks.forResult(null)
    }

    private fun withTopic(topic: String, change: (String) -> Unit): Task<Void> {
        // A topic name is 1 to 900 of letters, digits and - _ . ~ %, optionally behind "/topics/".
        val name = topic.removePrefix("/topics/")
        if (!TOPIC_NAME.matches(name)) {
            return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        }
        change(name)
        return Tasks.forResult(null)
    }

    companion object {
        private val TOPIC_NAME = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance
    }
}
