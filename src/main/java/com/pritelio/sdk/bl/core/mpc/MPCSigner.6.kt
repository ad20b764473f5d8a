package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.MPCDeltas
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * Each method checks every per-key inner message, passes them to mpcWrapper, and returns a
 * response for playerId signed with signatureProvider.
 */
class MPCSigner(
    val mpcWrapper: MPCWrapper,
    val signatureProvider: KeyedSignatureProvider,
    val certificateRepository: CertificateRepository,
    val playerId: String
) {

    suspend fun rBroadcast(message: MPCMessage): PayloadResponse {
        val decoded = MPCSignerValidator.getTransaction(message)

        val keyIds: MutableList<String> = arrayListOf()
        // Any missing or invalid entry throws, so one bad key aborts the whole round and no
        // response is sent for the other keys.
        val rsPerSignature: Array<MPCEDDSADecommitments> = MPCSignerValidator.getInnerMessages(message).mapNotNull { (keyId, mpcMessage) ->
            MPCSignerValidator.checkValidMessage(keyId, mpcMessage, certificateRepository)
            val mpcEDDSADecommitments = mpcMessage.mpcEDDSADecommitments
                ?: throw InvalidData("Missing Rs")
            if (!mpcEDDSADecommitments.isValid())
                throw InvalidData("Missing Rs")

            // keyIds is filled in the same order as the array, so keyIds[i] names the key of
            // rsPerSignature[i].
            keyIds += keyId
            // The key from the outer map is written onto the entry, replacing any keyId it
            // carried.
            mpcEDDSADecommitments.apply {
                this.keyId = keyId
            }
        }.toTypedArray()

        val result = mpcWrapper.onRBroadcast(
            decoded,
            rsPerSignature
        )

        // Checked before wrapping, so a failed wrapper result is never signed and sent.
        MPCSignerValidator.checkValidResult(result)

        // The reply moves to the next phase: R decommitments lead to the s broadcast.
        return PayloadResponse(
            MPCResponse(
                from = playerId,
                transaction = decoded,
                phase = Phase.S_BROADCAST,
                payload = result,
                keyIds = keyIds.toTypedArray()
            )
        ).signed(signatureProvider)
    }

    suspend fun sBroadcast(message: MPCMessage): PayloadResponse {
        val decoded = MPCSignerValidator.getTransaction(message)

        val keyIds: MutableList<String> = arrayListOf()
        val sPerSignature: Array<MPCEDDSASi> = MPCSignerValidator.getInnerMessages(message).mapNotNull { (keyId, mpcMessage) ->
            MPCSignerValidator.checkValidMessage(keyId, mpcMessage, certificateRepository)
            val mpcEDDSAsi = mpcMessage.mpcEDDSASi
                ?: throw InvalidData("Missing s_i")
            if (!mpcEDDSAsi.isValid())
                throw InvalidData("Missing s_i")

            keyIds += keyId
            mpcEDDSAsi.apply {
                this.keyId = keyId
            }
        }.toTypedArray()

        val result = mpcWrapper.onSBroadcast(
            decoded,
            sPerSignature
        )

        MPCSignerValidator.checkValidResult(result)

        // The s shares lead to the signature phase.
        return PayloadResponse(
            MPCResponse(
                phase = Phase.SIGNATURE,
                from = playerId,
                transaction = decoded,
                payload = result,
                keyIds = keyIds.toTypedArray()
            )
        ).signed(signatureProvider)

    }

    suspend fun sigValidationStep1(message: MPCMessage): PayloadResponse {
        val decoded = MPCSignerValidator.getTransaction(message)
        val keyIds: MutableList<String> = arrayListOf()
        val deltasPerSignature: Array<MPCDeltas> = MPCSignerValidator.getInnerMessages(message).mapNotNull { (keyId, mpcMessage) ->
            MPCSignerValidator.checkValidMessage(keyId, mpcMessage, certificateRepository)

            val mpcEDDSADeltas = mpcMessage.deltas
                ?: throw InvalidData("missing deltas")
            if (!mpcEDDSADeltas.isValid())
                throw InvalidData("missing deltas")

            keyIds += keyId
            mpcEDDSADeltas.apply {
                this.keyId = keyId
            }
        }.toTypedArray()
        val result = mpcWrapper.siValidationStep1(
            decoded,
            deltasPerSignature
        )
        MPCSignerValidator.checkValidResult(result)
        // Step 1 replies with the step 2 phase.
        return PayloadResponse(
            MPCResponse(
                phase = Phase.SIG_VALIDATION_STEP_2,
                from = playerId,
                transaction = decoded,
                payload = result,
                keyIds = keyIds.toTypedArray()
            )
        ).signed(signatureProvider)
    }

}
