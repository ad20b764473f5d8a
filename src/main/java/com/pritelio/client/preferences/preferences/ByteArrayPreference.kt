/*
 * Stores a byte array in shared preferences as hex text. value decodes that text, and if decoding
 * throws it reads the stored text as ISO-8859-1 bytes instead. It rewrites those bytes as hex only
 * when their length matches defaultValue.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.AbstractSharedPreference
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.client.preferences.base.toHexString

class ByteArrayPreference(
    context: Context, group: String,
    override val key: String, override val defaultValue: ByteArray = ByteArray(16)
) : AbstractSharedPreference<ByteArray>(context, group) {

    override fun set(value: ByteArray) {
        sharedPreferences.edit().putString(key, value.toHexString()).apply()
    }

    override fun value(): ByteArray {
        val string = sharedPreferences.getString(key, null)
        try {
            // A missing key leaves string null, so the !! throws, control reaches the fallback,
            // and defaultValue is returned.
            return string!!.fromHexString()
        } catch (throwable: Throwable) {
            // Values that are not hex are taken as raw ISO-8859-1 bytes and stored again as hex
            var bytes: ByteArray? = null
            if (string != null) {
                bytes = string.toByteArray(Charsets.ISO_8859_1)
                // With the default 16-byte array, a 16-character non-hex string is rewritten as
                // hex, while a 10-character one comes back as 10 bytes and stays unchanged in
                // storage.
                if (bytes.size == defaultValue.size) {
                    set(bytes)
                }
            }
            return bytes ?: defaultValue
        }
    }

    override suspend fun valueSync(): ByteArray {
        return value()
    }
}
