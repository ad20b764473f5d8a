/*
 * Request named request_add_device_setup, built from headers alone and given a 30-second timeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@Keep
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
class AddDeviceSetupRequest(headers: HashMap<String, String>) : Request("request_add_device_setup", headers)
