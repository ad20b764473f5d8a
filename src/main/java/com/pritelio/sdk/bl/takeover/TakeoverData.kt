/*
 * Gson-mapped takeover payload: a chain code and sets of cloud key shares keyed by string.
 */
package com.pritelio.sdk.bl.takeover

import com.google.gson.annotations.SerializedName

internal data class TakeoverData(
    @SerializedName("chainCode")
    var chainCode: String,
    @SerializedName("cloudKeyShares")
    val cloudKeyShares: Map<String, Set<String>>
)
