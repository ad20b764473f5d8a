/*
 * Runs the given Auth's continueStep and suspends until it returns.
 */
package com.pritelio.sdk.bl.auth

internal suspend fun runAuthenticate(auth: Auth) {
    auth.continueStep()
}
