package com.pritelio.sdk.bl.flow

// callback whose result is ignored
internal object IgnoreResultHandler : (Boolean, String) -> Unit {
    /**
     * Leaves the flow untouched whatever the outcome or message.
     */
    override fun invoke(result: Boolean, message: String) {}
}
