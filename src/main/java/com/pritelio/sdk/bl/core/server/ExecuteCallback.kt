package com.pritelio.sdk.bl.core.server

import kotlinx.coroutines.CancellableContinuation

/**
 * Completes a service call. It gets the parsed answer, or null on a timeout or when nothing could
 * be parsed; [TimeoutInterceptor.handleResponse] stops the timer and turns it into the Response for
 * [method], and the service resumes [continuation] with it (only once, later calls are logged).
 */
internal class ExecuteCallback<T>(
    private val service: ApiServiceImpl,
    private val continuation: CancellableContinuation<in Response<T>>,
    private val timeoutInterceptor: TimeoutInterceptor,
    private val method: String,
) : (Api.Result<T>?) -> Unit {
    override fun invoke(result: Api.Result<T>?) {
        service.resume(continuation, timeoutInterceptor.handleResponse(method, result))
    }
}
