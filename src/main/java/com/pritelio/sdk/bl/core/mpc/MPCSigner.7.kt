package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.MPCPoint
import com.pritelio.client.mpcwrapper.models.MPCValidationCommitments
import com.pritelio.client.mpcwrapper.models.MPCValidationData
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * Handles the MPC signature rounds for the configured player, talking to the MPC wrapper.
 */
class MPCSigner @Throws(Exception::class) constructor(
    mpcWrapper: MPCWrapper,
    playerId: String,
    signatureProvider: KeyedSignatureProvider,
    certificateRepository: CertificateRepository,
) {
    private val mpcWrapper: MPCWrapper = mpcWrapper

    private val playerId: String = playerId

    private val certificateRepository: CertificateRepository = certificateRepository

    private val signatureProvider: KeyedSignatureProvider = signatureProvider

    @Throws(Exception::class)
    suspend fun sigValidationStep2(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)

        val keysIds: MutableList<String> = ArrayList()
        val commitmentsData: MutableList<MPCValidationCommitments> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            // Every entry is checked against the certificate repository before any is used; one
            // bad entry throws and nothing is sent to the wrapper. An empty map reaches the
            // wrapper as empty arrays.
            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            if (innerMessage.getValidationCommitments() == null || !innerMessage.getValidationCommitments()!!.isValid) {
                throw InvalidData("missing validationCommitments")
            }
            // Stamps the map key onto the commitment object in place, so the message's own object
            // now carries it and the wrapper can tell which key each entry belongs to.
            innerMessage.getValidationCommitments()!!.keyId = keyId
            commitmentsData.add(innerMessage.getValidationCommitments()!!)
            // keysIds is filled in the same order as commitmentsData, so the ids in the reply line
            // up with the wrapper's input by position.
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep2(transaction, commitmentsData.toTypedArray())

        // Runs before the reply is built, so a failed wrapper result throws instead of being
        // forwarded.
        MPCSignerValidator.checkValidResult(wrapperResponse)

        // Each step names the phase that follows it: 2 to 3, 3 to 4, 4 to 5, and 5 to
        // GET_SIGNATURE.
        val nextMessage = MPCResponse(playerId, transaction, Phase.SIG_VALIDATION_STEP_3, wrapperResponse, keysIds.toTypedArray())

        // The reply is signed with this player's key provider before it is returned.
        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }

    @Throws(Exception::class)
    suspend fun sigValidationStep3(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)


        val keysIds: MutableList<String> = ArrayList()
        val validationsData: MutableList<MPCValidationData> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            if (innerMessage.getValidationData() == null || !innerMessage.getValidationData()!!.isValid) {
                throw InvalidData("missing validationData")
            }

            innerMessage.getValidationData()!!.keyId = keyId
            validationsData.add(innerMessage.getValidationData()!!)
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep3(transaction, validationsData.toTypedArray())

        MPCSignerValidator.checkValidResult(wrapperResponse)

        val nextMessage = MPCResponse(playerId, transaction, Phase.SIG_VALIDATION_STEP_4, wrapperResponse, keysIds.toTypedArray())

        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }

    @Throws(Exception::class)
    suspend fun sigValidationStep4(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)

        val keysIds: MutableList<String> = ArrayList()
        // Step 4 takes commitments, the same type as step 2, not MPCValidationData as in step 3.
        val validationsData: MutableList<MPCValidationCommitments> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            if (innerMessage.getValidationCommitments() == null || !innerMessage.getValidationCommitments()!!.isValid) {
                throw InvalidData("missing validationCommitments")
            }
            innerMessage.getValidationCommitments()!!.keyId = keyId
            validationsData.add(innerMessage.getValidationCommitments()!!)
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep4(transaction, validationsData.toTypedArray())
        MPCSignerValidator.checkValidResult(wrapperResponse)

        val nextMessage = MPCResponse(playerId, transaction, Phase.SIG_VALIDATION_STEP_5, wrapperResponse, keysIds.toTypedArray())

        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }

    @Throws(Exception::class)
    suspend fun sigValidationStep5(message: MPCMessage): PayloadResponse {
        val transaction = MPCSignerValidator.getTransaction(message)
        val innerMessages: Map<String, MPCInnerMessages> = MPCSignerValidator.getInnerMessages(message)

        val keysIds: MutableList<String> = ArrayList()
        val points: MutableList<MPCPoint> = ArrayList()

        for ((keyId, innerMessage) in innerMessages) {

            MPCSignerValidator.checkValidMessage(keyId, innerMessage, certificateRepository)

            // Only presence is checked here; unlike the other steps there is no isValid test on
            // the points.
            if (innerMessage.getPoints() == null) {
                throw InvalidData("missing points")
            }
            innerMessage.getPoints()!!.keyId = keyId
            points.add(innerMessage.getPoints()!!)
            keysIds.add(keyId)
        }

        val wrapperResponse = mpcWrapper.siValidationStep5(transaction, points.toTypedArray())
        MPCSignerValidator.checkValidResult(wrapperResponse)

        val nextMessage = MPCResponse(playerId, transaction, Phase.GET_SIGNATURE, wrapperResponse, keysIds.toTypedArray())

        return PayloadResponse(nextMessage).signed(this.signatureProvider)
    }
}
