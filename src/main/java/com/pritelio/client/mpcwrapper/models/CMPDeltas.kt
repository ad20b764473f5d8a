/*
 * Gson-mapped message carrying an array of CMPDelta entries with a transaction id and key id.
 * Index accessors forward to the matching CMPDelta's serializers, isValid gates use, and equality
 * compares the array by content.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPDeltas(
    @SerializedName("deltas")
    val deltas: Array<CMPDelta> = emptyArray(),
    @SerializedName("txid")
    val txId: String = "",
    @SerializedName("keyid")
    var keyId: String = ""
) {
    @Keep
    fun deltasCount(): Int =
        deltas.size

    /**
     * Index i must lie in 0 until deltasCount(), otherwise the array access throws; the same holds
     * for the two accessors below.
     */
    @Keep
    fun serializedDelta(i: Int): ByteArray =
        deltas[i].serializedDelta()

    @Keep
    fun serializedDeltaProof(i: Int): ByteArray =
        deltas[i].serializedDeltaProof()

    @Keep
    fun serializedDELTA(i: Int): ByteArray =
        deltas[i].serializedDELTA()

    /**
     * False when deltas is empty or txId is blank, so a txId of only spaces gives false.
     */
    fun isValid(): Boolean =
        !((deltas.isEmpty()) or txId.isBlank())

    /**
     * Compares deltas by content plus txId; keyId is left out, so two instances differing only in
     * keyId are equal, and hashCode matches that.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as CMPDeltas

        if (!deltas.contentEquals(other.deltas)) return false
        if (txId != other.txId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = deltas.contentHashCode()
        result = 31 * result + txId.hashCode()
        return result
    }
}
