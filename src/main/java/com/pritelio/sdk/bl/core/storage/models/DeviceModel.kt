/*
 * Holds a device's key statuses and transactions keyed by id, and turns the transactions waiting
 * for signing into approvable items ordered by creation time. getPlayerId derives a decimal id
 * from the hex prefix of a device id.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.client.extensions.getPrefix
import com.google.gson.annotations.SerializedName

data class DeviceModel(
    @SerializedName("deviceId") var deviceId: String = "",
    @SerializedName("keys") val keys: HashMap<String, KeyStatus> = hashMapOf(),
    @SerializedName("transactions") val transactions: KeyedMap<TransactionWrapper> = KeyedMap(),
) {

    companion object {
        @JvmStatic
        fun getPlayerId(deviceId: String, prefixLength: Int = 12): String {
            // Hex prefix of the device id, converted to a decimal number
            val hexPrefix = deviceId.getPrefix(prefixLength)
            // For example, the prefix "00000000001f" parses to 31 and returns "31". Non-hex text
            // throws NumberFormatException, which is not caught here.
            val playerId = java.lang.Long.parseLong(hexPrefix, 16)
            return playerId.toString(10)
        }
    }

    /**
     * Each read stamps the device id on every stored wrapper, not only the waiting ones, and drops
     * any wrapper whose transaction is null.
     */
    private val signingTransactions: Array<Transaction>
        get() {
            return transactions.values
                .map {
                    it.deviceId = deviceId
                    it
                }
                .filter { transactionContainer -> transactionContainer.status == SigningStatus.WAITING_FOR_SIGNING }
                .mapNotNull { transactionContainer -> transactionContainer.transaction }
                .toTypedArray()
        }

    fun getApprovableItems(): ArrayList<ApprovableItem> {
        return try {
            val runtimeItems = ArrayList<ApprovableItem>()

            runtimeItems.addAll(signingTransactions)
            runtimeItems.forEach { item ->
                // Tag each item with the device it belongs to
                item.deviceId = deviceId
            }

            val sortedByCreationTime = runtimeItems.sortedBy { item -> item.createdAt }

            ArrayList(sortedByCreationTime)
        } catch (t: Throwable) {
            ArrayList<ApprovableItem>()
        }
    }
}
