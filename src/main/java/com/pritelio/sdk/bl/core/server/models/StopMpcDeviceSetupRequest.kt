/*
 * Request for method "stop_mpc_device_setup" with a 30-second RequestTimeout; only headers are
 * passed, so Request gets no params argument.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class StopMpcDeviceSetupRequest(
    headers: HashMap<String, String>
) : Request(method = "stop_mpc_device_setup", headers = headers)
