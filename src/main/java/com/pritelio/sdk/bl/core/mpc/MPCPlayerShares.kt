/*
 * Holds Gson-mapped share strings keyed by player; the holder is valid only when at least one
 * entry exists.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class MPCPlayerShares(
    @SerializedName("playerShares")
    val playerShares: Map<String, String> = HashMap(),
) {
    val isValid: Boolean get() = playerShares.isNotEmpty()
}
