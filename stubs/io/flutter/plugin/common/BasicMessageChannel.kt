// Stand-in for the Flutter engine's BasicMessageChannel: a named channel on a BinaryMessenger whose
// messages and replies go through a MessageCodec.
package io.flutter.plugin.common

class BasicMessageChannel<T>(
    private val messenger: BinaryMessenger,
    private val name: String,
    private val codec: MessageCodec<T>,
) {
    fun interface Reply<T> {
        fun reply(reply: T?)
    }

    fun interface MessageHandler<T> {
        fun onMessage(message: T?, reply: Reply<T>)
    }

    /** Serves this channel with [handler]; null unregisters the channel. */
    fun setMessageHandler(handler: MessageHandler<T>?) {
        messenger.setMessageHandler(name, handler?.let {
            { message, reply -> it.onMessage(codec.decodeMessage(message), Reply { value -> reply(codec.encodeMessage(value)) }) }
        })
    }
}
