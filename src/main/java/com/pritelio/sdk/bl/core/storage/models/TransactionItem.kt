package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.core.extensions.HasPayload

/**
 * A signed transaction to approve. It was created when its token was issued (iat).
 */
interface TransactionItem : ApprovableItem, HasPayload {
    var iat: Long
    val metadata: TxMetaData
    val discoveryKeyIds: List<String>

    fun isValid(): Boolean

    override val createdAt: Long
        get() = iat
}
