/*
 * Keeps a byte-array preference encrypted: the ciphertext is stored as hex text under alias in the
 * group's shared preferences, and the key sits in the platform key store under groupAlias. The
 * constructor loads the key store, creates the key if autoGenerateKey is set, then builds both
 * ciphers. Subclasses supply key generation, encryption and key lookup. Reads and reset regenerate
 * a missing key, and remove deletes both the text and the key entry.
 */
package com.pritelio.client.preferences.base

import android.content.Context
import android.security.keystore.KeyInfo
import com.pritelio.logger.Logger
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyFactory
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.NoSuchProviderException
import java.security.PrivateKey
import java.security.cert.CertificateException
import java.security.spec.InvalidKeySpecException
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.SecretKeyFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

abstract class AbstractCryptoPreference(
    context: Context,
    private val group: String,
    val alias: String,
    val algorithm: String = "AES",
    cipherTransformation: String = "${algorithm}/CBC/PKCS7Padding",
    val keyStoreProvider: String = "AndroidKeyStore"
) : AbstractSharedPreference<ByteArray>(context, group) {

    override val key: String
        get() = alias

    /**
     * Key store entry name: with group "user" and alias "pin" it is "user-pin", while the shared
     * preferences entry is just "pin".
     */
    open val groupAlias: String = "${group}-${alias}"

    open val autoGenerateKey: Boolean = true

    lateinit var keyStore: KeyStore
    lateinit var encrypter: Cipher
    lateinit var decryptor: Cipher

    /**
     * Any Exception is logged and swallowed, so construction still completes; a field not reached
     * before the failure stays uninitialized and throws on first access.
     */
    init {
        try {
            keyStore = KeyStore.getInstance(keyStoreProvider)
            keyStore.load(null)
            if (autoGenerateKey) initKeyIfNeeded()

            // Separate Cipher objects let encryption and decryption be initialised independently,
            // since each Cipher holds its own mode and state.
            encrypter = Cipher.getInstance(cipherTransformation)
            decryptor = Cipher.getInstance(cipherTransformation)
        } catch (e: KeyStoreException) {
            Logger.w(e, " Could not create crypto preference:KeyStoreException")
        } catch (e: CertificateException) {
            Logger.w(e, " Could not create crypto preference:CertificateException")
        } catch (e: NoSuchAlgorithmException) {
            Logger.w(e, " Could not create crypto preference:NoSuchAlgorithmException")
        } catch (e: Exception) {
            Logger.w(e, " Could not create crypto preference:Exception")
        }
    }

    // A stored value that is not valid hex is read as ISO-8859-1 bytes and saved back as hex.
    open fun encryptedValue() : ByteArray? {
        val string = sharedPreferences.getString(key, "")
        // Any exception from fromHexString marks the stored text as not hex and selects the
        // fallback branch.
        val decoded = runCatching { string?.fromHexString() }
        if (decoded.isFailure) {
            return string?.toByteArray(Charsets.ISO_8859_1).also { bytes ->
                if (bytes != null) {
                    sharedPreferences.edit().putString(key, bytes.toHexString()).apply()
                }
            }
        } else {
            return decoded.getOrNull()
        }
    }

    fun initKeyIfNeeded() {
        // Blocks the caller, including the constructor, until the alias check and any key
        // generation finish on the IO dispatcher.
        runBlocking {
            withContext(Dispatchers.IO) {
                if (!keyStore.containsAlias(groupAlias)) {
                    generateKey(groupAlias)
                    Logger.i("$groupAlias - generated key: ${keyStore.containsAlias(groupAlias)}")
                }
            }
        }
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun isKeyInSecureHardware(key: Key?) : Boolean {
        if (key == null) return false

        // A missing KeyInfo counts as not in secure hardware; the authentication flag is only
        // logged.
        val keyInfo = getKeyInfo(key)
        val secure = keyInfo?.isInsideSecureHardware ?: false
        val authrequired = keyInfo?.isUserAuthenticationRequirementEnforcedBySecureHardware
        Logger.i("secure:$secure authrequired:$authrequired")
        return secure
    }

    @Throws(NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun getKeyInfo(key: Key): KeyInfo? {
        var keyInfo: KeyInfo? = null
        if (key is SecretKey) {
            val factory =
                SecretKeyFactory.getInstance(key.algorithm, keyStoreProvider)
            try {
                keyInfo = factory.getKeySpec(key, KeyInfo::class.java) as KeyInfo
            } catch (e: InvalidKeySpecException) {
                Logger.e("Not an $keyStoreProvider keystore key")
            }
        } else if (key is PrivateKey) {
            val factory =
                KeyFactory.getInstance(key.algorithm, keyStoreProvider)
            try {
                keyInfo = factory.getKeySpec(key, KeyInfo::class.java)
            } catch (e: InvalidKeySpecException) {
                Logger.e("Not an $keyStoreProvider keystore key")
            }
        }
        return keyInfo
    }

    @Throws(InvalidAlgorithmParameterException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    abstract fun generateKey(keyAlias: String)

    abstract fun encrypt(value: ByteArray): ByteArray?

    @Throws(KeyStoreException::class)
    abstract fun getKeyResult(): KeyResult

    /**
     * If encrypt returns null, putString receives null, which removes the entry.
     */
    override fun set(value: ByteArray) {
        sharedPreferences.edit().putString(key, encrypt(value)?.toHexString()).apply()
    }

    override fun remove() {
        super.remove()
        // Any exception from deleting the key entry is ignored, so remove does not throw at this
        // step.
        runCatching { keyStore.deleteEntry(groupAlias) }
    }

    override fun reset() {
        // defaultValue is an empty array, so super.reset stores it encrypted with the current key
        // before that key entry is deleted and a new one generated.
        super.reset()
        keyStore.deleteEntry(groupAlias)
        if (!keyStore.containsAlias(groupAlias)) {
            generateKey(groupAlias)
        }
    }

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, NoSuchProviderException::class)
    fun isTEEEnabled(): Boolean {
        val key = getKeyResult().key
        return isKeyInSecureHardware(key)
    }

    /**
     * True only when both the key store entry and the stored text exist.
     */
    override fun containsKey(): Boolean = hasKey() && hasValue()

    fun hasKey(): Boolean = keyStore.containsAlias(groupAlias)

    fun hasValue(): Boolean = sharedPreferences.contains(key)

    override fun valueOrNull(): ByteArray? {
        // Ensures a key exists before the inherited read runs.
        if (!keyStore.containsAlias(groupAlias)) {
            generateKey(groupAlias)
        }
        return super.valueOrNull()
    }

    /**
     * Never null, so reset stores an encrypted empty array rather than removing the entry.
     */
    override val defaultValue: ByteArray = ByteArray(0)
}
