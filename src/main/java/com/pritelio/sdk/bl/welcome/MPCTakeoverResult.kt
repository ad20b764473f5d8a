package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep

import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.FullKey

/**
 * Result of an MPC takeover operation
 */
@Keep
data class MPCTakeoverResult(
    /**
     * Operation success flag
     */
    val success: Boolean,
    /**
     * if MPC takeover doesn't succeed this error will indicate failure reason
     */
    var error: PritelioError? = null,
    /**
     * Full keys resulting from the takeover
     */
    val fullKeysSet: Set<FullKey> = hashSetOf()
)
