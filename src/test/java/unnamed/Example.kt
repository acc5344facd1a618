package unnamed

import android.content.Intent
import android.net.Uri
import android.os.*
import android.util.Base64
import android.view.KeyEvent
import io.flutter.view.FlutterCallbackInformation
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowLooper

/** Runs each part once: Robolectric is the Android host, a LoopbackMessenger's handlers the Dart side. */
@RunWith(RobolectricTestRunner::class)
class Example {
    private fun show(part: String, input: Any?, result: Any?) = println("$part: $input -> $result")

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        DeviceKeyStore.install()
        val codec = JsonCodec.INSTANCE
        val messenger = LoopbackMessenger()
        messenger.setMessageHandler("flutter/keyevent") { _, reply -> reply.reply(codec.encodeMessage(mapOf("handled" to true))) }
        val delivered = bindMessagingService()
        val attributes = offerGaplessEac3()

        val wrapper = KeyStoreHub(app, KeyAliasSource { "_example" })
        show("key wrapping", AES_KEY.encoded.toList(), wrapper.unwrapKey(wrapper.wrapKey(AES_KEY)).encoded.toList())
        val data = StorageData(hashMapOf("user" to encrypt("ada"), "token" to encrypt("x1")))
        val readAll = RecordingResult()
        KeyStoreHub(2, ChannelCallback(readAll), StorageAccess(wrapper, wrapper.wrapKey(AES_KEY), data, false)).onResult(data)
        show("read all", data.values.keys, readAll.answers)
        val push = KeyStoreHub(app, 0).process(Intent().putExtra("gcm.rawData64", Base64.encodeToString("hello".toByteArray(), Base64.DEFAULT)))
        ShadowLooper.idleMainLooper()
        show("push intent", "rawData64 of hello", "${push.result}, delivered ${String(delivered[0].getByteArrayExtra("rawData")!!)}")
        val lock = KeyStoreHub.acquireFileLock(app)!!
        show("file lock", "files/generatefid.lock", lock.secondary)
        lock.release()

        val keys = KeyStoreHub(EventChannelHolder(MessageChannelHub("flutter/keyevent", messenger, codec)))
        val handled = ArrayList<Boolean>()
        for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            keys.handleKeyEvent(KeyEvent(action, KeyEvent.KEYCODE_A)) { handled.add(it) }
        }
        show("key events", "a down, a up", "handled $handled")
        val responder = EmbedderKeyResponder()
        responder.handleKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0, 0, 0, 48)) {}
        val state = RecordingResult()
        KeyStoreHub(ChannelCallback(ArrayHolder(arrayOf<KeyResponder>(responder)))).handleMethodCall(MethodInvocation("getKeyboardState", null), state)
        show("keyboard state", "b (scan code 48) down", state.answers)
        val chat = MessageChannelHub("chat", messenger, codec)
        messenger.setMessageHandler("chat", KeyStoreHub(3, MessageHandler { message, reply -> reply.sendReply(listOf("echo", message)) }, chat))
        chat.send(listOf("hi", 2)) { show("basic message", "[hi, 2]", it) }
        KeyStoreHub(messenger as Messenger).secondary = MethodCallListener { call, result -> result.success("${call.method}${call.arguments}") }
        val call = mapOf("method" to "getString", "args" to mapOf("key" to "title"))
        messenger.send("flutter/localization", codec.encodeMessage(call)) { show("localization", call, codec.decodeMessage(it)) }
        show("Dart callback", "B, L, F", KeyStoreHub(app.assets, "B", FlutterCallbackInformation("F", "L")))

        val source = KeyStoreHub(app, 11).createDataSource() as ContextDataSource
        show("data source", app.packageName, "${source.context?.packageName} over ${source.upstream.javaClass.name}")
        val parser = KeyStoreHub(18, TestManifest(null), listOf("audio:0", "video:1")).createParser()
        show("playlist parser", "keys audio:0, video:1", (parser.parse(Uri.EMPTY, "#EXTM3U".byteInputStream()) as TestManifest).streamKeys)
        val listener = object : RendererListener {}
        val renderers = KeyStoreHub(app, 13).createRenderers(Handler(Looper.getMainLooper()), listener, listener, listener, listener)
        show("renderers", "main-looper handler", renderers.map { it.javaClass.simpleName })
        val tracks = KeyStoreHub(13, intArrayOf(1, 2), arrayOf(SampleBuffer(), SampleBuffer()))
        show("track lookup", "types 1, 2; ask 2 and 5", listOf(2, 5).map { tracks.trackFor(it).javaClass.simpleName })
        show("event message", "urn:a, 1, 500 ms, id 42, [7]", KeyStoreHub(15).encode(EventRecord("urn:a", "1", 500L, 42L, byteArrayOf(7))).toList())
        val offload = listOf("audio/eac3", "audio/opus").map { KeyStoreHub(app, 10).getOffloadSupport(MediaFormatInfo(it, null, 48000, 2), attributes) }
        show("audio offload", "E-AC3, Opus; 48 kHz stereo", offload.map { "format ${it.formatSupported} gapless ${it.gaplessSupported}" })
        val extractors = listOf(TestExtractor::class.java.name, "unnamed.Absent").map { KeyStoreHub(MultiCallback(12, it)).createExtractor(3) }
        show("extension extractors", "present, absent; flags 3", extractors.map { (it as TestExtractor?)?.flags })

        val start = KeyStoreHub(20, SinkAction { it.emit(0) }, Numbers)
        val sums = KeyStoreHub(21, start, SinkTransform { sum, value -> sum as Int + value as Int })
        show("flows", "0 then 1, 2, 3: start, sums, sums < 5", listOf(start, sums, KeyStoreHub(22, sums, SinkPredicate { (it as Int) < 5 })).map { collected(it) })
        val keyed = KeyStoreHub(16)
        (keyed.primary as HashMap<Any?, Any?>)[null] = listOf("a")
        keyed.secondary = KeyedValues(mapOf("a" to 1, "b" to 2))
        KeyStoreHub.updateValues(keyed, KeyedValues(mapOf("a" to 1, "b" to 3)))
        show("keyed values", "{a=1, b=2} keeping a, new {a=1, b=3}", keyed.secondary)
        val snapshots = KeyStoreHub(25)
        (snapshots.primary as HashMap<Any?, Any?>).putAll(mapOf("x" to 1, "y" to 2))
        show("snapshot", "{x=1, y=2}", "${snapshots.snapshot()}, same next time: ${snapshots.snapshot() === snapshots.snapshot()}")
    }
}
