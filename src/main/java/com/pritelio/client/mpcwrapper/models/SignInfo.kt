/*
 * Carries one signing request as Gson-mapped fields: an integer path, a payload string, and the
 * positiveR and useKeccak flags, all defaulted and Java-serializable.
 */
package com.pritelio.client.mpcwrapper.models

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class SignInfo(
    @SerializedName("path") val path: ArrayList<Int> = arrayListOf(),
    @SerializedName("payload") val payload: String = "",
    @SerializedName("positiveR") val positiveR: Boolean = false,
    @SerializedName("useKeccak") val useKeccak: Boolean = false
) : Serializable
