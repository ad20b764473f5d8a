/*
 * Fixes the method name "poll_add_device_msg" and passes the headers and the MPCMessageRequestBody
 * list unchanged to Request; the class carries a 30-second RequestTimeout.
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
internal class PollAddDeviceMessageRequest(
    headers: HashMap<String, String>,
    params: List<MPCMessageRequestBody>
) : Request(
    method = "poll_add_device_msg",
    headers = headers,
    params = params
)
