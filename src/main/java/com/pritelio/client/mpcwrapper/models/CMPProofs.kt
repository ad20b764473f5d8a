package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

/*
* This is a data object to store and transport the CMP Zero Knowledge Proofs.
* proofs [CMPProof] Is the mandator data member.
* keyId [String] is Optional component use it to set the keyId, for later use.
* The proofs are valid only when none of their data members is blank.
* Proof is expected to keep it data in Hexadecimal string format.
* */
@Keep
data class CMPProofs(
    // ZK Proofs, MUST HAVE
    @SerializedName("proofs")
    val proofs: CMPProof = CMPProof(),

    // keyid Is optional.
    // It may NOT be set when creating a blank array.
    @SerializedName("keyid")
    var keyId: String = "",
) {
    
    /**
     * Only the proof fields are checked; a blank keyId still counts as valid.
     */
    fun isValid(): Boolean{ // Verify data in it own context.
        
        return proofs.isValid()
    }
    
    @Keep
    fun seralizedRingPedersenZKP(): ByteArray{
        // Each of these calls decodes the stored hex string again, with no caching. Validity is
        // not checked first, so call isValid() before serializing.
        return this.proofs.ring_pedersen_param_zkp.fromHexToBinaryArray()
    }
    
    @Keep
    fun serializedPaillierBlumZKP(): ByteArray{
        return this.proofs.paillier_blum_zkp.fromHexToBinaryArray()
    }
    
    @Keep
    fun serializedSchnorrS(): ByteArray{
        return this.proofs.schnorr_s.fromHexToBinaryArray()
    }

}
