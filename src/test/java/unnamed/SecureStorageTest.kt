package unnamed

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val app = RuntimeEnvironment.getApplication().also { DeviceKeyStore.install() }

    @Test
    fun keyPairIsMadeOnceAndWrapsAesKeys() {
        Locale.setDefault(Locale.GERMANY)
        val hub = KeyStoreHub(app, KeyAliasSource { "_wrap" })
        assertEquals(Locale.GERMANY, Locale.getDefault())
        val alias = app.packageName + ".FlutterSecureStoragePluginKeyOAEP_wrap"
        // the next construction keeps the pair: what one hub wraps, the other unwraps
        assertEquals(AES_KEY, KeyStoreHub(app, KeyAliasSource { "_wrap" }).unwrapKey(hub.wrapKey(AES_KEY)))
        assertNull(hub.getCipher(app))
        hub.deleteKeyEntry()
        assertEquals("No certificate found under alias: $alias", assertThrows(Exception::class.java) { hub.wrapKey(AES_KEY) }.message)
    }

    @Test
    fun readAllAnswersTheEntriesOrResetsOrFails() {
        val wrapper = KeyStoreHub(app, KeyAliasSource { "_read" })
        val answers = listOf(null, true, false).map { resetOnError ->
            val data = StorageData(hashMapOf("a" to encrypt("one"), "b" to if (resetOnError == null) encrypt("two") else ""))
            val result = RecordingResult()
            val hub = KeyStoreHub(2, ChannelCallback(result), StorageAccess(wrapper, wrapper.wrapKey(AES_KEY), data, resetOnError == true))
            hub.onResult(data)
            hub.onError(Exception("gone"))
            result.answers + data.values.size
        }
        val e = "error Exception encountered: "
        val gone = e + "gone"
        assertEquals(listOf(listOf(mapOf("a" to "one", "b" to "two"), gone, 2), listOf(mapOf<String, String>(), gone, 0), listOf(e + "Invalid buffer arguments", gone, 2)), answers)
    }
}
