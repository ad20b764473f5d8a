package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.preferences.base.fromHexString
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * Runs the signer's side of the CMP phases, turning each server round into a signed reply for the
 * next phase.
 */
internal class MPCSigner constructor(
    private val signatureProvider: KeyedSignatureProvider,
    private var keys: ArrayList<MPCKey>,
    private val mpcWrapper: MPCWrapper,
    private val playerId: String,
    private val certificateRepository: CertificateRepository
) {

    suspend fun cmpMTAResponse(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        var version = MPC_MIN_VERSION.toInt()
        val cmpMTAResponses: ArrayList<CMPMTAResponses> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()

        // Every inner message is checked before its payload is used, and any bad entry throws, so
        // the wrapper only ever sees a complete batch.
        innerMessages.forEach { (keyId, payload) ->
            MPCSignerValidator.checkValidMessage(keyId, payload, certificateRepository)
            version = MPCSignerValidator.checkVersion(payload)
            val payloads = payload.cmpMTAResponses ?: throw InvalidData("Missing cmpMTAResponses")
            if (payloads.isValid()) {
                // The map key overwrites any keyId inside the payload, tying each payload to the
                // key it was checked under. keyIds keeps the same order as the array sent to the
                // wrapper.
                payloads.keyId = keyId
                cmpMTAResponses.add(payloads)
                keyIds.add(keyId)
            } else throw InvalidData("Missing cmpMTAResponses")
        }

        val result = mpcWrapper.onCMPMTAMessageReply(transaction, cmpMTAResponses.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        // The reply names the phase the server runs next, not the one just handled.
        return PayloadResponse(MPCResponse(payloadType = Phase.CMP_ONLINE_MTA_VERIFY,
            payload = result,
            transactionId = transaction,
            playerId = playerId,
            keysId = keyIds.toTypedArray())).signed(signatureProvider)
    }

    suspend fun cmpMTAVerify(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        var version = MPC_MIN_VERSION.toInt()
        val deltas: ArrayList<CMPDeltas> = arrayListOf()
        val keyIds: ArrayList<String> = arrayListOf()

        innerMessages.forEach { (keyId: String, payload: MPCInnerMessages) ->
            MPCSignerValidator.checkValidMessage(keyId, payload, certificateRepository)
            version = MPCSignerValidator.checkVersion(payload)
            val cmpDeltas = payload.cmpDeltas
            if (cmpDeltas == null || !cmpDeltas.isValid())
                throw InvalidData("Missing cmpDeltas")
            cmpDeltas.keyId = keyId
            deltas.add(cmpDeltas)
            keyIds.add(keyId)
        }

        val result = mpcWrapper.getSis(transaction = transaction, cmpDeltas = deltas.toTypedArray())
        MPCSignerValidator.checkValidResult(result)
        return PayloadResponse(MPCResponse(payloadType = Phase.GET_CMP_SIGNATURE,
            payload = result,
            transactionId = transaction,
            playerId = playerId,
            keysId = keyIds.toTypedArray())).signed(signatureProvider)
    }

    suspend fun createCMPSecret(message: MPCMessage) {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages = MPCSignerValidator.getInnerMessages(message)
        val keyIds: ArrayList<String> = arrayListOf()
        val largeFactorsProofs: ArrayList<CMPLargeFactorsProofs> = arrayListOf()
        innerMessages.forEach { (keyId, payload) ->
            MPCSignerValidator.checkValidMessage(keyId, payload, certificateRepository)
            val lFactorsProofs =
                payload.largeFactorsProofs ?: throw InvalidData("Missing largeFactorsProofs")
            lFactorsProofs.keyId = keyId
            largeFactorsProofs.add(lFactorsProofs)
            keyIds.add(keyId)
        }

        val cmpResponse = mpcWrapper.createCMPSecret(transaction, largeFactorsProofs.toTypedArray())
        MPCSignerValidator.checkValidResult(cmpResponse)
        // All three fields are checked before the casts below, but a field of the wrong type still
        // throws ClassCastException.
        if (cmpResponse!!.isEmpty()
            || !cmpResponse.containsKey("pubkey")
            || !cmpResponse.containsKey("privkey")
            || !cmpResponse.containsKey("algorithm")
        ) throw InvalidResponse
        // The private key is kept as decoded bytes, while the public key stays as the returned
        // string.
        val privateKey = (cmpResponse["privkey"] as String).fromHexString()
        val publicKey = cmpResponse["pubkey"] as String
        val algorithm =
            MPCSignerValidator.cppMpcAlgorithmToCmpAlgorithm(cmpResponse["algorithm"] as Int)

        // Auxiliary keys and metadata are read back from the wrapper's storage under this
        // transaction, which also becomes the key's schemeId.
        val auxiliaryKeys =
            mpcWrapper.loadData(MPCNameSpace.AuxiliaryKeys.namespace, transaction)
        val metaData =
            mpcWrapper.loadData(MPCNameSpace.MetaData.namespace, transaction)
        // keys is the list the caller passed in, so the new key also shows up in the caller's
        // list.
        keys.add(MPCKey(
            schemeId = transaction,
            privateKey = privateKey,
            publicKey = publicKey,
            algorithm = algorithm.index,
            auxiliaryKeys = auxiliaryKeys,
            metaData = metaData
        ))
    }

}
