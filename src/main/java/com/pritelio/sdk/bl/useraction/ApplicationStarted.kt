/*
 * Action logged under the command applicationStarted, carrying the caller's string as its payload.
 */
package com.pritelio.sdk.bl.useraction

class ApplicationStarted(
    data: String
) : UserActionImpl() {

    override val command: String
        get() = "applicationStarted"

    override val data: String =
        data
}
