/*
 * Holds three Base64 strings for a delta step and decodes each one to bytes on demand with the JDK
 * basic decoder.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.util.Base64

@Keep
data class CMPDelta(
    @SerializedName("DELTA")
    val DELTA: String = "",
    @SerializedName("delta")
    val delta: String = "",
    @SerializedName("delta_proof")
    val delta_proof: String = ""
) {

    /**
     * Decoding runs again on every call and is not cached. Characters outside the basic Base64
     * alphabet, such as URL-safe '-' or '_', make decode throw IllegalArgumentException.
     */
    fun serializedDELTA(): ByteArray {
        return Base64.getDecoder().decode(DELTA)
    }

    fun serializedDelta(): ByteArray {
        return Base64.getDecoder().decode(delta)
    }

    fun serializedDeltaProof(): ByteArray {
        return Base64.getDecoder().decode(delta_proof)
    }

}
