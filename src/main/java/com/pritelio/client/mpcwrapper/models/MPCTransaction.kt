/*
 * Describes a transaction to sign: its ids, signer cliques, access token, players and metadata,
 * all mapped from JSON by Gson names.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

@Keep
open class MPCTransaction(
    @SerializedName("txId") val id: String = "",
    @SerializedName("keyId") val keyId: String = "",
    @SerializedName("signerCliques") val signerCliques: ArrayList<SignerClique> = ArrayList(),
    @SerializedName("userAccessToken") val userAccessToken: String = "",
    @SerializedName("players") val players: ArrayList<MPCPlayer> = ArrayList(),
    @SerializedName("metadata") val transactionMetaData: MPCTransactionMetaData = MPCTransactionMetaData()
) {

    /**
     * Built once on first read, then reused. The transient delegate keeps Gson from serializing
     * this cached string along with the object.
     */
    @delegate:Transient
    val metaDataJson: String by lazy {
        Gson().toJson(transactionMetaData)
    }
}
