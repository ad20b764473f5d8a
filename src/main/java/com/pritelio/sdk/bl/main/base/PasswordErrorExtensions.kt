/*
 * Maps a nullable PasswordError: MissingKeyIds becomes MissingPrivateKeys, and every other value,
 * null included, becomes FailedToSignTransaction.
 */
package com.pritelio.sdk.bl.main.base

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.events.PritelioError

internal fun PasswordError?.toPritelioError(): PritelioError {
    return if (this == PasswordError.MissingKeyIds) {
        PritelioError.MissingPrivateKeys
    } else {
        PritelioError.FailedToSignTransaction
    }
}
