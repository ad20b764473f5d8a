/*
 * Holds one MPC protocol message, with its JSON field names set by the SerializedName annotations.
 * It replaces the data-class handling of the recipient array, so that two messages with the same
 * recipient list are equal, hash alike and print their recipients.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so a no-argument constructor exists. Absent values fall back to
 * empty strings, an empty recipient array, MPC_ERROR_SETUP and MPC_PROTOCOL_VERSION.
 */
data class MPCResponse(
    @SerializedName("sender") val playerId: String = "",
    @SerializedName("transaction") val transaction: String = "",
    @SerializedName("phase") val phase: Phase = Phase.MPC_ERROR_SETUP,
    @SerializedName("payload") var payload: Any? = null,
    @SerializedName("recipients") val recipients: Array<String> = arrayOf(),
    @SerializedName("metadata") val metaData: MetaData = MetaData(),
    @SerializedName("sig") var signature: String? = null,
    @SerializedName("version") val version: Long = MPC_PROTOCOL_VERSION,
    @SerializedName("cosignerVersion") val cosignerVersion: Long = MPC_PROTOCOL_VERSION
) {

    // Recipients are compared by content, not by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MPCResponse

        if (playerId != other.playerId) return false
        if (transaction != other.transaction) return false
        if (phase != other.phase) return false
        // The payload is compared with its own equals, so an array held in it compares by
        // reference.
        if (payload != other.payload) return false
        if (!recipients.contentEquals(other.recipients)) return false
        if (metaData != other.metaData) return false
        if (signature != other.signature) return false
        if (version != other.version) return false
        return cosignerVersion == other.cosignerVersion
    }

    /**
     * Combines the same fields as equals, using contentHashCode for recipients, so equal messages
     * hash alike.
     */
    override fun hashCode(): Int {
        var result = playerId.hashCode()
        result = 31 * result + transaction.hashCode()
        result = 31 * result + phase.hashCode()
        result = 31 * result + (payload?.hashCode() ?: 0)
        result = 31 * result + recipients.contentHashCode()
        result = 31 * result + metaData.hashCode()
        result = 31 * result + (signature?.hashCode() ?: 0)
        // Adding the Long version widens the sum to Long, and toInt then keeps only its low 32
        // bits.
        result = (31 * result + version).toInt()
        result = (31 * result + cosignerVersion).toInt()
        return result
    }

    override fun toString(): String {
        return "MPCResponse(playerId='$playerId', transaction='$transaction', phase=${phase}, payload=$payload, recipients=${recipients.contentToString()}, metaData=$metaData, signature=$signature, version=$version, cosignerVersion=$cosignerVersion)"
    }
}
