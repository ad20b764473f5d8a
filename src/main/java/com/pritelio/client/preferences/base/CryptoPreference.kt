/*
 * Keeps a byte value encrypted with an AES/CBC key held in the Android keystore under groupAlias,
 * and stores the cipher's IV in a companion preference. encrypt lets the cipher pick an IV and
 * then saves it through updateIV. value later decrypts with that saved IV, so the IV read must
 * come from the same encrypt call that produced the stored ciphertext. remove clears the IV
 * together with the base value.
 */
package com.pritelio.client.preferences.base

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties

import com.pritelio.client.preferences.preferences.ByteArrayPreference
import com.pritelio.logger.Logger

import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.IvParameterSpec

open class CryptoPreference(
    context: Context,
    group: String,
    alias: String,
    algorithm: String = KeyProperties.KEY_ALGORITHM_AES,
    cipherTransformation: String = "$algorithm/${KeyProperties.BLOCK_MODE_CBC}/${KeyProperties.ENCRYPTION_PADDING_PKCS7}",
    keyStoreProvider: String = "AndroidKeyStore"
) : AbstractCryptoPreference(context, group, alias, algorithm, cipherTransformation, keyStoreProvider) {

    /**
     * Created on first use; until an IV is saved it starts from 16 random bytes, the AES block
     * size.
     */
    private val initialVector by lazy {
        ByteArrayPreference(context, group, "initVector-$groupAlias", ByteArray(16).withRandomBytes())
    }
    lateinit var keyGenerator: KeyGenerator

    /**
     * Any keystore failure is caught and returned as the error with a null key instead of being
     * thrown.
     */
    override fun getKeyResult(): KeyResult {
        return try {
            val key = keyStore.getKey(groupAlias, null)
            KeyResult(key, null)
        } catch (e: Exception) {
            Logger.w(e, "Could not get key")
            KeyResult(null, e)
        }
    }

    override fun encrypt(value: ByteArray): ByteArray? {
        val keyResult = getKeyResult()
        if(keyResult.key == null) return null
        // No IV is passed, so the cipher generates a fresh one, which updateIV reads and stores
        // right after doFinal.
        encrypter.init(Cipher.ENCRYPT_MODE, keyResult.key)
        val encryptedValue = encrypter.doFinal(value)
        updateIV()
        return encryptedValue
    }

    override fun value(): ByteArray? {
        val encryptedValue = encryptedValue()
        if (encryptedValue == null || encryptedValue.isEmpty()) {
            Logger.w("$groupAlias - there is no value to return")
            return null
        }
        val keyResult = getKeyResult()
        if (keyResult.key == null) {
            Logger.e("$groupAlias - key does not exist")
            return null
        }
        // Decrypting with an IV other than the one saved at encryption garbles the first CBC block
        // of the result.
        decryptor.init(Cipher.DECRYPT_MODE, keyResult.key, iv)
        return decryptor.doFinal(encryptedValue)
    }

    override suspend fun valueSync(): ByteArray? {
        return value()
    }

    override fun remove() {
        super.remove()
        initialVector.remove()
    }

    /**
     * The key is limited to encrypt and decrypt with CBC and PKCS7 padding, matching the default
     * transformation.
     */
    protected fun createKey(keyName: String) {
        keyGenerator = KeyGenerator.getInstance(algorithm, keyStoreProvider)
        val builder = KeyGenParameterSpec.Builder(keyName,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)

        val keyGenParams = builder.build()

        keyGenerator.init(keyGenParams)
        keyGenerator.generateKey()
    }

    override fun generateKey(keyName: String) {
        createKey(keyName)
    }

    fun updateIV() {
        if (encrypter.iv != null) {
            var ivToWrite = encrypter.iv

            // Longer IVs are cut to their first 16 bytes; shorter ones are stored as they are.
            if (ivToWrite.size > 16) {
                Logger.w("tried to store incorrect length iv:" +  ivToWrite.size)
                ivToWrite = ivToWrite.copyOfRange(0,16)
            }

            Logger.i("$groupAlias - updatedIv Length: " + ivToWrite.size)

            initialVector.set(ivToWrite)
        }
    }

    val iv : IvParameterSpec get() {
        val localIv = initialVector.value()
        Logger.i("$groupAlias - getIv Length: " + localIv.size)
        return IvParameterSpec(localIv)
    }
}
