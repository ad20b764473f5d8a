/*
 * Keeps one passphrase resolver per device id in a process-wide map. resolve forwards a passphrase
 * id to that device's resolver, or calls back immediately with an empty string when none is
 * registered.
 */
package com.pritelio.sdk.recover

internal object PassphraseManager {
    private val resolvers = HashMap<String, PritelioPassphraseResolver>()

    fun setPassphraseResolver(deviceId: String, passphraseResolver: PritelioPassphraseResolver) {
        resolvers[deviceId] = passphraseResolver
    }

    fun clear() {
        resolvers.clear()
    }

    fun resolve(deviceId: String, passphraseId: String, callback: (String) -> Unit) {
        val resolver = resolvers[deviceId]
        if (resolver == null)
            callback("")
        else
            resolver.resolve(passphraseId, callback)
    }
}
