package com.pritelio.sdk.keys

import androidx.annotation.Keep

/**
 * BIP44 derivation path m/44'/coinType'/account'/change/index.
 */
@Keep
data class DerivationParams(
    val coinType: Int,
    val account: Int,
    val change: Int = 0,
    val index: Int = 0
)
