package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName
import java.util.ArrayList
import java.util.HashMap

/** CMPLargeFactorsProofs  is an object that contain the proofs.
In,CMPLargeFactorsProofs object : The data dictionary should be decoded by the following: {"key": value -> proof: hex}
  key -- The id describing to which the proof relates
 */
@Keep
data class CMPLargeFactorsProofs(
    @SerializedName("keyid")
    var keyId: String = "",
    // We create a dictionary.  For each key[string],
    // we associate the proof as a hex string.
    // decode the hex value before sending to the MPC function
    @SerializedName("large_factors_proofs")
    val large_factors_proofs: HashMap<String, String> = HashMap() // hex

) {
    /**
     * Builds a new list of the keys, so changing it leaves the map untouched.
     */
    @Keep
    fun getLargeProofsKeys() =
        large_factors_proofs.keys.toCollection(ArrayList())

    @Keep
    fun serializedProof(key: String): ByteArray? {
        // Returns null when the key is absent. A present value is a hex string converted to bytes.
        return large_factors_proofs[key]?.fromHexToBinaryArray()
    }

    @Keep
    fun getLargeProofsKeysCount(): Int =
        large_factors_proofs.keys.size

    /**
     * keyId is not checked. Only a non-empty proof map counts as valid.
     */
    fun isValid(): Boolean =
        !large_factors_proofs.isEmpty()

    /**
     * Unlike the delta and signature models, keyId takes part in equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CMPLargeFactorsProofs) return false

        return !(keyId != other.keyId ||
                large_factors_proofs != other.large_factors_proofs)
    }

    override fun hashCode(): Int {
        var result = keyId.hashCode()
        result = 31 * result + large_factors_proofs.hashCode()
        return result
    }
}
