package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

import java.util.ArrayList
import java.util.HashMap

/*
* This is a data object to store and transport the CMP Shares.
* keyId [String] is Optional component use it to set the keyId, for later use.
* shares [HashMap<String, String>] Is the mandator data member.
* Shares without a public key or without any entry are invalid.
* Shares is expected to keep it data in Hexadecimal string format.
* */
@Keep
class CMPShares(
    // keyid Is optional.
    // It MAY NOT be set when creating a blank array.
    @SerializedName("keyid")
    var keyId: String = "",

    // algorithm Is optional.
    @SerializedName("algorithm")
    val algorithm: Int = 0,

    // The string format is serialized binary data in hexadecimal format (Big Edian).
    @SerializedName("public_key")
    val publicKey: String = "",

    // Each share is serialized binary data in hexadecimal format (Big Edian).
    @SerializedName("shares") val shares: HashMap<String, String> = HashMap(),

    // api rest `t` paramter.
    @SerializedName("t")
    val t: Long = 0,

    // TTL used in the api rest call.
    @SerializedName("ttl")
    val ttl: Long = 0
) {

    /**
     * Returns a new list, so later changes to shares do not show up in it. The order follows
     * HashMap iteration, not insertion order.
     */
    @Keep
    fun getShareKeys(): ArrayList<String> = shares.keys.toCollection(ArrayList())

    @Keep
    fun getShareKeysCount(): Int = shares.keys.size

    /**
     * Shares are valid only with a non-blank public key and at least one share.
     * @return [Boolean] TRUE is valid, FALSE if invalid.
     **/
    fun isValid(): Boolean { // Verify data in it own context.
        // Only the key count is checked here, so a share whose value is blank still passes. The
        // public key must hold a non-whitespace character.
        if (publicKey.isNotBlank() && shares.keys.size > 0) return true
        return false
    }

    @Keep
    fun serializedPublicKey(): ByteArray {
        return this.publicKey.fromHexToBinaryArray()
    }

    /**
     * Returns null when the key is absent. A present key has its value decoded from hex.
     */
    @Keep
    fun serializedShare(key: String): ByteArray? = shares[key]?.fromHexToBinaryArray()

}
