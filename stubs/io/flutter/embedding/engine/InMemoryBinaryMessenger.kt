// Stand-in for the Flutter engine's own messenger: keeps the handlers in memory and delivers each
// message at once, as the engine delivers the Dart side's calls to the plug-in.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer

class InMemoryBinaryMessenger : BinaryMessenger {
    private val handlers = mutableMapOf<String, (ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit>()

    /** The channels that have a handler now. */
    val channels: Set<String> get() = handlers.keys

    /** A channel with no handler answers null. */
    override fun send(channel: String, message: ByteBuffer?, callback: ((ByteBuffer?) -> Unit)?) {
        val handler = handlers[channel]
        if (handler == null) callback?.invoke(null) else handler(message) { reply -> callback?.invoke(reply) }
    }

    override fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
