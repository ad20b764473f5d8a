/*
 * Stores the encrypted part2 bytes through CryptoPreference instead of ByteArrayPreference, under
 * the same part2-keyId name; salt, IV and cipher handling stay those of PasswordCryptoPreference.
 */
package com.pritelio.client.preferences.base.password

import android.content.Context

import com.pritelio.client.preferences.base.CryptoPreference
import com.pritelio.client.preferences.base.Preference

class DualEncryptionPasswordCryptoPreference(
    private val context: Context,
    private val group: String,
    key: String,
    onWrongPassword: () -> Unit
) : PasswordCryptoPreference(context, group, key, onWrongPassword) {

    override fun getPart2(keyId: String): Preference<ByteArray> {
        return CryptoPreference(context, group, "part2-$keyId")
    }
}
