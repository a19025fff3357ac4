// Stand-in for Flutter's embedding (not served by any registry). No Dart runs here: the
// executor holds two joined messengers, the app's end (binaryMessenger) and the Dart side's end
// (dartMessenger), so that a run or a test plays the Dart side in this process. A message sent on
// one end reaches the handler set for its channel on the other end, and the reply comes back.
// As in Flutter, a message to a Dart channel that has no handler yet waits until one is set, and
// a message to an app channel without a handler gets an empty reply.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class DartExecutor {
    private class End(val keepsUnhandled: Boolean) : BinaryMessenger {
        lateinit var other: End
        val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
        val waiting = HashMap<String, MutableList<Pair<ByteBuffer?, BinaryMessenger.BinaryReply?>>>()

        override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            other.receive(channel, message, callback)
        }

        fun receive(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
            val handler = handlers[channel]
            when {
                handler != null -> handler.onMessage(message) { callback?.reply(it) }
                keepsUnhandled -> waiting.getOrPut(channel) { mutableListOf() }.add(message to callback)
                else -> callback?.reply(null)
            }
        }

        override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
            if (handler == null) {
                handlers.remove(channel)
                return
            }
            handlers[channel] = handler
            waiting.remove(channel)?.forEach { (message, callback) -> receive(channel, message, callback) }
        }
    }

    private val app = End(keepsUnhandled = false)
    private val dart = End(keepsUnhandled = true)

    init {
        app.other = dart
        dart.other = app
    }

    val binaryMessenger: BinaryMessenger get() = app

    /** The Dart side's end of the messenger. */
    val dartMessenger: BinaryMessenger get() = dart
}
