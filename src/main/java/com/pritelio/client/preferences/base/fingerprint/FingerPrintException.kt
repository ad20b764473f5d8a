package com.pritelio.client.preferences.base.fingerprint

/**
 * Raised when a fingerprint check guarding a key fails; cancelled is true when the user dismissed it.
 */
class FingerPrintException(val cancelled: Boolean, message: String? = null, cause: Throwable? = null) :
    Exception(message, cause)
