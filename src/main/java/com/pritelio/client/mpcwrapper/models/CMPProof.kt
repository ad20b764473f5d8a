package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty string, so a default-constructed proof never passes isValid().
 */
@Keep
data class CMPProof(
    // The string format is serialized binary format in hexadecimal format (Big Edian).
    @SerializedName("paillier_blum_zkp")
    val paillier_blum_zkp: String = "",
    // The string format is serialized binary format in hexadecimal format (Big Edian).
    @SerializedName("ring_pedersen_param_zkp")
    val ring_pedersen_param_zkp: String = "",
    // The string format is serialized binary format in hexadecimal format (Big Edian).
    @SerializedName("schnorr_s")
    val schnorr_s: String = ""
) {
    
    /**
    * The proof is valid only when none of its data members is blank.
    * @return [Boolean] TRUE is valid, FALSE if invalid.
    **/
    fun isValid(): Boolean{ // Verify data in it own context.
        var isValid = true
        arrayOf(paillier_blum_zkp,
                ring_pedersen_param_zkp,
                schnorr_s).forEach{
                    // Once one field is blank, the flag stays false for the rest of the loop.
                    // Whitespace-only counts as blank.
                    if (isValid && it.isNotBlank()){
                        isValid = true
                    }else{
                        isValid = false
                    }
                }
        
        return isValid
    }

}
