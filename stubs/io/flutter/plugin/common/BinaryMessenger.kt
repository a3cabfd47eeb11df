// Stand-in for the Flutter engine's BinaryMessenger: carries encoded messages between the Dart side
// and the plug-in, one handler a channel name.
package io.flutter.plugin.common

import java.nio.ByteBuffer

interface BinaryMessenger {
    /** Sends [message] to the handler of [channel]; [callback] gets its encoded reply. */
    fun send(channel: String, message: ByteBuffer?, callback: ((ByteBuffer?) -> Unit)?)

    /** Registers [handler] for [channel]; null unregisters it. The handler gets the message and a reply function. */
    fun setMessageHandler(channel: String, handler: ((ByteBuffer?, (ByteBuffer?) -> Unit) -> Unit)?)
}
