/*
 * Builds the request_mpc_setup call, passing the headers and MPCSetupRequestBody params to
 * Request, with a 30-second timeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class MPCSetupRequest internal constructor(headers: HashMap<String, String>, params: List<MPCSetupRequestBody>) :
    Request("request_mpc_setup", headers = headers, params = params)
