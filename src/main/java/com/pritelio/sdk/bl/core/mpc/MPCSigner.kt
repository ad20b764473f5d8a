package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.sdk.bl.core.storage.models.DeviceModel
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.testframework.fortests.signerInitialized

// Handles MPC messages and builds signed responses for them.
class MPCSigner(context: Context,
                private val deviceId: String,
                val mpcWrapper: MPCWrapper,
                private val signatureProvider: KeyedSignatureProvider,
                private val certificateRepository: CertificateRepository) {

    val playerId: String

    private var keys = ArrayList<KeyData>()
    private var destroyed = false

    init {
        playerId = DeviceModel.getPlayerId(deviceId)
        signerInitialized("DEFAULT_TENANT_ID")
    }

    fun addDeviceRequest(mpcMessage: MPCMessage): PayloadResponse {
        val details = MPCSignerValidator.checkForMessageDetails(mpcMessage)
        MPCSignerValidator.checkValidAlgorithm(details.algorithm)
        // newPlayers must be non-empty, as well as both key ids.
        if(details.keyId.isEmpty() || details.newKeyId.isEmpty() || details.newPlayers.isEmpty()){
            throw InvalidData("missing parameters")
        }

        val playerIds = toPlayerIds(details.newPlayers, details.newKeyId)
        val shares = mpcWrapper.addDeviceRequest(details.keyId, details.newKeyId, "DEFAULT_TENANT_ID", playerIds.toTypedArray(),
                details.t,
                details.ttl,
                details.algorithm,
                SignatureAlgorithm.fromAlgorithm(details.algorithm).cppAlgorithmIndex
        )

        MPCSignerValidator.checkValidResult(shares)

        val response = MPCResponse(playerId, details.newKeyId, Phase.CMP_ADD_USER, shares, playerIds.toTypedArray())
        val payloadResponse = PayloadResponse(response)

        return payloadResponse.signed(signatureProvider)
    }

    @Throws(InvalidData::class)
    fun cancelSigning(mpcMessage: MPCMessage) {
        val origTxId = MPCSignerValidator.getTransaction(mpcMessage)

        mpcWrapper.cancelSigning(origTxId)
    }

    suspend fun cmpAddUser(mpcMessage: MPCMessage): PayloadResponse {
        val txId = MPCSignerValidator.getTransaction(mpcMessage)
        val messages = MPCSignerValidator.getInnerMessages(mpcMessage)
        // -1 marks t and ttl as not yet seen. The first inner message sets them, and every later
        // one must match or InvalidData is thrown. If there are no messages, both stay -1 and
        // algorithm stays UNKNOWN when passed to the wrapper.
        var t = -1L
        var ttl = -1L
        // A set, so a player named in several shares appears once in the response, in no fixed
        // order.
        val players = HashSet<String>()
        val shares = ArrayList<CMPShares>()

        var algorithm = SignatureAlgorithm.UNKNOWN
        messages.forEach { (nestedKeyId, message) ->
            MPCSignerValidator.checkValidMessage(nestedKeyId, message, certificateRepository)
            val currentShares = message.cmpShares
            if (currentShares == null) {
                throw InvalidData("missing shares")
            }
            // An algorithm of 0 in the shares is read as MPC_CMP_ECDSA_SECP256K1, so messages
            // without an algorithm count as that one in the match check below.
            val currentAlgorithm = currentShares.algorithm.let { if (it == 0) SignatureAlgorithm.MPC_CMP_ECDSA_SECP256K1.index else it }

            MPCSignerValidator.checkValidAlgorithm(currentAlgorithm)
            // All inner messages must share one algorithm. On a mismatch, WrongAlgorithm reports
            // the index of the first algorithm seen.
            if (algorithm == SignatureAlgorithm.UNKNOWN) {
                algorithm = SignatureAlgorithm.fromAlgorithm(currentAlgorithm)
            } else if (algorithm != SignatureAlgorithm.fromAlgorithm(currentAlgorithm)) {
                throw WrongAlgorithm(algorithm.index)
            }

            if (t == -1L) {
                t = currentShares.t
            } else if (t != currentShares.t) {
                throw InvalidData("unexpected t:${currentShares.t}, expected t:$t")
            }

            if (ttl == -1L) {
                ttl = currentShares.ttl
            } else if (ttl != currentShares.ttl) {
                throw InvalidData("unexpected ttl:${currentShares.ttl}, expected ttl:$ttl")
            }

            // This overwrites the share's own keyId with the map key it arrived under, changing
            // the object that is sent to the wrapper.
            currentShares.keyId = nestedKeyId
            shares.add(currentShares)
            currentShares.shares.forEach { (playerId, _) -> players.add(playerId) }
        }

        val results = mpcWrapper.cmpAddUser(txId, "DEFAULT_TENANT_ID", shares.toTypedArray(), t, ttl, algorithm.cppAlgorithmIndex)
        MPCSignerValidator.checkValidResult(results)

        val response = MPCResponse(playerId, txId, Phase.STORE_CMP_SETUP_COMMITMENTS, results, players.toTypedArray())
        return PayloadResponse(response).signed(signatureProvider)
    }

    suspend fun cmpMTARequest(mpcMessage: MPCMessage): PayloadResponse {
        val txId = MPCSignerValidator.getTransaction(mpcMessage)
        val messages = MPCSignerValidator.getInnerMessages(mpcMessage)
        val requests = ArrayList<CMPMTARequests>()
        val keyIds = arrayListOf<String>()

        var version = MPC_MIN_VERSION.toInt()
        messages.forEach{ (keyId, message) ->
            MPCSignerValidator.checkValidMessage(keyId, message, certificateRepository)
            // Each message overwrites version, so only the last message's value is kept.
            version = MPCSignerValidator.checkVersion(message)
            val request = message.cmpMtaRequests?: throw InvalidData("Missing cmpMtaRequests")
            if(!request.isValid()) {
                throw InvalidData("Missing cmpMtaRequests")
            }
            request.keyId = keyId
            requests.add(request)
            // keyIds is filled in the same order as requests, so positions in the two lists match.
            keyIds.add(keyId)
        }

        val results = mpcWrapper.onCMPMTAMessage(txId, requests.toTypedArray())
        MPCSignerValidator.checkValidResult(results)

        val response = MPCResponse(playerId, txId, Phase.CMP_ONLINE_MTA_RESPONSE, results, keyIds.toTypedArray())
        return PayloadResponse(response).signed(signatureProvider)
    }

}
