/*
 * Flags describing how a transaction ended, all defaulting to false or null; toString keeps the
 * data class's default format.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.PasswordError

data class TransactionResultParameters(
    val isTimeout: Boolean = false,
    val isCancelled: Boolean = false,
    val passwordError: PasswordError? = null
) {
    override fun toString(): String {
        return "TransactionResultParameters(isTimeout=$isTimeout, isCancelled=$isCancelled, passwordError=$passwordError)"
    }
}
