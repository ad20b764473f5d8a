/*
 * Lets storage and header code look up or remove the current environment through the
 * EnvironmentProvider singleton, using their context and device id.
 */
package com.pritelio.sdk.bl.core.environment

import android.content.Context
import com.pritelio.sdk.bl.core.server.HeaderProvider
import com.pritelio.sdk.bl.core.storage.StorageManager

internal fun StorageManager.environment(): Environment =
    EnvironmentProvider.getInstance().environment(context, deviceId)

internal fun HeaderProvider.environment(): Environment =
    EnvironmentProvider.getInstance().environment(context(), deviceId())

/**
 * Each check does a fresh lookup and compares the result with the provider's EMPTY value using
 * equals.
 */
fun StorageManager.environmentIsEmpty(): Boolean = environment() == EnvironmentProvider.EMPTY

fun StorageManager.environmentIsNotEmpty(): Boolean = !environmentIsEmpty()

internal fun StorageManager.removeEnvironment(context: Context) {
    EnvironmentProvider.getInstance().removeEnvironment(context, deviceId)
}
