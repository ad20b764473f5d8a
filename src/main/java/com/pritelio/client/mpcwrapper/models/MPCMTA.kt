/*
 * Holds a key id and two string fields read from JSON by Gson, and returns each of the two strings
 * as a byte array through fromHexToBinaryArray.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName

@Keep
data class MPCMTA(@SerializedName("keyid")
                  var keyId: String = "",
				  @SerializedName("k_to_gamma_MtA__msg2")
                  val gammaMta: String = "",
				  @SerializedName("k_to_w_MtA__msg2")
                  val wMta: String = "") {

	/**
	 * Empty when either string is empty; keyId is not checked.
	 */
	fun isEmpty() = gammaMta.isEmpty() || wMta.isEmpty()

	@Keep
	fun serializedGammaMta(): ByteArray = gammaMta.fromHexToBinaryArray()

	@Keep
	fun serializedWMta(): ByteArray = wMta.fromHexToBinaryArray()

}
