/*
 * Deletes every KeyStore entry whose alias contains the given substring, then logs how many were
 * removed.
 */
package com.pritelio.sdk.bl.core.extensions

import com.pritelio.sdk.bl.logger.Logger
import java.security.KeyStore

fun KeyStore.removeAllKeysThatContain(partialAlias: String) {
    // The KeyStore must be loaded before aliases() or deleteEntry can be called.
    load(null)
    with(aliases().iterator()) {
        var deleted = 0
        forEach { alias ->
            if (alias.contains(partialAlias)) {
                Logger.d({ "deleting from keystore:$alias" })
                deleteEntry(alias)
                deleted++
            }
        }
        Logger.i("deleted $deleted keys")
    }
}
