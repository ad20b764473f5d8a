/*
 * Encrypts with the public half of an RSA key pair and decrypts with the private half, using OAEP
 * padding.
 */
package com.pritelio.client.preferences.preferences

import android.content.Context
import java.security.KeyPair
import java.security.KeyPairGenerator
import javax.crypto.Cipher

open class RSAMemoryPasswordCryptoPreference(
    context: Context, group: String, key: String
) : MemoryPasswordCryptoPreference(context, group, key) {

    // The RSA key pair lives only in memory and is generated on first use.
    private val _keyPair: KeyPair by lazy {
        val generator = KeyPairGenerator.getInstance("RSA")
        // Each instance generates its own 4096-bit pair, so data it encrypts can be decrypted only
        // by that same instance.
        generator.initialize(4096)
        generator.generateKeyPair()
    }

    open val keyPair: KeyPair
        get() = _keyPair

    /**
     * keyId and password are ignored here. Any mode other than encrypt or decrypt returns the
     * cipher uninitialized.
     */
    override fun getCipher(keyId: String, password: CharArray, mode: Int): Cipher {
        val cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding")
        when (mode) {
            Cipher.ENCRYPT_MODE -> cipher.init(mode, keyPair.public)
            Cipher.DECRYPT_MODE -> cipher.init(mode, keyPair.private)
        }
        return cipher
    }

}
