// Stand-in for the Flutter engine's binary messenger: a message goes to the handler set for its channel
// (the Dart side, played here by the example and the tests) and that handler's reply comes back.
package unnamed

import java.nio.ByteBuffer

class LoopbackMessenger : Messenger {
    @JvmField
    val handlers = HashMap<String, BinaryMessageListener>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryReplyCallback?) {
        val handler = handlers[channel]
        if (handler == null) {
            callback?.reply(null)
            return
        }
        handler.onMessage(message) { reply -> callback?.reply(reply) }
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessageListener?) {
        if (handler == null) {
            handlers.remove(channel)
        } else {
            handlers[channel] = handler
        }
    }
}
