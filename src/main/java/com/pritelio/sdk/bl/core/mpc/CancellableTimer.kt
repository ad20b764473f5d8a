package com.pritelio.sdk.bl.core.mpc

import java.util.Timer

/**
 * Timer that remembers whether [cancel] has been called on it.
 */
class CancellableTimer : Timer() {
    val isCancelled: Boolean
        get() = _cancelled

    private var _cancelled: Boolean = false

    override fun cancel() {
        super.cancel()
        // This is set only after super.cancel() returns, so isCancelled means cancellation has
        // already run.
        _cancelled = true
    }

    var id: String = ""
}
