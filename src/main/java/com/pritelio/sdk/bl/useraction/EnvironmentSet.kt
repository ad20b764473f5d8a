/*
 * Action with the command environmentSet, whose payload is an EnvironmentData, empty by default.
 */
package com.pritelio.sdk.bl.useraction

class EnvironmentSet(
    override val data: EnvironmentData = EnvironmentData(),
) :
    UserActionImpl() {
    override val command: String
        get() = "environmentSet"
}
