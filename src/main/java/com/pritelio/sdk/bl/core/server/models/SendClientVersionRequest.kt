/*
 * Fixes the method name "send_client_version" and passes the headers and ClientVersionBody params
 * unchanged to Request, with a 30-second RequestTimeout.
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
class SendClientVersionRequest(
    headers: HashMap<String, String>,
    params: List<ClientVersionBody>
) : Request(
    method = "send_client_version",
    headers = headers,
    params = params
)
