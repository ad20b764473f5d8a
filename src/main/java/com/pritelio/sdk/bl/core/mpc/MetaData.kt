package com.pritelio.sdk.bl.core.mpc

import com.google.gson.annotations.SerializedName

/**
 * Metadata attached to an MPC response.
 */
data class MetaData(
    @SerializedName("immediate")
    val immediate: Boolean = false
)
