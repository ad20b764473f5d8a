/*
 * Holds a transaction's type, the signing info for each payload, its chain code and optional fee
 * and token details as a Gson-mapped Serializable model. Its helpers turn the hex-encoded parts
 * into the binary arrays used for signing.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.pritelio.client.extensions.fromHexToBinaryArray
import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Transaction meta data with the sign info of each payload to be signed.
 */
@Keep
data class MPCTransactionMetaData(
    @SerializedName("transactionType") val transactionType: TransactionType = TransactionType.Transfer,
    @SerializedName("signInfo") val signInfo : ArrayList<SignInfo> = arrayListOf(),
    @SerializedName("chaincode") val chaincode: String = "",
    @SerializedName("txMetaData") val txMetaData: String = "",
    @SerializedName("coinbaseFee") val coinbaseFee: String? = null,
    @SerializedName("coinbaseFeeUSD") val coinbaseFeeUSD: String? = null,
    @SerializedName("tokenBlockchainId") val tokenBlockchainId: String? = null,
    @SerializedName("tokenSymbol") val tokenSymbol: String? = null,
    @SerializedName("txMetaDataSignatures") val  txMetaDataSignatures: ArrayList<MetaDataSignatures> = arrayListOf()
) : Serializable {
    /**
     * Each SignInfo's path becomes one inner array, so the outer array lines up index for index
     * with serializedPayloads().
     */
    fun serializedPaths() : Array<Array<Int>> {
        return signInfo.map { signature -> signature.path.toTypedArray() }.toTypedArray()
    }

    fun serializedPayloads() : Array<ByteArray> {
        // Payloads are hex-decoded in signInfo order, giving one byte array per signInfo entry.
        return signInfo.map { signature -> signature.payload.fromHexToBinaryArray() }.toTypedArray();
    }

    fun serializedChainCode() : ByteArray {
        return chaincode.fromHexToBinaryArray()
    }
}
