/*
 * Connects platform code to named channels, which carry ByteBuffers through a Messenger. JsonCodec
 * turns values into UTF-8 JSON text and back. MessageChannelHub sends plain messages with it and
 * decodes the replies. NamedChannel decodes incoming method calls, passes them to a
 * MethodCallListener and encodes that listener's result as the reply. For keys,
 * KeyCharacterCombiner merges dead-key accents into the next character, EmbedderKeyResponder
 * tracks held keys, and ReplyAdapter turns a channel reply into a handled flag.
 */
package unnamed

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import android.view.KeyCharacterMap
import android.view.KeyEvent
import org.json.JSONObject
import org.json.JSONTokener
import java.nio.ByteBuffer

interface Messenger {
    fun send(channel: String, message: ByteBuffer?, callback: BinaryReplyCallback?)

    fun setMessageHandler(channel: String, handler: BinaryMessageListener?)
}

fun interface BinaryMessageListener {
    fun onMessage(message: ByteBuffer?, reply: BinaryReplyCallback)
}

fun interface BinaryReplyCallback {
    fun reply(reply: ByteBuffer?)
}

fun interface MessageReply {
    fun sendReply(reply: Any?)
}

fun interface MessageHandler {
    fun handleMessage(message: Any?, reply: MessageReply)
}

interface ChannelCodec {
    fun encodeMessage(message: Any?): ByteBuffer?

    fun decodeMessage(message: ByteBuffer?): Any?
}

class JsonCodec : ChannelCodec {
    companion object {
        @JvmField
        val INSTANCE = JsonCodec()
    }

    override fun encodeMessage(message: Any?): ByteBuffer? {
        if (message == null) {
            return null
        }
        val wrapped = JSONObject.wrap(message)
        // wrap leaves a String as it is, and its toString would lack quotes, so it is quoted here:
        // hi becomes "hi". Maps, lists and numbers already print as JSON.
        val text = if (wrapped is String) JSONObject.quote(wrapped) else wrapped.toString()
        return ByteBuffer.wrap(text.toByteArray(Charsets.UTF_8))
    }

    override fun decodeMessage(message: ByteBuffer?): Any? {
        if (message == null) {
            return null
        }
        // Reads all remaining bytes and advances the buffer's position. An empty buffer makes
        // nextValue throw, and a JSON null decodes to JSONObject.NULL rather than null.
        val bytes = ByteArray(message.remaining())
        message.get(bytes)
        return JSONTokener(String(bytes, Charsets.UTF_8)).nextValue()
    }
}

/** Merged: a basic message channel (first = name, second = messenger, third = codec), audio output settings, service starter. */
class MessageChannelHub(
    @JvmField var first: Any? = null,
    @JvmField var second: Any? = null,
    @JvmField var third: Any? = null
) {
    @JvmField
    var fourth: Any? = null

    companion object {
        private val shared = MessageChannelHub()

        @JvmStatic
        fun getInstance(): MessageChannelHub = shared
    }

    fun hasWakeLockPermission(context: Context): Boolean {
        return context.checkCallingOrSelfPermission(Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Needs first to be the channel name, second a Messenger and third a ChannelCodec, so these
     * casts fail on the shared instance while its fields are still null.
     */
    fun send(message: Any?, reply: MessageReply?) {
        val codec = third as ChannelCodec
        // Without a reply no callback is passed and any answer is dropped; otherwise the raw
        // answer is decoded with the same codec.
        val callback = if (reply == null) null else BinaryReplyCallback { reply.sendReply(codec.decodeMessage(it)) }
        (second as Messenger).send(first as String, codec.encodeMessage(message), callback)
    }
}

class MethodInvocation(@JvmField val method: String, @JvmField val arguments: Any?)

interface MethodResult {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
}

fun interface MethodCallListener {
    fun handleMethodCall(call: MethodInvocation, result: MethodResult)
}

/** A method channel: calls are {"method": …, "args": …}; replies [result], [code, message, details] or empty. */
class NamedChannel(
    @JvmField val messenger: Messenger,
    @JvmField val name: String,
    @JvmField val codec: JsonCodec
) {
    fun setHandler(handler: MethodCallListener?) {
        messenger.setMessageHandler(name, if (handler == null) null else BinaryMessageListener { message, reply ->
            val call = codec.decodeMessage(message) as JSONObject
            // A missing "args" gives null, while an explicit JSON null gives JSONObject.NULL,
            // which is turned into null below. A missing "method" makes getString throw.
            val arguments = call.opt("args")
            handler.handleMethodCall(
                MethodInvocation(call.getString("method"), if (arguments == JSONObject.NULL) null else arguments),
                object : MethodResult {
                    override fun success(result: Any?) {
                        // Success is sent as a one-element array, so success(5) replies [5]. An
                        // error sends three elements and notImplemented sends an empty reply, so
                        // the reply's shape marks which of the three it was.
                        reply.reply(codec.encodeMessage(listOf(result)))
                    }

                    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                        reply.reply(codec.encodeMessage(listOf(errorCode, errorMessage, errorDetails)))
                    }

                    override fun notImplemented() {
                        reply.reply(null)
                    }
                }
            )
        })
    }
}

class CallHandlerAdapter(@JvmField val kind: Int, @JvmField val target: KeyStoreHub) : MethodCallListener {
    // kind 15: flutter/localization calls go to the handler the app set as the hub's secondary
    override fun handleMethodCall(call: MethodInvocation, result: MethodResult) {
        val handler = target.secondary as MethodCallListener?
        if (handler == null) {
            result.notImplemented()
            return
        }
        handler.handleMethodCall(call, result)
    }
}

class ReplyAdapter(@JvmField val kind: Int, @JvmField val target: Any) : MessageReply {
    override fun sendReply(reply: Any?) {
        // Kind 18 passes the reply straight to a KeyHandledCallback, so a null or non-Boolean
        // reply fails the cast.
        if (kind == 18) {
            (target as KeyHandledCallback).onKeyHandled(reply as Boolean)
            return
        }
        // kind 19: the framework's answer to a key event
        var handled = false
        // A null reply leaves handled false silently. A missing "handled" key or a reply that is
        // not a JSONObject also leaves it false, and both of those are logged.
        try {
            if (reply != null) {
                handled = (reply as JSONObject).getBoolean("handled")
            }
        } catch (e: Exception) {
            Log.e("KeyEventChannel", "Unable to unpack JSON message: $e")
        }
        (target as MessageReply).sendReply(handled)
    }
}

interface KeyResponder {
    fun handleKeyEvent(keyEvent: KeyEvent, callback: KeyHandledCallback)
}

fun interface KeyHandledCallback {
    fun onKeyHandled(handled: Boolean)
}

class KeyCharacterCombiner {
    @JvmField
    var combiningCharacter: Int = 0

    /**
     * A combining accent is remembered and returned as its own character. The next character is
     * merged with it, so a dead acute followed by e gives é, while a pair with no merged form
     * yields the plain character; either way the accent is then cleared. A code point of 0 gives
     * null and keeps the accent.
     */
    fun combine(codePoint: Int): Char? {
        if (codePoint == 0) {
            return null
        }
        if ((codePoint and KeyCharacterMap.COMBINING_ACCENT) != 0) {
            combiningCharacter = codePoint and KeyCharacterMap.COMBINING_ACCENT_MASK
            return combiningCharacter.toChar()
        }
        var combined = codePoint
        if (combiningCharacter != 0) {
            val deadChar = KeyCharacterMap.getDeadChar(combiningCharacter, codePoint)
            if (deadChar > 0) {
                combined = deadChar
            }
            combiningCharacter = 0
        }
        return combined.toChar()
    }
}

class EventChannelHolder(@JvmField val primary: Any?)

class ArrayHolder(@JvmField val items: Any?)

class EmbedderKeyResponder : KeyResponder {
    @JvmField
    val pressedKeys = HashMap<Long, Long>()

    override fun handleKeyEvent(keyEvent: KeyEvent, callback: KeyHandledCallback) {
        // Keys are tracked by scan code, with the key code as the value. A repeated down
        // overwrites the entry, and an up for an unknown scan code does nothing.
        val scanCode = keyEvent.scanCode.toLong()
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            pressedKeys[scanCode] = keyEvent.keyCode.toLong()
        } else if (keyEvent.action == KeyEvent.ACTION_UP) {
            pressedKeys.remove(scanCode)
        }
        callback.onKeyHandled(false)
    }
}

/** Merged: the keyboard manager (primary = its responders) and the secure-storage result callback (primary = a MethodResult). */
class ChannelCallback(@JvmField var primary: Any?) : ResultListener {
    override fun onResult(result: Any?) {
        (primary as MethodResult).success(result)
    }

    /**
     * Failures reach the MethodResult as the code "Exception encountered", with the exception's
     * message and no details. primary must be a MethodResult, or both methods throw on the cast.
     */
    override fun onError(e: Exception) {
        (primary as MethodResult).error("Exception encountered", e.message, null)
    }
}

interface Resolver

interface ResourceOwner
