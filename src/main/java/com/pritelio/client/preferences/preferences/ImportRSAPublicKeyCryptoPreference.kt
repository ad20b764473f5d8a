/*
 * Holds an RSA public key that is used only for encryption. The key comes either from a
 * certificate stored as a trusted entry under groupAlias in the key store, or from a raw public
 * key held in memory. importKey with bytes first tries the converter's certificate parse and falls
 * back to its public key. getKeyResult prefers the in-memory key and otherwise reads the
 * certificate, throwing if neither exists. generateKey does nothing, so keys arrive only by
 * import.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import com.pritelio.client.preferences.base.AbstractCryptoPreference
import com.pritelio.client.preferences.base.Importable
import com.pritelio.client.preferences.base.KeyResult
import com.pritelio.logger.Logger
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import javax.crypto.Cipher

open class ImportRSAPublicKeyCryptoPreference(
    context: Context,
    group: String,
    alias: String,
    algorithm: String = KeyProperties.KEY_ALGORITHM_RSA,
    cipherTransformation: String = "RSA/ECB/OAEPPadding",
    private val encryptionPadding: String = KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
    private val signaturePadding: String = KeyProperties.SIGNATURE_PADDING_RSA_PSS,
    val algorithmParameterSpec: AlgorithmParameterSpec? = null,
    val keyDataConverter: KeyDataConverter,
    keyStoreProvider: String = "AndroidKeyStore"
) : AbstractCryptoPreference(
    context,
    group,
    alias,
    algorithm,
    cipherTransformation,
    keyStoreProvider
), Importable {

    /**
     * Set only when imported bytes are not a certificate, cleared by a certificate import, and
     * never persisted, so it is lost with this object.
     */
    private var publicKey: PublicKey? = null

    private fun checkCertificateExists() {
        if (keyStore.getCertificate(groupAlias) == null) throw RuntimeException("missing encryption key")
    }

    override fun encrypt(value: ByteArray): ByteArray {
        // The cipher is initialised with the current key only when a parameter spec is given;
        // otherwise doFinal runs on encrypter in whatever state it already has.
        algorithmParameterSpec?.let { spec ->
            encrypter.init(Cipher.ENCRYPT_MODE, getKeyResult().key, spec)
        }
        return encrypter.doFinal(value)
    }
    fun getCertificate(): Certificate {
        checkCertificateExists()
        return keyStore.getCertificate(groupAlias)
    }

    override fun getKeyResult(): KeyResult {
        // An in-memory key takes precedence over any stored certificate.
        this.publicKey?.let {
            return KeyResult(it)
        }
        checkCertificateExists()
        return KeyResult(this.keyStore.getCertificate(groupAlias).publicKey)
    }

    fun <T : ImportRSAPublicKeyCryptoPreference> importFrom(preference: T?) {
        try {
            // A null preference, or one without a certificate, throws here; the failure is only
            // logged, and this preference keeps the key it already had.
            importKey(preference!!.getCertificate())
        } catch (throwable: Throwable) {
            Logger.w("failed to import certificate from other:$groupAlias")
        }
    }

    override fun importKey(key: ByteArray) {
        keyDataConverter.toCertificate(key)?.let {
            importKey(it)
        } ?: run {
            // If the converter also returns null here, publicKey becomes null and getKeyResult
            // falls back to the stored certificate.
            publicKey = keyDataConverter.toPublicKey(key)
        }
    }

    override fun value(): ByteArray? {
        return encryptedValue()
    }

    override suspend fun valueSync(): ByteArray? {
        return value()
    }

    override fun generateKey(keyName: String) {}

    override fun importKey(certificate: Certificate) {
        // The certificate now gives the key, so a public key imported earlier no longer applies.
        publicKey = null
        // The entry allows encryption and verification with SHA-1 or SHA-256 digests and with the
        // paddings passed to the constructor.
        val keyProtection = KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_VERIFY)
            .setDigests(KeyProperties.DIGEST_SHA1, KeyProperties.DIGEST_SHA256)
            .setEncryptionPaddings(encryptionPadding)
            .setSignaturePaddings(signaturePadding)
            .build()
        keyStore.setEntry(
            groupAlias,
            KeyStore.TrustedCertificateEntry(certificate),
            keyProtection
        )
    }
}
