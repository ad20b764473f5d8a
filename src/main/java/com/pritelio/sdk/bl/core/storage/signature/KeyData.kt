/*
 * Holds a key identifier and its public key; toString prints both verbatim.
 */
package com.pritelio.sdk.bl.core.storage.signature

data class KeyData(val keyId: String, val public: String) {
    override fun toString(): String {
        return "KeyData(keyId=$keyId, public=$public)"
    }
}
