/*
 * Contract for values stored encrypted under a password and a key name, with plain and suspending
 * variants of read and write; reads come wrapped in PasswordPreferenceResult.
 */
package com.pritelio.client.preferences.base

interface PasswordPreference<T> {

    fun value(keyName: String, password: CharArray): PasswordPreferenceResult<T>
    suspend fun valueSync(keyName: String, password: CharArray): PasswordPreferenceResult<T>
    fun encryptedValue(keyName: String): ByteArray?
    fun setEncryptedValue(value: T, keyName: String, salt: ByteArray, iv: ByteArray)
    /**
     * Unless a salt is given, each call draws a fresh 8-byte random salt.
     */
    fun set(
        value: T,
        keyName: String,
        password: CharArray,
        salt: ByteArray = ByteArray(8).withRandomBytes(),
        iv: ByteArray? = null
    )

    suspend fun setSync(
        value: T,
        keyName: String,
        password: CharArray,
        salt: ByteArray = ByteArray(8).withRandomBytes(),
        iv: ByteArray? = null
    ): PasswordPreferenceResult<Boolean>

    fun containsKey(keyName: String): Boolean

    fun remove(keyName: String)
}
