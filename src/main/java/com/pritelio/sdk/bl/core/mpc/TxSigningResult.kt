/*
 * Sealed set of signing outcomes; every subclass carries the txId it refers to, plus a signature
 * on success, a duration on timeout or an optional password error on cancel.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.PasswordError

sealed class TxSigningResult(val name:String) {
    class SUCCESS (val txId: String, val signature: String) : TxSigningResult("SUCCESS")
    class STARTED (val txId: String) : TxSigningResult("STARTED")
    class PENDING (val txId: String) : TxSigningResult("PENDING")
    class CANCELLED(val txId: String, val passwordError: PasswordError? = null) : TxSigningResult("CANCELLED")
    class FAILURE(val txId: String) : TxSigningResult("FAILURE")
    class Timeout(val txId: String, val duration: Long) : TxSigningResult("Timeout")
}
