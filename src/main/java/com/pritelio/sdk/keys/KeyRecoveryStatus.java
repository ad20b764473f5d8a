/*
 * Three states of a key recovery: downloaded, success and error.
 */
package com.pritelio.sdk.keys;

import androidx.annotation.Keep;

@Keep
public enum  KeyRecoveryStatus {
    DOWNLOADED,
    SUCCESS,
    ERROR
}
