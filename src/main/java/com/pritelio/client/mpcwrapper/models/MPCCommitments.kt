package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

/*
* This is a data object to store and transport the Commitments data.
* coefficientCommitments [MPCCommitment] Is the mandator data member.
* shareCommitments [MPCCommitment] Is the mandator data member.
* keyId [String] is Optional component use it to set the keyId, for later use.
* */
@Keep
data class MPCCommitments(

    @SerializedName("coefficient_commitments")
    val coefficientCommitments: MPCCommitment = MPCCommitment(),

    @SerializedName("share_commitments")
    val shareCommitments: MPCCommitment = MPCCommitment(),

    //keyid Is optional.
    // it may NOT be set when creating blank commitments.
    @SerializedName("keyid")
    var keyId: String = "",

    ) {

    fun isValid(): Boolean {

        // Both commitments need a non-empty commitment and salt. keyId is ignored, so a default
        // instance is always invalid.
        return !coefficientCommitments.isEmpty() && !shareCommitments.isEmpty()
    }

}
