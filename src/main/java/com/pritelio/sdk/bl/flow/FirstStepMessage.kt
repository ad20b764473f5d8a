/*
 * Builds, when invoked, a log line saying the previous step is first.
 */
package com.pritelio.sdk.bl.flow

internal class FirstStepMessage(private val previousStep: FlowStep?) : () -> String {
    override fun invoke(): String {
        return "previous is first step: $previousStep"
    }
}
