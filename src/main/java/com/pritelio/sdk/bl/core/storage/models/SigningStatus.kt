package com.pritelio.sdk.bl.core.storage.models

/**
 * Where a stored transaction stands: still waiting for this device to sign it, or signed.
 */
enum class SigningStatus {
    WAITING_FOR_SIGNING,
    SIGNED_BY_CLIENT
}
