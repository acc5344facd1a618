package unnamed

import android.net.Uri
import android.os.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class MediaTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun dataSourceHoldsTheContextAndTheHttpUpstream() {
        val source = KeyStoreHub(app, 11).createDataSource() as ContextDataSource
        assertSame(app, source.context)
        assertTrue(source.upstream !is ContextDataSource)
    }

    @Test
    fun parsersCopyTheManifestWithTheStreamKeys() {
        val keys = listOf("audio", "video")
        val hub = KeyStoreHub(18, TestManifest(null), keys)
        val parsers = listOf(hub.createParser(), hub.createParserFor(object : VariantPlaylist {}, null), KeyStoreHub(18, TestManifest(null), listOf<Any>()))
        assertEquals(listOf(keys, keys, null), parsers.map { (it.parse(Uri.EMPTY, "".byteInputStream()) as TestManifest).streamKeys })
    }

    @Test
    fun renderersAreBuiltInOrder() {
        val listener = object : RendererListener {}
        val renderers = KeyStoreHub(app, 13).createRenderers(Handler(Looper.getMainLooper()), listener, listener, listener, listener)
        val names = "VideoTrack, Sound, Subtitle, MetadataOutput, MetadataOutput, Motion, Picture"
        assertEquals(names, renderers.joinToString { it.javaClass.simpleName.removeSuffix("Renderer") })
        val output = (renderers[1] as SoundRenderer).output.builder.outputProvider!!.hub
        assertEquals(listOf(10, AudioDefaults.DEFAULT), listOf((output.second as KeyStoreHub).kind, output.third))
    }

    @Test
    fun trackForFindsTheBufferOfItsType() {
        val buffers = arrayOf(SampleBuffer(), SampleBuffer())
        val hub = KeyStoreHub(13, intArrayOf(1, 2), buffers)
        assertSame(buffers[1], hub.trackFor(2))
        assertTrue(hub.trackFor(3) is DiscardingSink)
    }

    @Test
    fun eventMessagesAreEncoded() {
        val hub = KeyStoreHub(15)
        val numbers = ByteBuffer.allocate(16).putLong(1000).putLong(7).array()
        assertArrayEquals("urn:a\u0000v1\u0000".toByteArray() + numbers + 9, hub.encode(EventRecord("urn:a", "v1", 1000L, 7L, byteArrayOf(9))))
        assertArrayEquals("u\u0000\u0000".toByteArray() + ByteArray(16), hub.encode(EventRecord("u", "", 0, 0, ByteArray(0))))
    }

    @Test
    fun offloadSupportFollowsThePlatform() {
        val attributes = offerGaplessEac3()
        val hub = KeyStoreHub(app, 10)
        for ((mimeType, rate, channels) in listOf(Triple("audio/eac3", -1, 2), Triple("audio/x", 48000, 2), Triple("audio/eac3", 48000, 9), Triple("audio/ac3", 48000, 2))) {
            assertSame(OffloadSupport.UNSUPPORTED, hub.getOffloadSupport(MediaFormatInfo(mimeType, null, rate, channels), attributes))
        }
        // Robolectric's AudioManager has no parameters: false, asked once, is cached
        assertEquals(false, hub.secondary)
        hub.secondary = true
        val support = hub.getOffloadSupport(MediaFormatInfo("audio/eac3", null, 48000, 2), attributes)
        assertEquals(listOf(true, true, true), listOf(support.formatSupported, support.gaplessSupported, support.speedChangeSupported))
    }

    @Test
    fun extensionExtractorIsMadeOnlyWhenPresent() {
        val absent = KeyStoreHub(MultiCallback(12, "unnamed.AbsentExtractor"))
        assertNull(absent.createExtractor(0))
        assertTrue((absent.secondary as AtomicBoolean).get())
        assertEquals(5, (KeyStoreHub(MultiCallback(12, TestExtractor::class.java.name)).createExtractor(5) as TestExtractor).flags)
    }
}
