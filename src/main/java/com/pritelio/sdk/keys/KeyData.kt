package com.pritelio.sdk.keys

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioError

/**
 * The derived asset key (hex), or the error when the derivation failed.
 */
@Keep
data class KeyData(
    val privateKey: String? = null,
    val error: PritelioError? = null
)
