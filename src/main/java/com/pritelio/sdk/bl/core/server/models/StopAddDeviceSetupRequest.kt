/*
 * Request for method "stop_add_device_setup" that sends headers and a list of
 * StopAddDeviceSetupRequestsBody params, annotated with a 30-second RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class StopAddDeviceSetupRequest(
    headers: HashMap<String, String>,
    params: List<StopAddDeviceSetupRequestsBody>,
) : Request(method = "stop_add_device_setup", headers, params)
