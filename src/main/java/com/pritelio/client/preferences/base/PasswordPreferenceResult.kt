package com.pritelio.client.preferences.base

import androidx.annotation.Keep

@Keep
class PasswordPreferenceResult<T>(
    override val result: T? = null,
    val error: PasswordError? = null
) : PreferenceResult<T>(errorCode = error?.code ?: 0, errorString = error?.errorString ?: "") {

    /**
     * Builds from a plain result, turning its error code into a PasswordError; code 0 is no error.
     */
    constructor(
        preferenceResult: PreferenceResult<T>
    ) : this(preferenceResult.result, if (preferenceResult.errorCode == 0) null else PasswordError.from(preferenceResult.errorCode))
}
