/*
 * Pairs a key ID with its list of players and finds the player that belongs to a given device.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class SignerClique(
    @SerializedName("keyId") val keyId: String = "",
    @SerializedName("players" ) val players: ArrayList<MPCPlayer> = arrayListOf()) {

    fun findMyDeviceId(deviceId: String): MPCPlayer? {
        var result: MPCPlayer? = null
        // The loop never stops early, so if several players match, the last one wins; if none
        // match, the result is null.
        players.forEach { player ->
            if (player.isMyDeviceId(deviceId)) {
                result = player
            }
        }
        return result
    }
}
