package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.toPlayerIds
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm

/**
 * Builds and signs this player's responses for each MPC phase. Every response is signed with
 * signatureProvider only after the wrapper result passes checkValidResult, so a failed step throws
 * instead of sending a signed reply.
 */
internal class MPCSigner(
    private val deviceId: String,
    private val mpcWrapper: MPCWrapper,
    private val signatureProvider: KeyedSignatureProvider,
    private val certificateRepository: CertificateRepository,
    private val playerId: String
) {

    /**
     * Generates setup commitments for a CMP algorithm, or share commitments for any other algorithm,
     * and wraps them in a signed [PayloadResponse].
     *
     * @param message A [MPCMessage] to process.
     * @return A signed [PayloadResponse] containing the new commitments.
     */

    fun startSetup(message: MPCMessage): PayloadResponse {
        val payload = MPCSignerValidator.checkForMessageDetails(message)

        val algorithm = payload.algorithm
        MPCSignerValidator.checkValidAlgorithm(algorithm)
        val keyId = payload.keyId
        val threshold = payload.t
        val signers = payload.players.toPlayerIds(keyId)
        val ttl = payload.ttl

        val cppAlgorithm = MPCSignerValidator.mpcAlgorithmToCppAlgorithm(algorithm)
        val signatureAlgorithm = SignatureAlgorithm.fromAlgorithm(algorithm)
        val isCMPAlgo = signatureAlgorithm.isCMPAlgorithm()



        val phase: Phase
        // Both branches pass the same tenant, signers, threshold and ttl. Only the wrapper call
        // and the next phase differ.
        val response = if(isCMPAlgo){
            val result = mpcWrapper.generateSetupCommitments(
                keyId = keyId,
                tenantId = "DEFAULT_TENANT_ID",
                signers = signers.toTypedArray(),
                threshold = threshold,
                ttlSeconds = ttl,
                algorithm = cppAlgorithm
            )
            MPCSignerValidator.checkValidResult(result)
            phase = Phase.STORE_CMP_SETUP_COMMITMENTS

            MPCResponse(
                playerId = playerId,
                keyId = keyId,
                phase = phase,
                data = result,
                recipients = signers.toTypedArray()
            )
        } else{
            val result = mpcWrapper.generateShareCommitments(
                keyId = keyId,
                tenantId = "DEFAULT_TENANT_ID",
                signers = signers.toTypedArray(),
                threshold = threshold,
                ttlSeconds = ttl,
                algorithm = cppAlgorithm
            )


            MPCSignerValidator.checkValidResult(result)
            phase = Phase.STORE_SETUP_COMMITMENTS
            MPCResponse(
                playerId = playerId,
                keyId = keyId,
                phase = phase,
                data = result,
                recipients = signers.toTypedArray()
            )
        }

        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Answers signer discovery with the transaction id and the key ids the transaction reports as
     * discovered.
     */
    fun startSignersDiscovery(message: MPCMessage): PayloadResponse {
        val transaction = message.mpcTransaction
        // The device id is set before isValid() runs, so the check sees this device's id. A null
        // transaction falls through to the throw.
        transaction?.setDeviceId(deviceId)
        if (transaction?.isValid() != true) {
            throw InvalidData("transaction is invalid")
        }
        val discoveryKeyIds = transaction.discoveryKeyIds

        val data = hashMapOf<String, Any>(
            "txId" to transaction.id,
            "discoveredKeys" to discoveryKeyIds,
        )

        val phase = Phase.SIGNER_DISCOVERY_RESPONSE

        // keyId carries the transaction id here, not a key id.
        val response = MPCResponse(
            playerId = playerId,
            keyId = transaction.id,
            phase = phase,
            data = data,
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Produces this player's signing commitments and picks the next phase from the algorithm.
     */
    fun startSigning(message: MPCMessage): PayloadResponse {
        val transaction = message.mpcTransaction
        if (transaction?.isValid() != true) {
            throw InvalidData("transaction is invalid")
        }
        // A missing payload maps to UNKNOWN, which still goes through the same algorithm check.
        val algorithm = message.payload?.algorithm ?: SignatureAlgorithm.UNKNOWN.index
        MPCSignerValidator.checkValidAlgorithm(algorithm)

        val signatureAlgorithm = SignatureAlgorithm.fromAlgorithm(algorithm)

        val chainCode =
                transaction.transactionMetaData.serializedChainCode()
        val transactionPayload =
                transaction.transactionMetaData.serializedPayloads()
        val derivations =
                transaction.transactionMetaData.serializedPaths()
        // NONE players are dropped. Cloud players are named by their id for this keyId. The same
        // list is sent as participatingKeys and as the recipients.
        val signingSigner = transaction.players.mapNotNull {
            when (it.type) {
                MPCPlayerType.CLOUD -> it.getCloudPlayerId(transaction.keyId).toString()
                MPCPlayerType.MOBILE -> it.playerId
                MPCPlayerType.ENDUSER -> it.playerId
                MPCPlayerType.NONE -> null
            }

        }
                .toTypedArray()

        // The expectMTARequest and isEddsa flags come from the same algorithm tests that choose
        // the phase below, so the two stay consistent.
        val commitments = mpcWrapper.generateSignatureCommitment(
                keyId = transaction.keyId,
                transactionId = transaction.id,
                transactionDetailsPath = transaction.metaDataJson,
                data = transactionPayload,
                chainCode = chainCode,
                derivationPaths = derivations,
                participatingKeys = signingSigner,
                expectMTARequest = signatureAlgorithm.isCMPAlgorithm(),
                isEddsa = signatureAlgorithm.isEDDSA()
        )


        MPCSignerValidator.checkValidResult(commitments)

        // The CMP test comes first, so a CMP algorithm always gets the MTA request phase.
        val phase = if (signatureAlgorithm.isCMPAlgorithm())
            Phase.CMP_ONLINE_MTA_REQUEST
        else
            if (signatureAlgorithm.isEDDSA())
                Phase.STORE_EDDSA_SIGNING_COMMITMENTS
            else
                Phase.STORE_SIGNING_COMMITMENTS

        val response = MPCResponse(
            playerId = playerId,
            keyId = transaction.id,
            phase = phase,
            data = commitments,
            recipients = signingSigner
        )

        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Validates the CMP setup commitments of every inner message and passes them to the MPC
     * wrapper.
     *
     * @param message A [MPCMessage] to process.
     * @return A signed [PayloadResponse] for the [Phase.GENERATE_SETUP_PROOFS] phase.
     */
    suspend fun storeCMPSetupCommitments(message: MPCMessage): PayloadResponse {
        val transactionId = MPCSignerValidator.getTransaction(message)
        val recipientsData = MPCSignerValidator.getInnerMessages(message)

        val recipients = ArrayList<String>()
        val commitments = ArrayList<CMPCommitments>()
        // One invalid or missing commitment aborts the whole batch, so nothing is passed to the
        // wrapper.
        recipientsData.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            val commitment = it.value.cmpCommitments
            // A null commitment compares as not true and counts as missing.
            if (commitment?.isValid != true) {
                throw InvalidData("Missing commitments")
            } else {
                // The commitment is tagged with the map key that checkValidMessage just verified,
                // whatever keyId it arrived with.
                commitment.keyId = it.key
                commitments.add(commitment)
                recipients.add(it.key)
            }
        }

        // Commitments and recipients are filled in the same iteration order.
        val retval = mpcWrapper.storeSetupCommitments(
                transactionId = transactionId, commitments = commitments.toTypedArray()
        )


        MPCSignerValidator.checkValidResult(retval)
        val response = MPCResponse(
                playerId = playerId,
                keyId = transactionId,
                recipients = recipients.toTypedArray(),
                data = retval,
                phase = Phase.GENERATE_SETUP_PROOFS
        )


        return PayloadResponse(response).signed(signatureProvider)
    }


    /**
     * Validates the EDDSA signing commitments of every inner message and passes them, together
     * with the version taken from the messages, to the MPC wrapper.
     *
     * @param message A [MPCMessage] to process.
     * @return A signed [PayloadResponse] for the [Phase.R_BROADCAST] phase.
     */

    suspend fun storeEddsaSigningCommitments(message: MPCMessage): PayloadResponse {
        val transactionId = MPCSignerValidator.getTransaction(message)
        val recipientsData = MPCSignerValidator.getInnerMessages(message)

        val commitments = ArrayList<MPCEDDSACommitment>()
        val participatingKeys = ArrayList<String>()
        // This is kept only when there are no inner messages.
        var version = MPC_MIN_VERSION.toInt()
        recipientsData.forEach {

            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)

            // This is overwritten on each pass, so the wrapper receives the version of the last
            // inner message iterated.
            version = MPCSignerValidator.checkVersion(it.value)


            val commitment = it.value.eddsaCommitments
            if (commitment?.isValid != true) {
                throw InvalidData("Missing commitments")
            } else {
                commitment.keyId = it.key
                commitments.add(commitment)
                participatingKeys.add(it.key)
            }
        }

        val retval = mpcWrapper.storeEddsaSignatureCommitments(
                transactionId = transactionId, commitments = commitments.toTypedArray(), version = version
        )


        MPCSignerValidator.checkValidResult(retval)
        val response = MPCResponse(
                playerId = playerId,
                keyId = transactionId,
                recipients = participatingKeys.toTypedArray(),
                data = retval,
                phase = Phase.R_BROADCAST
        )


        return PayloadResponse(response).signed(signatureProvider)
    }

}
