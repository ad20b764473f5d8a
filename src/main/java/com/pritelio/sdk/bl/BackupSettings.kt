/*
 * Produces random data for backups: a passphrase made from 16 SecureRandom bytes encoded as Base58
 * text.
 */
package com.pritelio.sdk.bl

import com.pritelio.lib.kbase58.encodeToBase58String
import java.security.SecureRandom
import java.util.Random

class BackupSettings {
    companion object {
        fun generateRandomPassPhrase(): CharArray {
            return getSecureRandom().encodeToBase58String().toCharArray()
        }

        /**
         * Length defaults to 16, and a negative length makes ByteArray throw.
         */
        fun getSecureRandom(length: Int = 16): ByteArray {
            val random = SecureRandom()
            val bytes = ByteArray(length)
            random.nextBytes(bytes)
            return bytes
        }
    }

}

/**
 * Fills the receiver in place and returns that same array, not a copy.
 */
internal fun ByteArray.withRandomBytes() : ByteArray {
    val random = Random()
    random.nextBytes(this)
    return this
}
