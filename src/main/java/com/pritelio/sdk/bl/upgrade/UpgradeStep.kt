/*
 * Defines the contract for one migration step. The step reports whether it must run synchronously
 * and whether it is needed for a version change. It then performs the upgrade and can report the
 * outcome through a Boolean callback.
 */
package com.pritelio.sdk.bl.upgrade

import android.content.Context

internal interface UpgradeStep {
    fun shouldBeSync(
        context: Context,
        previousVersionCode: Long,
        newVersionCode: Long,
    ): Boolean

    fun shouldUpgrade(
        context: Context,
        previousVersionCode: Long,
        newVersionCode: Long,
        deviceId: String? = null,
    ): Boolean

    /**
     * The callback defaults to a no-op, so callers may ignore the outcome.
     */
    fun performUpgrade(
        context: Context,
        previousVersionCode: Long,
        newVersionCode: Long,
        deviceId: String? = null,
        onResult: OnResult = {},
    )

    fun finishUpgrade(
        context: Context,
        previousVersionCode: Long,
        newVersionCode: Long,
        success: Boolean,
        deviceId: String? = null,
        onResult: OnResult = {},
    )

    val name: String
}

internal typealias OnResult = (Boolean) -> Unit
