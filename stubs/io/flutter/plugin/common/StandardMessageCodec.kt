// Stand-in for the Flutter engine's standard message codec, the base that PigeonCodec extends: each
// value goes out as a type byte and its payload, little-endian, with a length before strings, byte
// arrays, lists and maps. Type bytes 0 to 127 are this codec's; a subclass owns the ones above.
package io.flutter.plugin.common

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

open class StandardMessageCodec : MessageCodec<Any?> {
    override fun encodeMessage(message: Any?): ByteBuffer? {
        val stream = ByteArrayOutputStream()
        writeValue(stream, message)
        return ByteBuffer.wrap(stream.toByteArray())
    }

    override fun decodeMessage(message: ByteBuffer?): Any? = message?.let { readValue(it.order(ByteOrder.LITTLE_ENDIAN)) }

    /** Writes the type byte of [value], then its payload. Elements of lists and maps come back here. */
    open fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            null -> stream.write(NULL)
            true -> stream.write(TRUE)
            false -> stream.write(FALSE)
            is Int, is Long -> {
                val number = (value as Number).toLong()
                if (number in Int.MIN_VALUE..Int.MAX_VALUE) {
                    stream.write(INT)
                    stream.write(bytes(4).putInt(number.toInt()).array())
                } else {
                    stream.write(LONG)
                    stream.write(bytes(8).putLong(number).array())
                }
            }
            is Double -> {
                stream.write(DOUBLE)
                stream.write(bytes(8).putDouble(value).array())
            }
            is String -> {
                stream.write(STRING)
                writeBytes(stream, value.toByteArray(Charsets.UTF_8))
            }
            is ByteArray -> {
                stream.write(BYTES)
                writeBytes(stream, value)
            }
            is List<*> -> {
                stream.write(LIST)
                writeSize(stream, value.size)
                value.forEach { writeValue(stream, it) }
            }
            is Map<*, *> -> {
                stream.write(MAP)
                writeSize(stream, value.size)
                value.forEach { (key, item) -> writeValue(stream, key); writeValue(stream, item) }
            }
            else -> throw IllegalArgumentException("Unsupported value: $value")
        }
    }

    /** Reads one type byte and the value after it. */
    fun readValue(buffer: ByteBuffer): Any? = readValueOfType(buffer.get(), buffer)

    /** Reads the value that follows the type byte [type]. */
    open fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
        return when (type.toInt()) {
            NULL -> null
            TRUE -> true
            FALSE -> false
            INT -> buffer.getInt()
            LONG -> buffer.getLong()
            DOUBLE -> buffer.getDouble()
            STRING -> String(readBytes(buffer), Charsets.UTF_8)
            BYTES -> readBytes(buffer)
            LIST -> List(buffer.getInt()) { readValue(buffer) }
            MAP -> (1..buffer.getInt()).associate { readValue(buffer) to readValue(buffer) }
            else -> throw IllegalArgumentException("Unknown type byte: $type")
        }
    }

    private fun bytes(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    private fun writeSize(stream: ByteArrayOutputStream, size: Int) = stream.write(bytes(4).putInt(size).array())

    private fun writeBytes(stream: ByteArrayOutputStream, value: ByteArray) {
        writeSize(stream, value.size)
        stream.write(value)
    }

    private fun readBytes(buffer: ByteBuffer) = ByteArray(buffer.getInt()).also { buffer.get(it) }

    private companion object {
        const val NULL = 0
        const val TRUE = 1
        const val FALSE = 2
        const val INT = 3
        const val LONG = 4
        const val DOUBLE = 5
        const val STRING = 6
        const val BYTES = 7
        const val LIST = 8
        const val MAP = 9
    }
}
