/*
 * Models a signing transaction. Its MPC fields come from the parent class, while phase, issue
 * time, MPC flag, device id and status are its own Gson-mapped fields. isValid checks these in
 * order: the id, then a key id or discovery keys, then players or discovery keys, then the lazily
 * parsed metadata. It logs the first failing check and stops there. Equality and hashing use only
 * the five constructor fields.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.client.mpcwrapper.models.MPCTransaction
import com.pritelio.sdk.bl.core.mpc.Phase
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.annotations.SerializedName

data class Transaction(
    @SerializedName("phase") val phase: Phase = Phase.MPC_START_SIGNING,
    @SerializedName("iat") override var iat: Long = 0,
    @SerializedName("isMpc") var isMPC: Boolean = false,
    @SerializedName("deviceId") override var deviceId: String = "",
    @SerializedName("status") var status: SigningStatus = SigningStatus.SIGNED_BY_CLIENT
) : MPCTransaction(), TransactionItem {

    /**
     * Gson skips the delegate field. Metadata is parsed from the inherited metadata JSON once, on
     * first read, so later changes to that JSON are not seen.
     */
    @delegate:Transient
    override val metadata by lazy { TxMetaData.fromJson(transactionMetaData.txMetaData) }

    /**
     * Recomputed on each read from the key ids of the cliques that contain this deviceId, so it
     * follows later changes to deviceId.
     */
    override val discoveryKeyIds: List<String>
        get() = (signerCliques.mapNotNull {
            if (!(it.findMyDeviceId(deviceId) == null))
                it.keyId
            else
                null
        }).toList()

    override fun isValid(): Boolean {
        if (id.isEmpty()) {
            Logger.e("$deviceId - Transaction: Missing transaction id")
            return false
        }
        Logger.i("$deviceId - Transaction: Validating transaction of type:${metadata.transactionType} txId: ${id} status:$status")
        // An empty keyId still passes when the device sits in some clique; for example, no keyId
        // but one matching clique gives one discovery id.
        if (keyId.isEmpty() && discoveryKeyIds.isEmpty()) {
            Logger.e("$deviceId - Transaction: txId:${id} - Missing keyId, discoveryKeyIds also empty")
            return false
        }
        // Players may likewise be empty when at least one discovery key id exists.
        if (players.isEmpty() && discoveryKeyIds.isEmpty()) {
            Logger.e("$deviceId - Transaction: txId:${id} - Missing players, discoveryKeyIds also empty")
            return false
        }
        if (!metadata.isValid()) {
            Logger.e("$deviceId - Transaction: txId:${id} - Metadata is not valid")
            return false
        }
        return true
    }

    /**
     * Inherited fields such as id are not compared, so two transactions with different ids but the
     * same five fields are equal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Transaction) return false

        if (phase != other.phase) return false
        if (iat != other.iat) return false
        if (isMPC != other.isMPC) return false
        if (deviceId != other.deviceId) return false
        if (status != other.status) return false

        return true
    }

    override fun hashCode(): Int {
        var result = phase.hashCode()
        result = 31 * result + iat.hashCode()
        result = 31 * result + (if (isMPC) 1 else 0)
        result = 31 * result + deviceId.hashCode()
        result = 31 * result + status.hashCode()
        return result
    }

    /**
     * Metadata is checked against the policy service certificate, while the payload uses the
     * signing service certificate.
     */
    override fun metadataVerificationCertificate(): CertificateType = CertificateType.PolicyService

    override fun payloadVerificationCertificate(): CertificateType = CertificateType.SigningService
}
