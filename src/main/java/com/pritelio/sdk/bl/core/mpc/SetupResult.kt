/*
 * Sealed set of setup outcomes, where each subclass carries only its own payload and passes a
 * fixed name string up to the shared name property.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.preferences.base.PasswordError

sealed class SetupResult(val name :String) {
    class SUCCESS(val backupPair: ArrayList<MPCKey>) : SetupResult("SUCCESS")
    class FAILURE(val message: String) : SetupResult("FAILURE")
    class CANCELLED(val passwordError: PasswordError? = null) : SetupResult("CANCELLED")
    object NoFirstMessage : SetupResult("NoFirstMessage")
    class Timeout(val duration: Long) : SetupResult("Timeout")
}
