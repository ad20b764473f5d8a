/*
 * Maps each signing scheme to a numeric index, a native index, MPC, CMP and EdDSA flags, a hex
 * prefix and a JCA algorithm name. It also converts between enum names, indices and the SDK
 * Algorithm type. Unmatched names or indices resolve to UNKNOWN, while the conversions to the SDK
 * type return null instead. stripPrefixIfNeeded hex-encodes a byte array and drops its first four
 * bytes when it starts with the prefix of an MPC-allowed entry.
 */
package com.pritelio.sdk.bl.core.storage.signature

import com.pritelio.client.preferences.base.toHexString
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.Algorithm

enum class SignatureAlgorithm(
    val index: Int, val cppAlgorithmIndex: Int, val isMPCAllowedAlgorithm: Boolean,
    val isCMPAlgorithm: Boolean, val isEDDSA: Boolean, val prefixHex: String,
    val algorithm: String, val getSignature: ((ByteArray) -> ByteArray)
) {
    RSA_SHA_256(-1, -1, false, false, false, "", "SHA256withRSA",
        {sigArray: ByteArray -> sigArray }),
    MPC_EDDSA_ED25519(
        103,
        1,
        true,
        false,
        true,"01000000", "ED25519",
        {sigArray: ByteArray -> sigArray }
    ),
    MPC_CMP_ECDSA_SECP256K1(
        201,
        0,
        true,
        true,
        false,
        "00000000", "SECP256K1",
        {sigArray: ByteArray -> sigArray }
    ), UNKNOWN(
        -1000, -1000,
        false,
        false,
        false, "",
        "",
        {sigArray: ByteArray -> sigArray }
    );

    companion object {
        /**
         * Compares against the constant names, case-sensitively; a null or unmatched name yields
         * UNKNOWN.
         */
        fun from(name: String?): SignatureAlgorithm {
            for (v in values()) if (v.name == name) return v
            return UNKNOWN
        }

        /**
         * Index -1 returns RSA_SHA_256. Any other index not listed here, including UNKNOWN's own
         * -1000, falls through to UNKNOWN.
         */
        fun fromAlgorithm(index: Int?): SignatureAlgorithm {
            when (index) {
                MPC_EDDSA_ED25519.index -> return MPC_EDDSA_ED25519
                RSA_SHA_256.index -> return RSA_SHA_256
                MPC_CMP_ECDSA_SECP256K1.index -> return MPC_CMP_ECDSA_SECP256K1
            }
            return UNKNOWN
        }

        /**
         * Only entries flagged MPC-allowed are tested, in declaration order, so the ED25519 prefix
         * is checked before the SECP256K1 one.
         */
        fun hasAllowedPrefix(hex: String): Boolean {
            for (v in values()) {
                if (v.isMPCAllowedAlgorithm && hex.startsWith(v.prefixHex)) {
                    Logger.i("algorithm " + v.index + " starts with the prefix")
                    return true
                }
            }
            return false
        }

        /**
         * The when has no else branch, so it must cover every Algorithm constant; adding a
         * constant there requires a branch here.
         */
        fun fromSDKAlgorithmToSignatureAlgorithm(algorithm: Algorithm): SignatureAlgorithm {
            return when (algorithm) {
                Algorithm.MPC_ECDSA_SECP256K1 -> MPC_CMP_ECDSA_SECP256K1
            }
        }

        /**
         * The name is resolved to an entry first and its index is then mapped; only
         * MPC_CMP_ECDSA_SECP256K1 gives an SDK algorithm, and every other name gives null.
         */
        fun fromNameToSDKAlgorithm(name: String?): Algorithm? {
            val algorithm = values().find { it.name == name }
            return fromIndexToSDKAlgorithm(algorithm?.index)
        }

        fun fromIndexToSDKAlgorithm(index: Int?): Algorithm? {
            if (index == MPC_CMP_ECDSA_SECP256K1.index) {
                return Algorithm.MPC_ECDSA_SECP256K1
            }
            return null
        }
        /**
         * Each prefix is 8 hex characters, which is 4 bytes, hence the offset 4. For example, a
         * 68-byte value starting with 00000000 comes back as its last 64 bytes.
         */
        fun stripPrefixIfNeeded(value: ByteArray): ByteArray {
            val hex = value.toHexString()
            return if (hasAllowedPrefix(hex))
                value.copyOfRange(4, value.size) else value
        }
    }

}
