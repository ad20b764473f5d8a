/*
 * Builds the request_mpc_add_device call, passing the headers and MPCAddDeviceRequestBody params
 * to Request, with a 30-second timeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class MPCAddDeviceRequest internal constructor(headers: HashMap<String, String>, params: List<MPCAddDeviceRequestBody>) :
    Request("request_mpc_add_device", headers = headers, params = params)
