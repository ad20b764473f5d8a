/*
 * Stores a string as UTF-8 bytes in a wrapped CryptoPreference and decodes it back on read. Every
 * other operation, including key, containsKey, remove and reset, forwards to that wrapper.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import com.pritelio.client.preferences.base.CryptoPreference
import com.pritelio.client.preferences.base.Preference
import com.pritelio.client.preferences.base.PreferenceResult

class StringCryptoPreference(
    context: Context, group: String, alias: String,
    override val defaultValue: String = "",
    keyStoreProvider: String = "AndroidKeyStore"
) : Preference<String> {

    /**
     * UTF-8, so every character round-trips.
     */
    private val charset = Charsets.UTF_8

    private val cryptoPreference = CryptoPreference(
        context, group, alias, 
        keyStoreProvider = keyStoreProvider,
    )

    override var onUpdated: () -> Boolean = { false }

    init {
        // The lambda reads this.onUpdated each time it runs, so a handler assigned after
        // construction still receives the wrapper's update calls.
        cryptoPreference.onUpdated = { onUpdated() }
    }

    override val key: String
        get() = cryptoPreference.key

    /**
     * Write the string.
     */
    override fun set(value: String) {
        val data = value.toByteArray(charset)
        cryptoPreference.set(data)
    }

    override suspend fun setSync(value: String): PreferenceResult<Boolean> {
        val data = value.toByteArray(charset)
        return cryptoPreference.setSync(data)
    }

    /**
     * Read the string.
     */
    override fun value(): String? {
        val data = cryptoPreference.value()
        return if (data != null) {
            // Decodes with the same charset used in set, so "é", stored as two bytes, reads back
            // as one character.
            String(data, charset)
        } else null
    }

    override suspend fun valueSync(): String? {
        // Locks on this instance only around the read; writes take no lock.
        synchronized(this) {
            return value()
        }
    }

    override fun containsKey(): Boolean {
        return cryptoPreference.containsKey()
    }
    
    override fun remove() {
        cryptoPreference.remove()
    }

    override fun reset() {
        // The wrapper is not given this class's defaultValue, so reset follows the wrapper's own
        // behaviour.
        cryptoPreference.reset()
    }

    override fun valueOrNull(): String? {
        // A null from the wrapper stays null rather than becoming an empty string.
        val data = cryptoPreference.valueOrNull()
        return if (data != null) {
            String(data, charset)
        } else null
    }

}
