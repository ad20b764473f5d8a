/*
 * Verifier whose keystore aliases carry the "playerCertificate" prefix and whose key data is
 * converted with FullKeyDataConverter. clearCache passes that same prefix to clearCertificates.
 */
package com.pritelio.sdk.bl.core.storage.preferences

import android.content.Context
import com.pritelio.sdk.bl.core.base.FullKeyDataConverter
import com.pritelio.sdk.bl.logger.Logger

class PlayerCertificateVerifier(
    context: Context,
    group: String,
    alias: String
) : SignatureVerifier(
    context = context,
    group = group,
    alias = alias,
    prefix = "playerCertificate",
    keyDataConverter = FullKeyDataConverter()
) {

    companion object {
        /**
         * The provider must be the one the certificates were stored in, or nothing is cleared.
         */
        fun clearCache(keyStoreProvider: String) {
            Logger.i("clearing cache for playerCertificate")
            clearCertificates("playerCertificate", keyStoreProvider)
        }
    }
}
