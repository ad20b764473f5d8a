/*
 * Eight key states, covering initiation, setup and ready, plus stopped, timeout and error.
 */
package com.pritelio.sdk.keys;

import androidx.annotation.Keep;

@Keep
public enum  KeyStatus {
    INITIATED,
    REQUESTED_SETUP,
    SETUP,
    SETUP_COMPLETE,
    READY,
    STOPPED,
    TIMEOUT,
    ERROR
}
