/*
 * Has the same shape as the add-device poll but with the method name "poll_mpc_msg"; it takes
 * MPCMessageRequestBody params and carries a 30-second RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(
    timeout = 30,
    unit = TimeUnit.SECONDS
)
@Keep
internal class PollMPCMessageRequest(
    headers: HashMap<String, String>,
    params: List<MPCMessageRequestBody>
) : Request(
    method = "poll_mpc_msg",
    headers = headers,
    params = params
)
