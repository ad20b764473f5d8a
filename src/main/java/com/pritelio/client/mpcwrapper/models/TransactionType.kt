/*
 * Enumerates transaction kinds under upper-case Gson names; Burn, Supply, Redeem and Approve hide
 * the destination, and only RAW allows an empty asset.
 */
package com.pritelio.client.mpcwrapper.models

import com.google.gson.annotations.SerializedName

enum class TransactionType {
    @SerializedName("STAKE") Stake,
    @SerializedName("TRANSFER") Transfer,
    @SerializedName("MINT") Mint,
    @SerializedName("BURN") Burn {
        override val shouldHideDestination = true
    },
    @SerializedName("SUPPLY") Supply {
        override val shouldHideDestination = true
    },
    @SerializedName("REDEEM") Redeem {
        override val shouldHideDestination = true
    },
    @SerializedName("RAW") RAW {
        override val allowEmptyAsset = true
    },
    @SerializedName("APPROVE") Approve {
        override val shouldHideDestination = true
    },
    @SerializedName("TYPED_MESSAGE") TypedMessage,
    @SerializedName("ENABLE_ASSET") EnableAsset;


    /**
     * Both flags default to false, and a constant changes one only by overriding it in its own
     * body.
     */
    open val allowEmptyAsset: Boolean = false
    open val shouldHideDestination: Boolean = false

}
