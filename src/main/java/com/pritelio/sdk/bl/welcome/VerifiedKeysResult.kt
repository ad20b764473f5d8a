/*
 * Pairs a list of verified results, empty by default, with an optional recovery error.
 */
package com.pritelio.sdk.bl.welcome

import androidx.annotation.Keep

@Keep
internal data class VerifiedKeysResult(val verifiedKeys: ArrayList<VerifiedDecryptedValueResult> = arrayListOf(),
                                val error: MPCRecoveryError? = null)
