/*
 * Request for method "request_end_user_takeover" that sends headers and TakeoverRequestBody
 * params, with a 45-second RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = TakeoverRequest.TIMEOUT, unit = TimeUnit.SECONDS)
@Keep
class TakeoverRequest(
    headers: HashMap<String, String>,
    params: List<TakeoverRequestBody>
) : Request(method = "request_end_user_takeover", headers, params) {
    companion object {
        /**
         * This is a compile-time constant so the class annotation can refer to it, and editing it
         * changes that timeout.
         */
        const val TIMEOUT = 45
    }
}
