/*
 * Holds the five string fields of a decommitment, named to match their JSON keys, and reports
 * whether all of them are filled.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CMPDecommitment(
    @SerializedName("R")
    val R: String = "",
    @SerializedName("X")
    val X: String = "",
    @SerializedName("paillier_public_key")
    val paillier_public_key: String = "",
    @SerializedName("ring_pedersen_public_key")
    val ring_pedersen_public_key: String = "",
    @SerializedName("seed")
    val seed: String = ""
) {

    /**
     * True only when none of the five is blank, so a single empty or whitespace-only field, such
     * as a default seed, makes it false.
     */
    fun isValid(): Boolean {
        return arrayOf(X, R, paillier_public_key, ring_pedersen_public_key, seed).all { !it.isBlank() }
    }

}
