/*
 * Keeps values encrypted with an AES key that is stored wrapped by a KeyWrapper. readValues
 * unwraps the key once and decrypts every stored entry into a new map. shouldRetry logs a failed
 * operation and, only when resetOnError is set, wipes all stored entries so the caller may try
 * again.
 */
package unnamed

import android.content.Context
import android.util.Base64
import android.util.Log
import java.security.Key
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

fun interface KeyAliasSource {
    fun aliasSuffix(): String
}

interface KeyWrapper {
    fun wrapKey(key: Key): ByteArray

    fun unwrapKey(keyBytes: ByteArray): Key

    fun getCipher(context: Context?): Cipher?

    fun deleteKeyEntry()
}

interface ResultListener {
    fun onResult(result: Any?)

    fun onError(e: Exception)
}

/** Stored entries: name → Base64 of a 12-byte IV followed by the AES/GCM ciphertext of the UTF-8 value. */
class StorageData(@JvmField val values: MutableMap<String, String>)

class StorageAccess(
    @JvmField val wrapper: KeyWrapper,
    @JvmField val wrappedKey: ByteArray,
    @JvmField val data: StorageData,
    @JvmField val resetOnError: Boolean
) {
    companion object {
        @JvmStatic
        fun readValues(storage: StorageAccess, data: StorageData): Map<String, String> {
            val key = storage.wrapper.unwrapKey(storage.wrappedKey)
            val values = HashMap<String, String>()
            for ((name, encoded) in data.values) {
                val bytes = Base64.decode(encoded, Base64.DEFAULT)
                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                // The IV is the first 12 bytes, and the 128-bit GCM tag is counted in the rest: a
                // 40-byte entry passes 28 bytes to doFinal and yields a 12-byte value. One bad
                // entry makes doFinal throw, so no map is returned.
                cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
                values[name] = String(cipher.doFinal(bytes, 12, bytes.size - 12), Charsets.UTF_8)
            }
            return values
        }

        @JvmStatic
        fun shouldRetry(storage: StorageAccess, operation: String, key: String?, e: Exception): Boolean {
            Log.w("SecureStorage", "$operation failed for key $key", e)
            if (!storage.resetOnError) {
                return false
            }
            storage.data.values.clear()
            return true
        }
    }
}
