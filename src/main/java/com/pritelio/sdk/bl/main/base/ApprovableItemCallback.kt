/*
 * Holds an approval outcome as three flags plus an optional PritelioError, with extra constructors
 * for a pending-only result or a PasswordError to convert.
 */
package com.pritelio.sdk.bl.main.base

import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError

internal data class ApprovableItemCallback(val approved: Boolean = false, val cancelled: Boolean = false, val pending: Boolean = false, val error: PritelioError? = null) {

    /**
     * The cast selects the primary constructor, because a bare null would match both it and the
     * PasswordError? overload.
     */
    constructor(pending: Boolean) : this(approved = false, cancelled = false, pending = pending, error = null as PritelioError?)

    constructor(approved: Boolean, cancelled: Boolean, pending: Boolean, error: PasswordError? = null) :
            this(approved, cancelled, pending, error.toPritelioError())

    init {
        // This runs for every construction, including both secondary constructors, since they
        // delegate here.
        Logger.i("Callback: approved:$approved, cancelled:$cancelled, pending:$pending, error:$error")
    }

}
