/*
 * Stores a value of any type T in a password-encrypted preference by turning it into UTF-8 text
 * with the given serializer and passing the bytes to a PasswordCryptoPreference that the factory
 * supplies on first use. Writes serialize first and then delegate. Reads fetch the bytes, decode
 * them and deserialize them, and fall back to defaultValue with an error when no bytes come back
 * or the text can't be parsed. Key checks, raw encrypted bytes and removal go straight to the
 * underlying preference.
 */
package com.pritelio.client.preferences.base.json

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreference
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.logger.Logger
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class SerializablePasswordCryptoPreference<T>(
    context: Context,
    group: String,
    private val serializer: PreferenceSerializer<T>,
    private val prefFactory: PreferenceFactory,
    val key: String,
    val defaultValue: T
) : PasswordPreference<T> {

    /**
     * The underlying preference is built on first access rather than in the constructor, so the
     * factory runs only once a method touches storage.
     */
    private val cryptoPreferenceLazy = lazy {
        prefFactory.getPreference(context, group, key)
    }

    private val cryptoPreference: PasswordCryptoPreference by cryptoPreferenceLazy

    override fun set(
        value: T,
        keyId: String,
        password: CharArray,
        salt: ByteArray,
        iv: ByteArray?
    ) {
        // Serialization runs on the caller's thread before delegation, so an exception thrown by
        // the serializer reaches the caller and nothing is written.
        cryptoPreference.set(
            serializer.serialize(value).toByteArray(Charsets.UTF_8),
            keyId,
            password,
            salt,
            iv
        )
    }

    override fun setEncryptedValue(
        value: T,
        keyId: String,
        salt: ByteArray,
        iv: ByteArray
    ) {
        cryptoPreference.setEncryptedValue(
            serializer.serialize(value).toByteArray(Charsets.UTF_8),
            keyId,
            salt,
            iv
        )
    }

    override fun value(keyId: String, password: CharArray): PasswordPreferenceResult<T> {
        val internalResult =
            cryptoPreference.value(keyId, password)
        val bytes = internalResult.result
        // A null result means the underlying read produced no bytes, and its error is passed
        // through unchanged alongside defaultValue.
        return if (bytes == null) {
            PasswordPreferenceResult(defaultValue, internalResult.error)
        } else {
            val serialized = bytes.toString(Charsets.UTF_8)
            val deserialized =
                runCatching { PasswordPreferenceResult(serializer.deserialize(serialized)) }
            if (deserialized.isFailure) {
                Logger.i("Unable to deserialize value, key: $key")
            }
            // The fallback result is built even on success but is returned only when
            // deserialization failed.
            deserialized.getOrDefault(
                PasswordPreferenceResult(
                    defaultValue,
                    PasswordError.CantDeserializeContent
                )
            )
        }
    }

    override suspend fun setSync(
        value: T,
        keyId: String,
        password: CharArray,
        salt: ByteArray,
        iv: ByteArray?
    ): PasswordPreferenceResult<Boolean> {
        return cryptoPreference.setSync(
            serializer.serialize(value).toByteArray(Charsets.UTF_8),
            keyId,
            password,
            salt,
            iv
        )
    }

    override suspend fun valueSync(
        keyId: String,
        password: CharArray
    ): PasswordPreferenceResult<T> =
        suspendCancellableCoroutine { cont ->
            // Blocks the calling thread until the value has been read on the IO dispatcher
            runBlocking {
                withContext(Dispatchers.IO) {
                    // If the caller was cancelled before the IO block starts, nothing is read and
                    // the continuation is not resumed.
                    if (!cont.isActive) return@withContext
                    val internalResult = cryptoPreference.valueSync(keyId, password)
                    val bytes = internalResult.result
                    // As in value(), missing bytes give defaultValue together with the underlying
                    // error.
                    if (bytes == null) {
                        cont.resume(PasswordPreferenceResult(defaultValue, internalResult.error))
                        return@withContext
                    }
                    val serialized = bytes.toString(Charsets.UTF_8)
                    // On a parse failure the exception is logged at warn level, and the caller
                    // receives the same default-plus-CantDeserializeContent result as value()
                    // gives.
                    runCatching {
                        cont.resume(PasswordPreferenceResult(serializer.deserialize(serialized)))
                    }.onFailure { error ->
                        Logger.w(error, "Unable to deserialize value, key: $key")
                        cont.resume(
                            PasswordPreferenceResult(
                                defaultValue,
                                PasswordError.CantDeserializeContent
                            )
                        )
                    }
                }
            }
        }

    override fun containsKey(keyId: String): Boolean {
        return cryptoPreference.containsKey(keyId)
    }

    /**
     * Returns the stored ciphertext as the underlying preference holds it, without decrypting or
     * deserializing.
     */
    override fun encryptedValue(keyId: String): ByteArray? {
        return cryptoPreference.encryptedValue(keyId)
    }

    override fun remove(keyId: String) {
        cryptoPreference.remove(keyId)
    }
}
