/*
 * Keeps a byte value encrypted under a password, splitting its storage into three preferences per
 * keyId: the ciphertext (part2), a PBKDF2 salt and an AES IV. Writes store any given salt and IV
 * first, then getCipher derives the key and encrypts, and the ciphertext goes to part2. Reads
 * rebuild the same key from the stored salt and IV and decrypt part2. Subclasses can change the
 * cipher mode, padding or part2 store through the open methods.
 */
package com.pritelio.client.preferences.base.password

import android.content.Context
import android.security.keystore.KeyProperties

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.PasswordPreference
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.withRandomBytes
import com.pritelio.client.preferences.base.fingerprint.FingerPrintException
import com.pritelio.client.preferences.preferences.ByteArrayPreference
import com.pritelio.logger.Logger

import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

open class PasswordCryptoPreference(
    private val context: Context,
    private val group: String,
    val key: String,
    val onWrongPassword: () -> Unit
) : PasswordPreference<ByteArray> {

    /**
     * Suffix that ties salt and IV names to this group and key, so instances with a different key
     * keep separate salts and IVs.
     */
    private val groupKey = "$group-$key"

    private fun runCipher(cipher: Cipher, input: ByteArray) = cipher.doFinal(input)

    /**
     * With these defaults the transformation is AES/CBC/PKCS7Padding, so a 20-byte value encrypts
     * to 32 bytes, the next multiple of the 16-byte block.
     */
    open fun getBlockMode() = KeyProperties.BLOCK_MODE_CBC

    open fun getEncryptionPadding() = KeyProperties.ENCRYPTION_PADDING_PKCS7

    // Derives an AES key from the password with PBKDF2 and the stored salt; on encryption the IV is persisted.
    open fun getCipher(keyId: String, password: CharArray, opMode: Int): Cipher {
        // PBKDF2 with HMAC-SHA1 from the Bouncy Castle provider; 10000 iterations and 256 bits
        // give a 32-byte AES key, and the same password and salt always yield the same key.
        val keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1", "BC")
        // A salt is stored before derivation when none is present, so a later decryption reads
        // back the exact salt used here.
        if (getSalt(keyId).valueOrNull() == null) {
            getSalt(keyId).set(ByteArray(8).withRandomBytes())
        }
        val pbeSpec = PBEKeySpec(password, getSalt(keyId).value(), 10000, 256)
        val key = SecretKeySpec(keyFactory.generateSecret(pbeSpec).encoded, "AES")

        val cipher =
            Cipher.getInstance("AES/${getBlockMode()}/${getEncryptionPadding()}")
        when (opMode) {
            Cipher.ENCRYPT_MODE -> {
                // The stored IV is used, then cipher.iv is written back so the IV on disk matches
                // the one this encryption used.
                cipher.init(opMode, key, IvParameterSpec(getInitialVector(keyId).value()))
                getInitialVector(keyId).set(cipher.iv)
            }
            // Decryption must see the salt and IV saved at encryption time; an opMode other than
            // these two returns an uninitialised cipher.
            Cipher.DECRYPT_MODE -> {
                cipher.init(opMode, key, IvParameterSpec(getInitialVector(keyId).value()))
            }
        }
        return cipher
    }


    open fun getPart2(keyId: String): Preference<ByteArray> {
        // Unlike the salt and IV names, the ciphertext name holds only keyId, not groupKey.
        return ByteArrayPreference(context, group, "part2-$keyId")
    }

    fun getSalt(keyId: String): ByteArrayPreference {
        return ByteArrayPreference(context, group, "salt-$keyId-$groupKey", ByteArray(8).withRandomBytes())
    }

    fun getInitialVector(keyId: String): ByteArrayPreference {
        // 16 bytes, one AES block, the IV length CBC needs.
        return ByteArrayPreference(
            context,
            group,
            "initVector-part1-$keyId-$groupKey",
            ByteArray(16).withRandomBytes()
        )
    }

    /**
     * Drops all three pieces; a leftover salt would be reused by a later set, since set writes the
     * caller's salt only when none is stored.
     */
    override fun remove(keyId: String) {
        getPart2(keyId).remove()
        getSalt(keyId).remove()
        getInitialVector(keyId).remove()
    }

    override suspend fun setSync(
        value: ByteArray,
        keyId: String,
        password: CharArray,
        salt: ByteArray,
        initialVector: ByteArray?
    ): PasswordPreferenceResult<Boolean> {
        if (keyId.isEmpty()) {
            Logger.i("Missing keyId")
            return PasswordPreferenceResult(result = false, error = PasswordError.MissingKeyId)
        }

        // An existing salt wins over the caller's salt, which is used only for a keyId with no
        // salt yet.
        if (getSalt(keyId).valueOrNull() == null) {
            getSalt(keyId).set(salt)
        }

        // Null keeps the stored IV.
        if (initialVector != null) {
            getInitialVector(keyId).set(initialVector)
        }

        val cipher = getCipher(keyId, password, Cipher.ENCRYPT_MODE)
        val encrypted = runCipher(cipher, value)

        val result = getPart2(keyId).setSync(encrypted)

        // A PasswordPreferenceResult from the part2 store passes through as is; any other result
        // is wrapped.
        return if (result is PasswordPreferenceResult<*>) result as PasswordPreferenceResult<Boolean> else PasswordPreferenceResult(
            result
        )
    }

    override suspend fun valueSync(keyId: String, password: CharArray): PasswordPreferenceResult<ByteArray> {
        if (keyId.isEmpty()) {
            Logger.w("KeyId is empty")
            return PasswordPreferenceResult(result = null, error = PasswordError.MissingKeyId)
        }
        try {
            // Any exception from building the cipher or decrypting, such as a padding failure from
            // a wrong password, lands in the catch below.
            val cipher = getCipher(keyId, password, Cipher.DECRYPT_MODE)
            val part2 = getPart2(keyId).valueSync()
            // Unlike value, an empty ciphertext also counts as missing here.
            if (part2 == null || part2.isEmpty()) {
                return PasswordPreferenceResult(result = null, error = PasswordError.CantRetrievePasswordEncryptedPart)
            }

            val decryptedValue = this.runCipher(cipher, part2)
            return PasswordPreferenceResult(decryptedValue)
        } catch (e: Exception) {
            // A cancelled fingerprint prompt becomes UserCancelled without calling
            // onWrongPassword; every other exception is reported as a wrong password.
            if (e is FingerPrintException && e.cancelled) {
                return PasswordPreferenceResult(result = null, error = PasswordError.UserCancelled)
            }
            Logger.w(e, "Tried to extract value with incorrect password")
            onWrongPassword()
            return PasswordPreferenceResult(result = null, error = PasswordError.WrongPassword)
        }
    }

    override fun value(keyId: String, password: CharArray): PasswordPreferenceResult<ByteArray> {
        if (keyId.isEmpty()) {
            Logger.w("KeyId is empty")
            return PasswordPreferenceResult(result = null, error = PasswordError.MissingKeyId)
        }
        try {
            val cipher = getCipher(keyId, password, Cipher.DECRYPT_MODE)
            // Only null counts as missing here; an empty array goes on to the cipher.
            val part2 = getPart2(keyId).valueOrNull()

            if (part2 == null) {
                return PasswordPreferenceResult(result = null, error = PasswordError.CantRetrievePasswordEncryptedPart)
            }
            val decryptedValue = this.runCipher(cipher, part2)
            return PasswordPreferenceResult(decryptedValue)
        } catch (e: Exception) {
            if (e is FingerPrintException && e.cancelled) {
                return PasswordPreferenceResult(result = null, error = PasswordError.UserCancelled)
            }
            Logger.w(e, "Tried to extract value with incorrect password")
            onWrongPassword()
            return PasswordPreferenceResult(result = null, error = PasswordError.WrongPassword)
        }
    }

    override fun set(
        value: ByteArray,
        keyId: String,
        password: CharArray,
        salt: ByteArray,
        initialVector: ByteArray?
    ) {
        // Same salt and IV rules as setSync, without its empty keyId check or a result.
        if (getSalt(keyId).valueOrNull() == null) {
            getSalt(keyId).set(salt)
        }

        if (initialVector != null) {
            getInitialVector(keyId).set(initialVector)
        }

        val cipher = getCipher(keyId, password, Cipher.ENCRYPT_MODE)
        val encrypted = runCipher(cipher, value)
        getPart2(keyId).set(encrypted)
    }

    /**
     * Stores ready-made ciphertext with its salt and IV as given, overwriting any stored salt, so
     * no password is needed.
     */
    override fun setEncryptedValue(value: ByteArray, keyId: String, salt: ByteArray, iv: ByteArray) {
        getSalt(keyId).set(salt)
        getInitialVector(keyId).set(iv)
        getPart2(keyId).set(value)
    }

    /**
     * Copies another instance's ciphertext, salt and IV for keyId; salt and IV must travel with it
     * because their names contain groupKey, which can differ between instances. A source without
     * ciphertext only logs.
     */
    fun setEncryptedValue(keyId: String, pref: PasswordCryptoPreference) {
        pref.encryptedValue(keyId)?.let { encryptedValue ->
            setEncryptedValue(encryptedValue, keyId, pref.getSalt(keyId).value(), pref.getInitialVector(keyId).value())
        } ?: Logger.w("unable to copy value")
    }

    override fun containsKey(keyId: String): Boolean {
        // True whenever ciphertext exists, whatever state the salt and IV are in.
        return getPart2(keyId).containsKey()
    }

    override fun encryptedValue(keyId: String): ByteArray? {
        // Raw ciphertext, not decrypted.
        return getPart2(keyId).valueOrNull()
    }
}
