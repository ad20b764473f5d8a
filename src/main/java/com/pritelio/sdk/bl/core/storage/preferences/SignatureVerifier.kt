/*
 * Checks RSA SHA-256 signatures against an imported RSA public key stored under a prefixed alias,
 * building on ImportRSAPublicKeyCryptoPreference with OAEP encryption and PKCS1 signature padding.
 * The overridden groupAlias makes every lookup by this class and its signer use the prefixed name.
 * getPublicKey and verify rely on the entry imported by the parent. The companion deletes entries
 * by prefix without needing an instance.
 */
package com.pritelio.sdk.bl.core.storage.preferences

import android.content.Context
import android.security.keystore.KeyProperties
import com.pritelio.client.mpcwrapper.toCertificate
import com.pritelio.client.preferences.preferences.ImportRSAPublicKeyCryptoPreference
import com.pritelio.client.preferences.preferences.KeyDataConverter
import com.pritelio.sdk.bl.core.extensions.removeAllKeysThatContain
import com.pritelio.sdk.bl.core.storage.signature.KeyedVerificationProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.core.storage.signature.Signer
import com.pritelio.sdk.bl.logger.Logger
import java.security.KeyStore
import kotlin.jvm.JvmStatic

open class SignatureVerifier(
    context: Context,
    group: String,
    alias: String,
    private val prefix: String,
    keyDataConverter: KeyDataConverter
) : ImportRSAPublicKeyCryptoPreference(
    context = context,
    group = group,
    alias = alias,
    encryptionPadding = KeyProperties.ENCRYPTION_PADDING_RSA_OAEP,
    signaturePadding = KeyProperties.SIGNATURE_PADDING_RSA_PKCS1,
    keyDataConverter = keyDataConverter
), KeyedVerificationProvider {

    private val signer = Signer(
        signatureAlgorithm = SignatureAlgorithm.RSA_SHA_256
    )

    /**
     * Computed on every access. For example, prefix "playerCertificate" with a parent alias "X"
     * gives "playerCertificate-X", which keeps different verifiers' entries apart and lets
     * clearCertificates find them by prefix.
     */
    override val groupAlias: String
        get() = "$prefix-${super.groupAlias}"

    override fun canVerify(): Boolean {
        if (hasKey()) {
            Logger.i("$alias can verify")
            return true
        } else {
            return false
        }
    }

    /**
     * Returns the certificate's encoded bytes converted to a string only when hasKey() is true,
     * otherwise null. The logged length is the length of that string.
     */
    override fun getPublicKey(): String? {
        return if (canVerify()) {
            val certificateData = signer.getCertificate(groupAlias).encoded.toCertificate()
            Logger.i("loaded certificate data ${certificateData.length}")
            return certificateData
        } else {
            Logger.w("Count not load certificate data")
            return null
        }
    }

    override fun verify(data: ByteArray, signatureData: ByteArray): Boolean {
        return signer.verify(groupAlias, data, signatureData)
    }

    companion object {
        @JvmStatic
        fun clearCertificates(prefix: String, keyStoreProvider: String = "AndroidKeyStore") {
            // load(null) must be called before the keystore can be read or changed. Here it
            // initialises the provider's store without a stream or password.
            val defaultKeyStore = KeyStore.getInstance(keyStoreProvider)
            defaultKeyStore.load(null)
            defaultKeyStore.removeAllKeysThatContain(prefix)
        }
    }
}
