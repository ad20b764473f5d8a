/*
 * Static checks and conversions for MPC traffic, each reporting failure by throwing rather than
 * returning a flag. Inner messages must pass a version gate, then carry a payload and a signature,
 * and finally verify against the sending player's verifier from the CertificateRepository. The
 * algorithm helpers translate between SDK SignatureAlgorithm indices and native cppAlgorithmIndex
 * values for only the Ed25519 and CMP secp256k1 entries, while the getters unwrap MPCMessage
 * payload fields and turn any null into InvalidData.
 */
package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.Keep
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException

/**
MPCSignerValidator

Validates that the algorithms between the MPCSigner and MPCWrapper align
*/
@Keep
class MPCSignerValidator {

    companion object {
        /**
         Validates the hashMap is a valid MPC response or payload.

         @param hashMap - The hashMap to validate.

         @throws: InvalidResponse when the hashMap is missing or empty
         */
        fun checkValidResult(hashMap: HashMap<String, Any>?) {
            // A null map and an empty map are both rejected, so callers can pass a possibly
            // missing response straight in.
            if (hashMap.isNullOrEmpty()) {
                throw InvalidResponse.INSTANCE
            }
        }

        fun checkValidAlgorithm(algorithm: Int) {
            val signatureAlgorithm = SignatureAlgorithm.fromAlgorithm(algorithm)
            if (!signatureAlgorithm.isMPCAllowedAlgorithm
            ) {
                // The exception reports the resolved algorithm's index, not the raw argument.
                throw WrongAlgorithm(signatureAlgorithm.index)
            }
            Logger.i("found algorithm:${signatureAlgorithm.algorithm}")
        }

        @Throws(
            InvalidData::class,
            WrongVersion::class,
            InvalidKeyException::class,
            NoSuchAlgorithmException::class,
            SignatureException::class
        )
        suspend fun checkValidMessage(playerId: String, message: MPCInnerMessages, certificateRepository: CertificateRepository) {
            // The version gate runs first, so an outdated message fails with WrongVersion even if
            // it also lacks a payload or signature.
            checkVersion(message)
            // no payload
            if (message.payload.isEmpty()) {
                throw InvalidData("Missing payload")
            }
            // payload not signed
            val signature = message.signature
            if (signature.isEmpty()) {
                throw InvalidData("no signature")
            }
            val verifier = certificateRepository.playerMessageVerifier(playerId)
            val data = message.payload.toByteArray()
            // The payload string's bytes are verified against the hex signature decoded to raw
            // bytes, so a 128-character hex string yields 64 bytes.
            val signatureData = signature.fromHexString()

            Logger.i("verifying message of length: ${data.size}, signatureLength:${signatureData.size}")
            // failed verification
            if (verifier?.verify(data, signatureData) != true) {
                // Reached both when verification fails and when the repository has no verifier for
                // this player, since a null verifier makes the comparison with true fail.
                throw InvalidData("message could not be verified for $playerId")
            }
            Logger.i("message verified for $playerId")
        }

        @Throws(WrongAlgorithm::class)
        fun cppMpcAlgorithmToMpcAlgorithm(algorithm: Int): SignatureAlgorithm {
            val signatureAlgorithm = SignatureAlgorithm.MPC_EDDSA_ED25519
            // Exactly one native index is accepted, the Ed25519 one; any other value, including
            // the CMP index, throws.
            if (algorithm != signatureAlgorithm.cppAlgorithmIndex) {
                throw WrongAlgorithm(algorithm)
            }
            return signatureAlgorithm
        }
        @Throws(WrongAlgorithm::class)
        fun cppMpcAlgorithmToCmpAlgorithm(algorithm: Int): SignatureAlgorithm {
            val signatureAlgorithm = SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1
            if (algorithm != signatureAlgorithm.cppAlgorithmIndex) {
                throw WrongAlgorithm(algorithm)
            }
            return signatureAlgorithm
        }
        fun mpcAlgorithmToCppAlgorithm(algorithm: Int): Int {
            val signatureAlgorithm = SignatureAlgorithm.MPC_EDDSA_ED25519
            // This is the reverse direction and covers both MPC algorithms: an SDK index goes in,
            // its native index comes out, and anything else throws.
            return if (algorithm == signatureAlgorithm.index) {
                signatureAlgorithm.cppAlgorithmIndex
            } else if (algorithm == SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index) {
                SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.cppAlgorithmIndex
            } else {
                throw WrongAlgorithm(algorithm)
            }
        }
        /**
         Parses the message to an recognizeable interface.
         */
        @Throws(InvalidData::class)
        fun getTransaction(message: MPCMessage): String {
            // A missing payload and a payload without a transaction both give the same InvalidData
            // error.
            return message.payload?.transaction ?: throw InvalidData("Missing transaction")
        }

        @Throws(InvalidData::class)
        fun checkForMessageDetails(message: MPCMessage): MPCMessagePayload {
            return message.payload ?: throw InvalidData("No details")
        }

        @Throws(InvalidData::class)
        fun getInnerMessages(message: MPCMessage): HashMap<String, MPCInnerMessages> {
            return message.payload?.messages ?: throw InvalidData("Missing messages")
        }

        @Throws(InvalidData::class)
        fun getRecipients(message: MPCMessage): ArrayList<String> {
            return message.payload?.recipients ?: throw InvalidData("Missing recipients")
        }

        @Throws(WrongVersion::class)
        fun checkVersion(innerMessage: MPCInnerMessages): Int {
            // Both the cosigner's version and the message's own version must reach
            // MPC_MIN_VERSION, but only the cosigner version is returned.
            if (innerMessage.cosignerVersion < MPC_MIN_VERSION || innerMessage.version < MPC_MIN_VERSION) {
                throw WrongVersion.INSTANCE
            }
            return innerMessage.cosignerVersion.toInt()
        }
    }
}
