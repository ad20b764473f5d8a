package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep

import com.pritelio.sdk.keys.KeyDescriptor

import java.util.ArrayList

/**
 * Result of a recovery operation
 */
@Keep
data class MPCRecoveryResult(
    /**
     * Recovery success flag
     */
    val success: Boolean,
    /**
     * Error occurred during recovery operation, null if no error
     */
    val error: MPCRecoveryError? = null,
    /**
     * Recovered key descriptors
     */
    val keyDescriptors: ArrayList<KeyDescriptor>? = null
)
