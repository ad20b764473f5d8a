/*
 * Wraps ProvisionAddDeviceSetupRequestBody params in a Request with the method
 * "request_provision_add_device_setup"; unlike the two poll requests it is public, and it carries
 * a 30-second RequestTimeout.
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
class ProvisionAddDeviceSetupRequest(
    headers: HashMap<String, String>,
    params: List<ProvisionAddDeviceSetupRequestBody>
) : Request(
    method = "request_provision_add_device_setup",
    headers = headers,
    params = params
)
