/*
 * Takeover states: initiated, cloud shares requested and verified, success, timeout and error.
 */
package com.pritelio.sdk.keys;

import androidx.annotation.Keep;

@Keep
public enum KeyTakeoverStatus {
    INITIATED,
    CLOUD_SHARES_REQUESTED,
    CLOUD_SHARES_VERIFIED,
    SUCCESS,
    TIMEOUT,
    ERROR
}
