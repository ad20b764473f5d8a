package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.getPrefix
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class MPCPlayer(@SerializedName("id")
					 val id: String = "",
					 @SerializedName("type")
					 val type: MPCPlayerType = MPCPlayerType.NONE) : Serializable {

	/**
	 * Computed from id on each read, so it holds no state that serialization could lose.
	 */
	val playerId get() = java.lang.Long.parseLong(id.getPrefix(12), 16).toString()

	// High 32 bits: byte-reversed device id prefix; low 32 bits: byte-reversed key id prefix
	fun getCloudPlayerId(keyId: String): Long {
		// For example, prefix "01020304" becomes 0x04030201. The mask keeps a high bit from
		// sign-extending.
		val keyIdPrefix = Integer.reverseBytes(java.lang.Long.parseUnsignedLong(keyId.getPrefix(8), 16).toInt()).toLong().and(0xffffffff)
		val deviceIdPrefix = Integer.reverseBytes(java.lang.Long.parseUnsignedLong(id.getPrefix(8), 16).toInt()).toLong().and(0xffffffff)

		return keyIdPrefix or deviceIdPrefix.shl(32)
	}


	fun isMyDeviceId(deviceId: String) = id == deviceId
}
