/*
 * Handles the test hooks but acts only on environment updates, leaving other events to the empty
 * defaults.
 */
package com.pritelio.sdk.bl.testframework.fortests

import android.content.Context
import com.pritelio.sdk.bl.useraction.EnvironmentData
import com.pritelio.sdk.bl.useraction.EnvironmentSet

class TestInterfaceImpl(context: Context) : TestInterface {
    override fun certificateVerifierInfo(name: String, value: String?) { }
    override fun environmentUpdated(deviceId: String, environment: String) {
        // Packs the device id and environment into EnvironmentData and runs an EnvironmentSet
        // action.
        EnvironmentSet(EnvironmentData(deviceId, environment)).execute()
    }
}
