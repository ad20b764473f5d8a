/*
 * Holds an optional result and an integer error code; PasswordPreferenceResult reads 0 as no
 * error.
 */
package com.pritelio.client.preferences.base

import androidx.annotation.Keep

@Keep
open class PreferenceResult<T>(
    open val result: T? = null,
    val errorCode: Int,
    errorString: String
)
