/*
 * Callback for reporting key storage failures. EMPTY is a default that ignores every error, and
 * the enum gives each error a fixed negative integer code.
 */
package com.pritelio.sdk.bl.core.storage.preferences

import androidx.annotation.Keep

interface KeyStorageErrorHandler {

    fun onError(error: KeyStorageError)

    @Keep
    companion object {
        val EMPTY: KeyStorageErrorHandler = object : KeyStorageErrorHandler {
            override fun onError(error: KeyStorageError) {
                // do nothing
            }
        }
    }

    /**
     * The codes are -1, -9 and -10, and callers can compare them numerically.
     */
    enum class KeyStorageError(val errorCode: Int) {
        NO_ERROR(
            errorCode = -1
        ),
        FAILED_TO_STORE(
            errorCode = -9
        ),
        FAILED_TO_LOAD(
            errorCode = -10
        );
    }
}
