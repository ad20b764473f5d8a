package com.pritelio.client.preferences.preferences

import android.content.Context
import android.security.keystore.KeyProperties
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference

/**
 * Memory password protected crypto preference.
 * This has the concept same as 'PasswordCryptoPreference' class except that 'part2' resides totally on memory.
 */
open class MemoryPasswordCryptoPreference(
    context: Context, private val group: String, alias: String,
    private val blockMode: String = KeyProperties.BLOCK_MODE_CBC,
    private val padding: String = KeyProperties.ENCRYPTION_PADDING_PKCS7
) : PasswordCryptoPreference(context, group, alias, {}) {

    override fun getBlockMode() = blockMode

    override fun getEncryptionPadding() = padding

    // Each call builds a new MemoryPreference from keyId and group, with an empty array as its
    // default, instead of a stored part2.
    override fun getPart2(keyId: String): Preference<ByteArray> {
        return MemoryPreference(keyId, group, ByteArray(0))
    }
}
