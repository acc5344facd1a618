package unnamed

import android.view.*
import io.flutter.view.FlutterCallbackInformation
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class FlutterTest {
    private val messenger = LoopbackMessenger()
    private val codec = JsonCodec.INSTANCE

    @Test
    fun keyEventsReachTheFrameworkAndItsAnswerTheCallback() {
        val sent = ArrayList<String>()
        val answers = arrayListOf(mapOf("handled" to true), mapOf("other" to 1))
        messenger.setMessageHandler("flutter/keyevent") { message, reply ->
            val event = codec.decodeMessage(message) as JSONObject
            sent.add("${event["type"]} ${event["character"]} ${event["keymap"]} ${event["keyCode"]}")
            reply.reply(codec.encodeMessage(answers.removeFirstOrNull()))
        }
        val hub = KeyStoreHub(EventChannelHolder(MessageChannelHub("flutter/keyevent", messenger, codec)))
        val deadKey = object : KeyEvent(ACTION_DOWN, KEYCODE_GRAVE) {
            override fun getUnicodeChar(): Int = KeyCharacterMap.COMBINING_ACCENT or 0xB4
        }
        val handled = ArrayList<Boolean>()
        for (event in listOf(KeyEvent(0, 29), KeyEvent(1, 29), KeyEvent(0, 0, 2, 29, 2), deadKey, KeyEvent(0, KeyEvent.KEYCODE_E))) {
            hub.handleKeyEvent(event) { handled.add(it) }
        }
        assertEquals(listOf(true, false, false, false, false), handled)
        assertEquals(listOf("keydown a android 29", "keyup a android 29", "keydown \u00b4 android 68", "keydown \u00e9 android 33"), sent)
    }

    @Test
    fun keyboardStateListsThePressedKeys() {
        val responder = EmbedderKeyResponder()
        val hub = KeyStoreHub(ChannelCallback(ArrayHolder(arrayOf<KeyResponder>(responder))))
        val result = RecordingResult()
        val down = KeyEvent(0, 0, KeyEvent.ACTION_DOWN, 29, 0, 0, 0, 30)
        responder.handleKeyEvent(down) {}
        hub.handleMethodCall(MethodInvocation("getKeyboardState", null), result)
        assertEquals(mapOf(30L to 29L), result.answers[0])
        responder.handleKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)) {}
        hub.handleMethodCall(MethodInvocation("setKeyboardState", null), result)
        assertEquals(listOf(emptyMap<Long, Long>(), "notImplemented"), result.answers)
    }

    @Test
    fun basicMessageReachesTheHandlerAndItsReplyTheSender() {
        val channel = MessageChannelHub("chat", messenger, codec)
        val replies = ArrayList<Any?>()
        for (handler in listOf(MessageHandler { message, reply -> reply.sendReply(listOf("echo", message)) }, MessageHandler { _, _ -> error("") })) {
            messenger.setMessageHandler("chat", KeyStoreHub(3, handler, channel))
            channel.send(mapOf("ping" to 1)) { replies.add(it?.toString()) }
        }
        assertEquals(listOf("""["echo",{"ping":1}]""", null), replies)
    }

    @Test
    fun localizationCallsReachTheAppHandler() {
        val hub = KeyStoreHub(messenger as Messenger)
        val replies = ArrayList<String?>()
        for (handler in listOf(null, MethodCallListener { c, r -> r.success(c.method + c.arguments) }, MethodCallListener { _, r -> r.error("e", "m", 1) })) {
            hub.secondary = handler
            messenger.send("flutter/localization", codec.encodeMessage(mapOf("method" to "get", "args" to listOf("title")))) {
                replies.add(codec.decodeMessage(it)?.toString())
            }
        }
        assertEquals(listOf(null, """["get[\"title\"]"]""", """["e","m",1]"""), replies)
    }

    @Test
    fun dartCallbackDescribesItself() {
        val hub = KeyStoreHub(RuntimeEnvironment.getApplication().assets, "B", FlutterCallbackInformation("F", "L"))
        assertEquals("DartCallback( bundle path: B, library path: L, function: F )", hub.toString())
    }
}
