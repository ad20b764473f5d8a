/*
 * Signature states: pending, started, completed, timeout and error.
 */
package com.pritelio.sdk.transactions;

import androidx.annotation.Keep;

@Keep
public enum TransactionSignatureStatus {
    PENDING,
    STARTED,
    COMPLETED,
    TIMEOUT,
    ERROR
}
