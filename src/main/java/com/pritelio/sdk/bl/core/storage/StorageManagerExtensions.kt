/*
 * Filters storage managers down to the first qualifying one per environment, in iteration order.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.bl.core.environment.Environment
import com.pritelio.sdk.bl.core.environment.environment

fun Collection<StorageManager>.getStorageManagerByEnvironment(
    additionalCondition: (StorageManager) -> Boolean = { true },
): List<StorageManager> {
    val environments = mutableSetOf<Environment>()
    return filter { storageManager ->
        val isNew = !environments.contains(storageManager.environment())
        val passedAdditionalCondition = additionalCondition(storageManager)
        if (passedAdditionalCondition) {
            environments.add(storageManager.environment())
        }
        isNew && passedAdditionalCondition
    }
}
