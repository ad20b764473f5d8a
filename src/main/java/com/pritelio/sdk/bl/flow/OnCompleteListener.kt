package com.pritelio.sdk.bl.flow

/**
 * Told when a flow reaches its complete step.
 */
interface OnCompleteListener {
    fun onComplete()
}
