/*
 * Coroutine exception handler tied to one Auth. Any exception that escapes a coroutine using it is
 * logged with the Auth's current step name and then reported to the Auth's callback as a failure.
 */
package com.pritelio.sdk.bl.auth

import com.pritelio.sdk.bl.logger.Logger
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class AuthExceptionHandler(private val auth: Auth) : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        Logger.e("exception during auth step:" + auth.currentStepName, exception)
        // Failure is reported here after logging, so callers learn of it even though the exception
        // itself is swallowed.
        auth.callback(false)

    }
}
