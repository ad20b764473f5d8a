package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.MPCAck
import com.pritelio.client.mpcwrapper.models.MPCDecommitment
import com.pritelio.client.mpcwrapper.models.MPCSerializedAck
import com.pritelio.client.mpcwrapper.models.MPCShares
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * Runs the MPC signing phases for this player: each phase validates every inner message, passes
 * the batch to the wrapper in one call and returns a signed response. Keys produced by
 * createSecret stay in memory until destroy.
 */
class MPCSigner(
    private val mpcWrapper: MPCWrapper,
    private val signatureProvider: KeyedSignatureProvider,
    private val certificateRepository: CertificateRepository,
    private val playerId: String
) {

    private var destroyed: Boolean = false
    private var keys: ArrayList<MPCKey> = arrayListOf()

    suspend fun createSecret(mpcMessage: MPCMessage): PayloadResponse {
        val txId: String = MPCSignerValidator.getTransaction(mpcMessage)
        val messages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(mpcMessage)
        val keyIds: ArrayList<String> = arrayListOf()
        val sharesList: ArrayList<MPCShares> = arrayListOf()
        // One invalid message aborts the whole batch before the wrapper is called. keyIds follows
        // map iteration order, so the response lists keys in the same order as the submitted
        // shares.
        messages.forEach { (keyId: String, message: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            val shares = message.shares ?: throw InvalidData("Missing shares")
            // Tags each share with its map key, changing the received message object itself.
            shares.keyId = keyId
            sharesList.add(shares)
            keyIds.add(keyId)
        }
        val result = mpcWrapper.createSecret(txId, sharesList.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        // Requires all four entries up front. Without this check, a missing entry would fail at
        // the casts below with a cast error instead of InvalidResponse.
        if (result!!.isEmpty() || !result.containsKey("pubkey") || !result.containsKey("privkey") || !result.containsKey("ack") || !result.containsKey("algorithm")) {
            throw InvalidResponse
        }
        val privKey = (result["privkey"] as String).fromHexString()
        // The key is stored before signing, so it is kept even if signing the response throws.
        keys.add(
            MPCKey(
                txId,
                privKey,
                result["pubkey"] as String,
                MPCSignerValidator.cppMpcAlgorithmToMpcAlgorithm(result["algorithm"] as Int).index
            )
        )
        // phaseId reuses the transaction id.
        val responses = MPCResponse(
            playerId = playerId,
            transaction = txId,
            phase = Phase.GENERATE_SHARES_ACK,
            mpcAck = MPCAck(
                ack = result["ack"] as String,
                phaseId = txId
            ),
            keys = keyIds.toTypedArray()
        )
        return PayloadResponse(response = responses).signed(signatureProvider)
    }

    /**
     * Clears the in-memory keys before releasing the wrapper's native references.
     */
    fun destroy() {
        keys.clear()
        destroyed = true
        mpcWrapper.destroyRefs()
    }

    suspend fun gammaBroadcast(mpcMessage: MPCMessage): PayloadResponse {
        val txId: String = MPCSignerValidator.getTransaction(mpcMessage)
        val messages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(mpcMessage)
        val decommitments: ArrayList<MPCDecommitment> = arrayListOf()
        val acks: ArrayList<MPCSerializedAck> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()

        messages.forEach { (keyId: String, message: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            val signatureDecommitments = message.signatureDecommitments ?: throw InvalidData("Missing signature decommitments")
            if (!signatureDecommitments.isValid) {
                throw InvalidData("Missing signature decommitments")
            }
            if (signatureDecommitments.ack.isEmpty()) {
                throw InvalidData("Missing signature acks")
            }
            signatureDecommitments.keyId = keyId
            // Decommitments from every key are flattened into one array, while acks stay one per
            // key. The two arrays passed to the wrapper can therefore differ in length.
            signatureDecommitments.decommitments.forEach { entry ->
                decommitments.add(entry)
            }
            acks.add(MPCSerializedAck(mpcAck = signatureDecommitments.serializedAck(), keyId = keyId))
            keyIds.add(keyId)
        }
        val result = mpcWrapper.onGammaBroadcast(txId, decommitments.toTypedArray(), acks.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        val responses = MPCResponse(
            playerId = playerId,
            transaction = txId,
            phase = Phase.MTA_REQUEST,
            mpcAck = result,
            keys = keyIds.toTypedArray()
        )
        return PayloadResponse(response = responses).signed(signatureProvider)

    }

    suspend fun generateCMPSetupProofs(mpcMessage: MPCMessage): PayloadResponse {
        val txId: String = MPCSignerValidator.getTransaction(mpcMessage)
        val messages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(mpcMessage)
        val decommitments: ArrayList<CMPDecommitments> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()
        messages.forEach { (keyId: String, message: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            val cmpDecommitments = message.cmpDecommitments ?: throw InvalidData("Missing decommitments")
            if (!cmpDecommitments.isValid) {
                throw InvalidData("Missing decommitments")
            }
            cmpDecommitments.keyId = keyId
            decommitments.add(cmpDecommitments)
            keyIds.add(keyId)
        }
        val result = mpcWrapper.generateSetupProofs(txId, decommitments.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        val responses = MPCResponse(
            playerId = playerId,
            transaction = txId,
            phase = Phase.VERIFY_SETUP_PROOFS,
            mpcAck = result,
            keys = keyIds.toTypedArray()
        )
        return PayloadResponse(response = responses).signed(signatureProvider)
    }

}
