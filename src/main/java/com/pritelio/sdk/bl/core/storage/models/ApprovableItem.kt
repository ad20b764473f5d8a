package com.pritelio.sdk.bl.core.storage.models

/**
 * An item a device is asked to approve, ordered by the time it was created.
 */
interface ApprovableItem {
    var deviceId: String
    val createdAt: Long
}
