/*
 * Holds a device status and an optional error, defaulting to not initialized with no error; both
 * are seen only through toString.
 */
package com.pritelio.sdk

import androidx.annotation.Keep
import com.pritelio.sdk.events.PritelioError

@Keep
class Status(
    private val deviceStatus: DeviceStatus = DeviceStatus.NOT_INITIALIZED,
    private val error: PritelioError? = null,
) {
    override fun toString(): String {
        return "Status(deviceStatus=$deviceStatus, error=$error)"
    }
}
