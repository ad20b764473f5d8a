/*
 * Carries BIP-44 path values for Gson; change and index default to 0 when the constructor omits
 * them.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Bip44DerivationParams(
    @SerializedName("coinType")
    val coinType: Int,
    @SerializedName("account")
    val account: Int,
    @SerializedName("change")
    val change: Int = 0,
    @SerializedName("index")
    val index: Int = 0
)
