/*
 * Request named get_add_device_setup_requests, built from headers plus a list of
 * AddDeviceSetupRequestsBody params and given a 30-second timeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@Keep
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
class AddDeviceSetupRequests(headers: HashMap<String, String>,
                           params: List<AddDeviceSetupRequestsBody>
) : Request("get_add_device_setup_requests", headers, params)
