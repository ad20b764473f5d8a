/*
 * Models an MPC protocol message that Gson deserializes, with defaults so absent fields become
 * empty, zero, the MPC_ERROR_SETUP phase or the UNKNOWN type. The message's type and phase
 * together choose which certificate verifies its metadata and which verifies its payload. The two
 * verifier methods pass those choices to ServiceLocator to get JWT verifiers. Both choices are
 * null for messages outside signing, derived setup and add-device.
 */
package com.pritelio.sdk.bl.core.mpc

import androidx.annotation.Keep
import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.extensions.HasPayload
import com.pritelio.sdk.bl.core.extensions.JWTVerifier
import com.pritelio.sdk.bl.core.storage.CertificateType
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.annotations.SerializedName

@Keep
data class MPCMessagePayload(
    @SerializedName("phase")
    val phase: Phase = Phase.MPC_ERROR_SETUP,
    @SerializedName("keyId")
    val keyId: String = "",
    @SerializedName("newKeyId")
    val newKeyId: String = "",
    @SerializedName("t")
    val t: Long = 0,
    @SerializedName("algorithm")
    val algorithm: Int = 0,
    @SerializedName("players")
    val players: ArrayList<MPCPlayer> = arrayListOf(),
    @SerializedName("newPlayers")
    val newPlayers: ArrayList<MPCPlayer> = arrayListOf(),
    @SerializedName("transaction")
    val transaction: String = "",
    @SerializedName("recipients")
    val recipients: ArrayList<String> = arrayListOf(),
    @SerializedName("messages")
    val messages: HashMap<String, MPCInnerMessages> = hashMapOf(),
    @SerializedName("type")
    val type: MessageType = MessageType.UNKNOWN,
    @SerializedName("signature")
    val signature: String = "",
    @SerializedName("ttl")
    val ttl: Long = 0,
    @SerializedName("tenantId")
    val tenantId: String = "",
    @SerializedName("newAlgorithm")
    val newAlgorithm: Int = 0,
) : HasPayload {
    override fun metadataVerificationCertificate(): CertificateType? {
        // Signing messages (matched by type or phase), derived setup and add-device check their
        // metadata against PolicyService. Every other message returns null.
        val certificateType = if (type in MPCMessage.Companion.typesOfSigningMessages ||
            phase in MPCMessage.Companion.phasesOfSigningMessages || phase == Phase.MPC_START_DERIVED_SETUP ||
            phase == Phase.MPC_START_ADD_DEVICE
            ) CertificateType.PolicyService else null
        Logger.i("metadata certificate type:$certificateType")
        return certificateType
    }

    /**
     * Signing membership is tested before the phase, so a signing-type message in
     * MPC_START_DERIVED_SETUP still gets SigningService. Only non-signing derived setup and
     * add-device messages get NCKMSService.
     */
    override fun payloadVerificationCertificate(): CertificateType? {
        val certificateType =
            if (type in MPCMessage.Companion.typesOfSigningMessages ||
                phase in MPCMessage.Companion.phasesOfSigningMessages
            ) CertificateType.SigningService
            else when (phase) {
                Phase.MPC_START_DERIVED_SETUP,
                Phase.MPC_START_ADD_DEVICE -> CertificateType.NCKMSService
                else -> null
            }
        Logger.i("payload certificate type:$certificateType")
        return certificateType
    }

    /**
     * Recomputes and logs the certificate choice on each call, then passes it to ServiceLocator
     * even when it is null.
     */
    override fun metadataPayloadVerifier(): JWTVerifier? {
        return ServiceLocator.getInstance().metadataPayloadVerifier(metadataVerificationCertificate())
    }

    /**
     * Follows the same pattern as metadataPayloadVerifier, but for the payload certificate.
     */
    override fun payloadVerifier(): JWTVerifier? {
        return ServiceLocator.getInstance().payloadVerifier(payloadVerificationCertificate())
    }
}
