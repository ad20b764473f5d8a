/*
 * Turns transaction metadata JSON into a TxMetaData through a shared Gson instance and checks
 * whether the result can be used. Gson relies on custom adapters for AnyValueField, StringOrArray
 * and StringOrObject. When the input is blank or cannot be parsed, an all-default instance is
 * returned instead of an exception. Callers then use isValid to tell real metadata from that
 * fallback.
 */
package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.client.mpcwrapper.models.TransactionType
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * The JSON key amountNative maps to the property amount. Most nullable strings default to an empty
 * string, while the virtual names, destination address, tag and fee fields default to null.
 */
data class TxMetaData (
    @SerializedName("asset") val asset: String? = "",
    @SerializedName("srcName") val srcName: String? = "",
    @SerializedName("virtualSrcName") val virtualSrcName: String? = null, //Optional field to indicate the name of the virtual account we're transferring from.
    @SerializedName("virtualDstName") val virtualDstName: String? = null, //Optional field to indicate the name of the virtual account we're transferring to.
    @SerializedName("srcId") val srcId: String? = "",
    @SerializedName("dstId") val dstId: String? = "",
    @SerializedName("dstName") val dstName: String? = "",
    @SerializedName("dstSubType") val dstSubType: String? = "",
    @SerializedName("srcSubType") val srcSubType: String? = "",
    @SerializedName("amountUSD") val amountUSD: AnyValueField? = AnyValueField(),
    @SerializedName("amountNative") val amount: AnyValueField? = AnyValueField(),
    @SerializedName("tenantId") val tenantId: String = "",
    @SerializedName("userId") val userId: String? = "",
    @SerializedName("userName") val userName: String? = "",
    @SerializedName("txId") val txId: String = "",
    @SerializedName("dstAddress") val dstAddress: String? = null,
    @SerializedName("displayDstAddress") val displayDestAddress: String? = null,
    @SerializedName("dstTag") val dstTag: String? = null,
    @SerializedName("unmanagedWalletDstName") val unmanagedWalletDstName: String? = null,
    @SerializedName("transactionType") val transactionType: TransactionType = TransactionType.Transfer,
    @SerializedName("feeAsset") val feeAsset: String? = null,
    @SerializedName("feeUsdRate") val feeUsdRate: AnyValueField? = null,
) {
    // Logs each step and returns false at the first failed rule. For example, a blank asset with a
    // type whose allowEmptyAsset is true, tenantId "t" and txId "x" passes.
    fun isValid(): Boolean {
        Logger.i("transactionType is:" + transactionType)
        if (asset.isNullOrBlank()) {
            Logger.i("asset is empty, transaction may still be valid")
            if (!transactionType.allowEmptyAsset) {
                Logger.i("$transactionType does not allow empty asset")
                return false
            } else {
                Logger.i("$transactionType allows empty asset")
            }
        }
        // Only emptiness is checked here, unlike asset, so a tenantId of spaces still passes.
        if (tenantId.isEmpty()) {
            Logger.i("tenant Id is empty")
            return false
        }
        if (txId.isEmpty()) {
            Logger.i("txId is empty")
            return false
        }
        Logger.i("meta data is valid")
        return true
    }

    companion object {

        /**
         * Any type registered here, such as AnyValueField, is read by its adapter instead of by
         * Gson's default reflection.
         */
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(
                object: TypeToken<AnyValueField>(){}.type,
                AnyValueField.gsonTypeadapter
            )
            .registerTypeAdapter(
                object: TypeToken<StringOrArray>(){}.type,
                StringOrArray.gsonTypeadapter
            )
            .registerTypeAdapter(
                object: TypeToken<StringOrObject>(){}.type,
                StringOrObject.gsonTypeadapter
            )
            .create()

        fun fromJson(json: String?): TxMetaData {
            // Covers null, empty and whitespace-only input before Gson is called.
            return if (json.isNullOrBlank()) {
                Logger.w("META DATA IS NOT FOUND")
                TxMetaData()
            }
            else
                try {
                    gson.fromJson(
                        json,
                        TxMetaData::class.java
                    ).let {
                        // Gson may leave the non-null field unset
                        if (it.transactionType == null) {
                            // The copy keeps every parsed field and swaps in Transfer, so later
                            // reads of transactionType get a value.
                            it.copy(
                                transactionType = TransactionType.Transfer,
                            )
                        } else {
                            it
                        }
                    }
                } catch (e: Exception) {
                    // Malformed JSON or an adapter error lands here, and the returned default
                    // fails isValid because its tenantId and txId are empty.
                    Logger.i("failed to parse txMetaData:$json")
                    TxMetaData()
                }
        }
    }
}
