/*
 * Turns players into id strings by type and drops NONE players; cloud ids also depend on keyId.
 */
@file:JvmName("MPCPlayerKt")

package com.pritelio.client.mpcwrapper.models

fun ArrayList<MPCPlayer>.toPlayerIds(keyId: String): ArrayList<String> = mapNotNullTo(ArrayList()) {
	when (it.type) {
		MPCPlayerType.MOBILE, MPCPlayerType.ENDUSER -> it.playerId
		MPCPlayerType.CLOUD -> it.getCloudPlayerId(keyId).toString()
		MPCPlayerType.NONE -> null
	}
}
