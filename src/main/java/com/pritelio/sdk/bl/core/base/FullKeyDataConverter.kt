/*
 * Supplies a certificate key converter that turns raw key bytes into a PublicKey through the
 * toPublicKey extension from mpcwrapper.
 */
package com.pritelio.sdk.bl.core.base

import com.pritelio.client.mpcwrapper.toPublicKey
import com.pritelio.client.preferences.preferences.CertificateKeyDataConverter
import java.security.NoSuchAlgorithmException
import java.security.PublicKey
import java.security.spec.InvalidKeySpecException

internal class FullKeyDataConverter : CertificateKeyDataConverter() {
    /**
     * Checked exceptions are declared so Java callers must handle conversion failures.
     */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    override fun toPublicKey(key: ByteArray): PublicKey {
        return key.toPublicKey()
    }
}
