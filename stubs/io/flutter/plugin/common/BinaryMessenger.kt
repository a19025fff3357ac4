// Stand-in for Flutter's embedding (not served by any registry): the messenger between the app
// and its Dart side. Here both ends live in this process; see DartExecutor.
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface BinaryMessenger {
    fun interface BinaryReply {
        fun reply(reply: ByteBuffer?)
    }

    fun interface BinaryMessageHandler {
        fun onMessage(message: ByteBuffer?, reply: BinaryReply)
    }

    fun send(channel: String, message: ByteBuffer?, callback: BinaryReply?)

    fun setMessageHandler(channel: String, handler: BinaryMessageHandler?)
}
