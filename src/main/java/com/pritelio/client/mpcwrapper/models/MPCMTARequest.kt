/*
 * Carries a key id, three strings, one MPCCoordinate and a list of strings from JSON. isValid
 * checks that these are present, and each serialized method passes one value through
 * fromHexToBinaryArray to get a byte array.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCMTARequest(@SerializedName("keyid")
                         var keyId: String = "",
                         @SerializedName("paillier_coprime_zkp")
                         val paillier_coprime_zkp: String = "",
                         @SerializedName("paillier_factorization_zkpok")
                         val paillier_factorization_zkpok: MPCCoordinate = MPCCoordinate(),
                         @SerializedName("paillier_public_key")
                         val paillier_public_key: String = "",
                         @SerializedName("MtA_messages")
						 val mtaMessages: ArrayList<String> = ArrayList()) {


	/**
	 * Needs every field but keyId to be filled; whether the coordinate counts as empty is left to
	 * its own isEmpty.
	 */
	fun isValid() = paillier_coprime_zkp.isNotEmpty() && !paillier_factorization_zkpok.isEmpty() && paillier_public_key.isNotEmpty() && mtaMessages.isNotEmpty()

	/**
	 * Keeps list order, so the nth byte array matches the nth string; an empty list gives an empty
	 * array.
	 */
	fun serializedMtaMessages(): Array<ByteArray> = mtaMessages.map { it.fromHexToBinaryArray() }.toTypedArray()

	fun serializedCoprime(): ByteArray = paillier_coprime_zkp.fromHexToBinaryArray()

	fun serializedPublicKey(): ByteArray = paillier_public_key.fromHexToBinaryArray()

	fun serializedX(): ByteArray = paillier_factorization_zkpok.x.fromHexToBinaryArray()

	fun serializedY(): ByteArray = paillier_factorization_zkpok.y.fromHexToBinaryArray()

}
