/*
 * Keeps an RSA key pair imported into the keystore under groupAlias. The certificate's public key
 * encrypts values, and the private key decrypts the stored value in value(). Signing and verifying
 * go to a Signer that uses the same alias and provider. importKeyPair must run before encrypt,
 * value or getPublicKey, because generateKey creates nothing and getKeyResult throws when no
 * certificate is stored.
 */
package com.pritelio.sdk.bl.core.storage.preferences

import android.content.Context
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProtection
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.mpcwrapper.KeyPairImporter
import com.pritelio.client.mpcwrapper.toPem
import com.pritelio.client.preferences.base.AbstractCryptoPreference
import com.pritelio.client.preferences.base.KeyResult
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.core.storage.signature.SignatureResult
import com.pritelio.sdk.bl.core.storage.signature.SignedResult
import com.pritelio.sdk.bl.core.storage.signature.Signer
import com.pritelio.sdk.bl.logger.Logger
import java.security.KeyPair
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.crypto.Cipher

@Keep
class ImportAsymmetricKeyCryptoPreference(
    context: Context,
    group: String,
    alias: String,
    override val defaultValue: ByteArray = ByteArray(16),
    algorithm: String = KeyProperties.KEY_ALGORITHM_RSA,
    cipherTransformation: String = "RSA/ECB/PKCS1Padding",
    keyStoreProvider: String = "AndroidKeyStore",
) : AbstractCryptoPreference(
    context,
    group,
    alias,
    algorithm,
    cipherTransformation,
    keyStoreProvider
), KeyPairImporter, KeyedSignatureProvider {

    /**
     * Uses RSA with SHA-256, which matches the digest and PKCS1 signature padding allowed in
     * importKeyPair, and the same keystore provider the entry is written to.
     */
    @VisibleForTesting
    val signer = Signer(
        SignatureAlgorithm.RSA_SHA_256,
        keyStoreProvider
    )

    override fun encrypt(value: ByteArray): ByteArray {
        // The cipher is re-initialised on every call with the certificate's public key. With PKCS1
        // padding a 2048-bit key accepts at most 245 bytes of input, so the 16-byte default fits
        // easily.
        encrypter!!.init(Cipher.ENCRYPT_MODE, getKeyResult().key)
        return encrypter!!.doFinal(value)
    }

    /**
     * Throws instead of returning null, so encrypt and getPublicKey fail loudly when nothing was
     * imported.
     */
    override fun getKeyResult(): KeyResult {
        if (keyStore!!.getCertificate(groupAlias) == null) {
            throw RuntimeException("missing encryption key")
        }

        return KeyResult(keyStore!!.getCertificate(groupAlias).publicKey)
    }

    override fun importKeyPair(keyPair: KeyPair, certificate: X509Certificate) {
        // The digest and paddings set here limit how the keystore will later use the key. A cipher
        // or signature using any other padding or digest is rejected, so these settings must match
        // cipherTransformation and the signer.
        val parameterSpec: KeyProtection = KeyProtection.Builder(
            KeyProperties.PURPOSE_ENCRYPT or
                    KeyProperties.PURPOSE_DECRYPT or
                    KeyProperties.PURPOSE_SIGN or
                    KeyProperties.PURPOSE_VERIFY
        ).run {
            setDigests(KeyProperties.DIGEST_SHA256)
            setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
            setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            build()
        }

        // The chain holds only the given certificate, and getKeyResult later reads the public key
        // back from it.
        val keyStoreEntry = KeyStore.PrivateKeyEntry(keyPair.private, arrayOf(certificate))

        // Writing to an alias that is already in use replaces the earlier entry.
        keyStore.setEntry(
            groupAlias,
            keyStoreEntry,
            parameterSpec
        )
    }

    override fun sign(toBeSigned: ByteArray, resultListener: SignatureResult) {
        signer.sign(
            keyId = groupAlias,
            toBeSigned = toBeSigned,
            resultListener = resultListener
        )
    }

    override suspend fun sign(data: ByteArray): SignedResult {
        return signer.sign(groupAlias, data)
    }

    override fun value(): ByteArray? {
        val encryptedValue = encryptedValue() ?: kotlin.run {
            Logger.w("$groupAlias - there is no encrypted value")
            return null
        }
        // The private key is fetched without a password, because the AndroidKeyStore does not use
        // entry passwords.
        val key = keyStore!!.getKey(groupAlias, null) as PrivateKey
        decryptor!!.init(Cipher.DECRYPT_MODE, key)
        return decryptor!!.doFinal(encryptedValue)
    }

    override fun canSign(): Boolean {
        return containsKey()
    }

    override fun canVerify(): Boolean {
        return containsKey()
    }

    override fun generateKey(keyAlias: String) {
        // do nothing, we import instead of generate
    }

    /**
     * Returns the PEM form of the certificate's public key, or throws through getKeyResult if no
     * certificate is stored.
     */
    override fun getPublicKey(): String? {
        return getKeyResult().key?.encoded?.toPem()
    }

    override fun verify(data: ByteArray, signatureData: ByteArray): Boolean {
        return signer.verify(groupAlias, data, signatureData)
    }

    /**
     * Calls value() directly on the caller's coroutine without changing thread.
     */
    override suspend fun valueSync(): ByteArray? {
        return value()
    }
}
