/*
 * Three states a device can be in around initialization.
 */
package com.pritelio.sdk;

import androidx.annotation.Keep;

@Keep
public enum DeviceStatus {
    NOT_INITIALIZED,
    INITIALIZED,
    FAILED_TO_INITIALIZE
}
