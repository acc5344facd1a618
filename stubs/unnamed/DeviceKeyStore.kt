// Stand-in for the device's AndroidKeyStore, which the host JVM lacks: an in-memory "AndroidKeyStore" provider
// (KeyStore and RSA KeyPairGenerator) and "AndroidKeyStoreBCWorkaround", whose RSA cipher is the JDK's own.
package unnamed

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration

class DeviceKeyStore {
    companion object {
        /**
         * Pairs live only in this process's memory and vanish when it ends, unlike the device key
         * store, which keeps keys across runs.
         */
        @JvmField
        val pairs: MutableMap<String, KeyPair> = Collections.synchronizedMap(HashMap())

        @JvmStatic
        fun install() {
            Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory device key store") {
                init {
                    put("KeyStore.AndroidKeyStore", StoreSpi::class.java.name)
                    put("KeyPairGenerator.RSA", PairGeneratorSpi::class.java.name)
                }
            })
            val jdkRsa = Security.getProvider("SunJCE").getService("Cipher", "RSA")
            Security.addProvider(object : Provider("AndroidKeyStoreBCWorkaround", "1.0", "the JDK's RSA cipher") {
                init {
                    putService(object : Service(this, "Cipher", "RSA", jdkRsa.className, null, null) {
                        override fun newInstance(constructorParameter: Any?): Any = jdkRsa.newInstance(constructorParameter)
                    })
                }
            })
        }
    }

    class PairCertificate(@JvmField val key: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = key.encoded

        /**
         * Accepts any key without checking, unlike a real certificate's verify, which throws when
         * the signature does not match.
         */
        override fun verify(key: PublicKey?) {}

        override fun verify(key: PublicKey?, sigProvider: String?) {}

        override fun toString(): String = "PairCertificate(${key.algorithm})"

        override fun getPublicKey(): PublicKey = key
    }

    class StoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = pairs[alias]?.private

        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = engineGetCertificate(alias)?.let { arrayOf(it) }

        override fun engineGetCertificate(alias: String?): Certificate? = pairs[alias]?.let { PairCertificate(it.public) }

        /**
         * Always null here, whereas the device key store reports when the entry was made.
         */
        override fun engineGetCreationDate(alias: String?): Date? = null

        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()

        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()

        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) = throw UnsupportedOperationException()

        override fun engineDeleteEntry(alias: String?) {
            pairs.remove(alias)
        }

        override fun engineAliases(): Enumeration<String> = Collections.enumeration(ArrayList(pairs.keys))

        override fun engineContainsAlias(alias: String?): Boolean = pairs.containsKey(alias)

        override fun engineSize(): Int = pairs.size

        override fun engineIsKeyEntry(alias: String?): Boolean = pairs.containsKey(alias)

        override fun engineIsCertificateEntry(alias: String?): Boolean = false

        override fun engineGetCertificateAlias(cert: Certificate?): String? = pairs.entries.firstOrNull { it.value.public == cert?.publicKey }?.key

        override fun engineStore(stream: OutputStream?, password: CharArray?) {}

        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class PairGeneratorSpi : KeyPairGeneratorSpi() {
        @JvmField
        var alias: String? = null

        override fun initialize(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun generateKeyPair(): KeyPair {
            val generator = KeyPairGenerator.getInstance("RSA")
            // Always 2048 bits, ignoring the spec's key size and other settings, which the device
            // key store applies.
            generator.initialize(2048)
            val pair = generator.generateKeyPair()
            pairs[alias!!] = pair
            return pair
        }
    }
}
