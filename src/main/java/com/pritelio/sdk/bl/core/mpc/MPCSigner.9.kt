package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.MPCAck
import com.pritelio.client.mpcwrapper.models.MPCCommitments
import com.pritelio.client.mpcwrapper.models.MPCSignatureCommitment
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider

/**
 * Runs one MPC phase per call: every inner message is checked first, and any failure throws before
 * the wrapper sees the batch, so a rejected payload is never partly stored.
 */
internal class MPCSigner(
    context: Context,
    val deviceId: String,
    private val mpcWrapper: MPCWrapper,
    private val signatureProvider: KeyedSignatureProvider,
    private val certificateRepository: CertificateRepository = CertificateRepo(context, deviceId)
) {
    /**
     * Used as the sender of every response, so it must be set before any phase handler runs, or
     * reading it throws.
     */
    lateinit var playerId: String
        private set

    var isDestoryed: Boolean = false
        private set

    var pairToBackUp: ArrayList<MPCKey> = arrayListOf()

    suspend fun storeShareCommitments(payload: MPCMessage): PayloadResponse {
        val tx = MPCSignerValidator.getTransaction(payload)
        val msgs = MPCSignerValidator.getInnerMessages(payload)
        val ids = arrayListOf<String>()
        val commitments = arrayListOf<MPCCommitments>()
        msgs.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            val c = it.value.commitments ?: throw InvalidData("Missing commitments")
            if (!c.isValid) throw InvalidData("Missing commitments")
            // Tags each commitment with its message key; ids gets the same keys in the same order
            // for payloadIds.
            c.keyId = it.key
            commitments.add(c)
            ids.add(it.key)
        }
        val ack =
            mpcWrapper.storeShareCommitments(tx, commitments.toTypedArray())
        // An empty ack counts as failure here, unlike the other phases, which use
        // checkValidResult.
        if (ack.isNullOrEmpty()) throw InvalidResponse
        val response = MPCResponse(
            sender = playerId,
            tx = tx,
            status = Phase.GET_SHARES,
            ack = MPCAck(ack, tx),
            payloadIds = ids.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    suspend fun storeSignatureCommitments(payload: MPCMessage): PayloadResponse {
        val tx = MPCSignerValidator.getTransaction(payload)
        val msgs = MPCSignerValidator.getInnerMessages(payload)
        val ids = arrayListOf<String>()
        val commitments = arrayListOf<MPCSignatureCommitment>()
        // Overwritten by each message, so the wrapper gets the version of the last message; with
        // no messages it stays at the minimum.
        var version: Int = MPC_MIN_VERSION.toInt()
        msgs.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            version = MPCSignerValidator.checkVersion(it.value)
            val c = it.value.signatureCommitments
                ?: throw InvalidData("Missing signature commitments")
            if (!c.isValid) throw InvalidData("Missing signature commitments")
            c.keyId = it.key
            // Commitments from all messages are flattened into one list; a single invalid entry
            // rejects the whole payload.
            c.commitments.forEach { sc ->
                if (sc.isValid) {
                    commitments.add(sc)
                } else throw InvalidData("Missing signature commitments")
            }
            ids.add(it.key)
        }

        val ack =
            mpcWrapper.storeSignatureCommitments(tx, commitments.toTypedArray(), version)
        MPCSignerValidator.checkValidResult(ack)
        val response = MPCResponse(
            sender = playerId,
            tx = tx,
            status = Phase.GAMMA_BROADCAST,
            ack = ack,
            payloadIds = ids.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    suspend fun verifyCMPSetupProofs(payload: MPCMessage): PayloadResponse {
        val tx = MPCSignerValidator.getTransaction(payload)
        val msgs = MPCSignerValidator.getInnerMessages(payload)
        val ids = arrayListOf<String>()
        val cmpProofs = arrayListOf<CMPProofs>()
        msgs.forEach {
            MPCSignerValidator.checkValidMessage(it.key, it.value, certificateRepository)
            val p = it.value.cmpProofs ?: throw InvalidData("Missing proofs")
            if (!p.isValid) throw InvalidData("Missing proofs")
            p.keyId = it.key
            cmpProofs.add(p)
            ids.add(it.key)
        }
        val ack = mpcWrapper.verifySetupProofs(tx, cmpProofs.toTypedArray())
        MPCSignerValidator.checkValidResult(ack)

        val response = MPCResponse(
            sender = playerId,
            tx = tx,
            status = Phase.CREATE_CMP_SECRET,
            ack = ack,
            payloadIds = ids.toTypedArray()
        )
        return PayloadResponse(response).signed(signatureProvider)
    }

    /**
     * Forwards directly to the wrapper, with no message validation and no signed response.
     */
    fun cancelKeyCreation(keyId: String) {
        mpcWrapper.cancelKeyCreation(keyId)
    }

}
