/*
 * Wraps one MTA response whose byte fields travel as Base64 strings, and decodes them on request
 * with java.util.Base64, which throws IllegalArgumentException on malformed text. The three maps
 * are read by key. Callers first turn a position into a key with gammaProofKey, kGammaKey or
 * kXKey, each bounded by its matching count method.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.Base64

@Keep
data class CMPMTAResponse(
    @SerializedName("GAMMA")
    val GAMMA: String = "",
    @SerializedName("gamma_proofs")
    val gamma_proofs: HashMap<String, String> = hashMapOf(),
    @SerializedName("k_gamma")
    val k_gamma: HashMap<String, CMPK> = hashMapOf(),
    @SerializedName("k_x")
    val k_x: HashMap<String, CMPK> = hashMapOf()
) {

    /**
     * The position follows the HashMap's iteration order, which stays the same only while the map
     * is not modified.
     */
    fun gammaProofKey(index: Int) = gamma_proofs.keys.toList()[index]

    fun gammaProofKeyCount() = gamma_proofs.keys.count()

    fun serializedGAMMA(): ByteArray = Base64.getDecoder().decode(GAMMA)

    fun serializedGammaProof(key: String): ByteArray =
        Base64.getDecoder().decode(gamma_proofs[key])

    /**
     * Returns null rather than throwing when k_gamma has no entry for key, and the k_x getters
     * below do the same for k_x.
     */
    fun serializedKGammaCommitment(key: String): ByteArray? =
        k_gamma[key]?.commitment?.let { Base64.getDecoder().decode(it) }

    fun serializedKGammaMessage(key: String): ByteArray? =
        k_gamma[key]?.message?.let { Base64.getDecoder().decode(it) }

    fun serializedKGammaProof(key: String): ByteArray? =
        k_gamma[key]?.proof?.let { Base64.getDecoder().decode(it) }

    fun serializedKXCommitment(key: String): ByteArray? =
        k_x[key]?.commitment?.let { Base64.getDecoder().decode(it) }

    fun serializedKXMessage(key: String): ByteArray? =
        k_x[key]?.message?.let { Base64.getDecoder().decode(it) }

    fun serializedKXProof(key: String): ByteArray? =
        k_x[key]?.proof?.let { Base64.getDecoder().decode(it) }

    fun kGammaKey(index: Int) =
        k_gamma.keys.toList()[index]

    fun kGammaKeyCount() = k_gamma.keys.count()

    fun kXKey(index: Int) = k_x.keys.toList()[index]

    fun kXKeyCount() = k_x.keys.count()
}
