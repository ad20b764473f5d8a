package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.MPCPoint
import com.pritelio.client.mpcwrapper.models.MPCSerializedAck
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm

/**
 * Runs one MPC step per call. Each step checks every inner message, gathers its per-source
 * payload, passes the batch to mpcWrapper and returns a response signed with signatureProvider.
 */
class MPCSigner {
    val mpcWrapper: MPCWrapper
    val signatureProvider: KeyedSignatureProvider
    val certificateRepository: CertificateRepository
    val playerId: String

    suspend fun getCMPSignature(message: MPCMessage): PayloadResponse {
        val txKeyId = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val cmpSignatures = mutableListOf<CMPGetSignature>()
        val keysIds = mutableListOf<String>()
        var version = MPC_MIN_VERSION.toInt()
        // Every entry is checked before the wrapper is called, so one bad entry throws and no
        // partial batch reaches mpcWrapper. An empty map is not rejected here and reaches the
        // wrapper as an empty array.
        for (entry in innerMessages) {
            MPCSignerValidator.checkValidMessage(
                sourceId = entry.key,
                message = entry.value,
                certificateRepository = certificateRepository
            )
            version = MPCSignerValidator.checkVersion(entry.value)

            val cmpSignature = entry.value.cmpSignatures
                ?: throw InvalidData("Missing cmpSignatures")
            // A present but invalid object fails with the same message as a missing one.
            if (!cmpSignature.isValid()) {
                throw InvalidData("Missing cmpSignatures")
            }
            // The source id is set before adding. keysIds is appended in the same pass, so its
            // order matches the array handed to the wrapper.
            cmpSignature.setKeyId(entry.key)
            cmpSignatures.add(cmpSignature)
            keysIds.add(entry.key)
        }

        val result = mpcWrapper.getCMPSignature(
            keyId = txKeyId,
            args = cmpSignatures.toTypedArray()
        )
        // A result that fails this check throws before anything is signed or returned.
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(
            MPCResponse(
                playerId = playerId,
                txKeyId = txKeyId,
                phase = Phase.SIGNATURE,
                data = result,
                keysIds = keysIds.toTypedArray()
            )
        ).signed(
            signatureProvider = signatureProvider
        )
    }

    suspend fun getShares(message: MPCMessage): PayloadResponse {
        val txKeyId = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val acks = mutableListOf<MPCSerializedAck>()
        val keysIds = mutableListOf<String>()
        // Always UNKNOWN here, and only its index reaches generateShares.
        val signatureAlgorithm = SignatureAlgorithm.UNKNOWN
        for (entry in innerMessages) {
            MPCSignerValidator.checkValidMessage(
                sourceId = entry.key,
                message = entry.value,
                certificateRepository = certificateRepository
            )
            val ack = entry.value.ack
                ?: throw InvalidData("Missing acks")

            acks.add(
                MPCSerializedAck(
                    data = ack.toSeralizedData(),
                    keyId = entry.key
                )
            )
            keysIds.add(entry.key)
        }
        val result = mpcWrapper.generateShares(
            keyId = txKeyId,
            signatureAlgorithm = signatureAlgorithm.index,
            acks = acks.toTypedArray()
        )
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(
            MPCResponse(
                playerId = playerId,
                txKeyId = txKeyId,
                phase = Phase.CREATE_SECRET,
                data = result,
                keysIds = keysIds.toTypedArray()
            )
        ).signed(
            signatureProvider = signatureProvider
        )
    }

    suspend fun getSignature(message: MPCMessage): PayloadResponse {
        val txKeyId = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val keysIds = mutableListOf<String>()
        val points = mutableListOf<MPCPoint>()
        for (entry in innerMessages) {
            MPCSignerValidator.checkValidMessage(
                sourceId = entry.key,
                message = entry.value,
                certificateRepository = certificateRepository
            )
            val point = entry.value.points
                ?: throw InvalidData("missing points")
            // As with the CMP signatures, the point is tagged with its source id and kept in the
            // same order as keysIds.
            point.setKeyId(entry.key)
            points.add(point)
            keysIds.add(entry.key)
        }

        val result = mpcWrapper.getFinalSignature(
            keyId = txKeyId,
            args = points.toTypedArray()
        )
        MPCSignerValidator.checkValidResult(result)
        // Reports Phase.SIGNATURE, the same phase as getCMPSignature.
        return PayloadResponse(
            MPCResponse(
                playerId = playerId,
                txKeyId = txKeyId,
                phase = Phase.SIGNATURE,
                data = result,
                keysIds = keysIds.toTypedArray()
            )
        ).signed(
            signatureProvider = signatureProvider
        )
    }
}
