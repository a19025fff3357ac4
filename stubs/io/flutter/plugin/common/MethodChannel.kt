// Stand-in for Flutter's embedding (not served by any registry): method calls over a channel.
// A call travels as [method, arguments]; its answer as [result] on success,
// [code, message, details] on error, and an empty reply when not implemented.
package io.flutter.plugin.common

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /**
     * Arguments that are not a map give null here, whereas Flutter also reads a JSONObject and
     * throws ClassCastException for anything else.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class MethodChannel(messenger: BinaryMessenger, name: String) {
    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    private val channel = BasicMessageChannel(messenger, name, StandardMessageCodec())

    fun invokeMethod(method: String, arguments: Any?) = invokeMethod(method, arguments, null)

    fun invokeMethod(method: String, arguments: Any?, callback: Result?) {
        channel.send(listOf(method, arguments)) { reply ->
            val envelope = reply as List<*>?
            when {
                callback == null -> {}
                envelope == null -> callback.notImplemented()
                envelope.size == 1 -> callback.success(envelope[0])
                else -> callback.error(envelope[0] as String, envelope[1] as String?, envelope[2])
            }
        }
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        channel.setMessageHandler(handler?.let { h ->
            BasicMessageChannel.MessageHandler { message, reply ->
                val call = message as List<*>
                // An exception from the handler escapes here; Flutter instead answers the call
                // with an error coded "error".
                h.onMethodCall(MethodCall(call[0] as String, call[1]), object : Result {
                    override fun success(result: Any?) = reply.reply(listOf(result))

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                        reply.reply(listOf(errorCode, errorMessage, errorDetails))

                    override fun notImplemented() = reply.reply(null)
                })
            }
        })
    }
}
