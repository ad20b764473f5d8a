/*
 * Outcome of a key backup, either success or error.
 */
package com.pritelio.sdk.keys;

import androidx.annotation.Keep;

@Keep
public enum  KeyBackupStatus {
    SUCCESS,
    ERROR
}
