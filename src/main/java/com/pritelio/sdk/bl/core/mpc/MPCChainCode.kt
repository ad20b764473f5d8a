/*
 * Gson model holding an optional chaincode string, which is null when absent.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

data class MPCChainCode(
    @SerializedName("chaincode")
    val chaincode: String? = null,
)
