// Stand-in for Flutter's embedding (not served by any registry): message codecs.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

interface MessageCodec<T> {
    fun encodeMessage(message: T?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): T?
}

/**
 * Encodes null, booleans, Int, Long, Double, String, ByteArray, List and Map, each behind a type
 * byte; any other value goes to a subclass's writeValue and comes back through readValueOfType.
 */
open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) return null
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) return null
        val buffer = message.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        val value = readValue(buffer)
        require(!buffer.hasRemaining()) { "Message corrupted" }
        return value
    }

    /**
     * Short, Float, BigInteger and primitive arrays throw here, though Flutter's codec writes
     * them, Short as an int and Float as a double.
     */
    protected open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int -> { stream.write(INT); writeBytes(stream, 4) { it.putInt(value) } }
            is Long -> { stream.write(LONG); writeBytes(stream, 8) { it.putLong(value) } }
            is Double -> { stream.write(DOUBLE); writeBytes(stream, 8) { it.putDouble(value) } }
            is String -> { stream.write(STRING); writeSized(stream, value.toByteArray(Charsets.UTF_8)) }
            is ByteArray -> { stream.write(BYTES); writeSized(stream, value) }
            is List<*> -> {
                stream.write(LIST)
                writeBytes(stream, 4) { it.putInt(value.size) }
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP)
                writeBytes(stream, 4) { it.putInt(value.size) }
                value.forEach { (k, v) -> writeValue(stream, k); writeValue(stream, v) }
            }
            else -> throw IllegalArgumentException("Unsupported value: '$value' of type '${value.javaClass}'")
        }
    }

    protected fun readValue(buffer: ByteBuffer): Any? {
        require(buffer.hasRemaining()) { "Message corrupted" }
        return readValueOfType(buffer.get(), buffer)
    }

    protected open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? = when (type.toInt()) {
        NULL -> null
        TRUE -> true
        FALSE -> false
        INT -> buffer.getInt()
        LONG -> buffer.getLong()
        DOUBLE -> buffer.getDouble()
        STRING -> String(readSized(buffer), Charsets.UTF_8)
        BYTES -> readSized(buffer)
        LIST -> List(buffer.getInt()) { readValue(buffer) }
        MAP -> {
            val size = buffer.getInt()
            LinkedHashMap<Any?, Any?>().apply { repeat(size) { put(readValue(buffer), readValue(buffer)) } }
        }
        else -> throw IllegalArgumentException("Message corrupted")
    }

    private fun writeBytes(stream: ByteArrayOutputStream, size: Int, put: (ByteBuffer) -> Unit) {
        val buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        put(buffer)
        stream.write(buffer.array())
    }

    /**
     * Sizes, here and for lists and maps, take four fixed bytes, and no padding comes before a
     * double; Flutter writes small sizes in one byte and aligns doubles, so these bytes don't
     * match Flutter's.
     */
    private fun writeSized(stream: ByteArrayOutputStream, bytes: ByteArray) {
        writeBytes(stream, 4) { it.putInt(bytes.size) }
        stream.write(bytes)
    }

    private fun readSized(buffer: ByteBuffer): ByteArray = ByteArray(buffer.getInt()).also { buffer.get(it) }

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT = 3
        const val LONG = 4
        const val DOUBLE = 6
        const val STRING = 7
        const val BYTES = 8
        const val LIST = 12
        const val MAP = 13
    }
}
