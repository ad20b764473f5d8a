/*
 * Pairs a transaction id with its signature status in a kept data class with a custom toString.
 */
package com.pritelio.sdk.transactions

import androidx.annotation.Keep

@Keep
data class TransactionSignature(var txId: String, var transactionSignatureStatus: TransactionSignatureStatus) {
    override fun toString(): String {
        return "TransactionSigningStatus(keyId='$txId', transactionSignatureStatus=$transactionSignatureStatus)"
    }
}
