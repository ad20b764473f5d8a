// Stand-in for a device's AndroidKeyStore JCA provider: keys and certificates held in memory.
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * KeyStore "AndroidKeyStore" (imported key pairs with their chains, trusted certificates, secret
 * keys) and KeyGenerator "AES" initialised with a KeyGenParameterSpec. The keys are ordinary JCA
 * keys, so the host's providers run Cipher and Signature on them.
 */
class AndroidKeyStoreProvider : Provider(NAME, "1.0", "in-memory key store") {
    companion object {
        const val NAME = "AndroidKeyStore"
    }

    private class Entry(val key: Key?, val chain: Array<Certificate>?, val date: Date = Date())

    private val store = ConcurrentHashMap<String, Entry>()

    init {
        putService(object : Service(this, "KeyStore", NAME, Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = Store()
        })
        putService(object : Service(this, "KeyGenerator", "AES", AesGenerator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?): Any = AesGenerator()
        })
    }

    private inner class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = require(stream == null) { "InputStream not supported" }
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("cannot store")
        override fun engineGetKey(alias: String, password: CharArray?): Key? = store[alias]?.key
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = store[alias]?.chain
        override fun engineGetCertificate(alias: String): Certificate? = store[alias]?.chain?.firstOrNull()
        override fun engineGetCreationDate(alias: String): Date? = store[alias]?.date
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { store[alias] = Entry(key, chain) }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw KeyStoreException("encoded keys are not supported")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) { store[alias] = Entry(null, arrayOf(cert)) }
        override fun engineDeleteEntry(alias: String) { store.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(store.keys.toList())
        override fun engineContainsAlias(alias: String) = store.containsKey(alias)
        override fun engineSize() = store.size
        override fun engineIsKeyEntry(alias: String) = store[alias]?.key != null
        override fun engineIsCertificateEntry(alias: String) = store[alias]?.let { it.key == null } ?: false
        override fun engineGetCertificateAlias(cert: Certificate): String? = store.entries.firstOrNull { it.value.chain?.firstOrNull() == cert }?.key

        /** Takes the device's protection parameters (KeyProtection) as given. */
        override fun engineSetEntry(alias: String, entry: KeyStore.Entry, protParam: KeyStore.ProtectionParameter?) {
            store[alias] = when (entry) {
                is KeyStore.PrivateKeyEntry -> Entry(entry.privateKey, entry.certificateChain)
                is KeyStore.SecretKeyEntry -> Entry(entry.secretKey, null)
                is KeyStore.TrustedCertificateEntry -> Entry(null, arrayOf(entry.trustedCertificate))
                else -> throw KeyStoreException("unsupported entry ${entry.javaClass.name}")
            }
        }
    }

    private inner class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(random: SecureRandom?) = throw IllegalStateException("needs a KeyGenParameterSpec")
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("needs a KeyGenParameterSpec")
        }

        override fun engineGenerateKey(): SecretKey {
            val spec = spec ?: throw IllegalStateException("not initialised")
            val key = KeyGenerator.getInstance("AES").apply { init(if (spec.keySize > 0) spec.keySize else 128) }.generateKey()
            store[spec.keystoreAlias] = Entry(key, null)
            return key
        }
    }
}
