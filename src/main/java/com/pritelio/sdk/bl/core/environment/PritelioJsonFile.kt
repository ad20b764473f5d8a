/*
 * Holds one environment entry parsed from JSON by Gson. Every field has a default, so keys missing
 * from the JSON leave the strings null and isDefault false. @Keep stops code shrinking from
 * renaming or removing the class.
 */
package com.pritelio.sdk.bl.core.environment

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class PritelioJsonFile(
    @SerializedName("env")
    val env: String? = null,

    @SerializedName("host")
    val host: String? = null,

    @SerializedName("LOG_TAG")
    val logTag: String? = null,

    @SerializedName("envIndicator")
    val envIndicator: String? = null,

    @SerializedName("isDefault")
    val isDefault: Boolean = false,

    @SerializedName("trustedCertificate")
    val trustedCertificate: String? = null,

    @SerializedName("untrustedCertificate")
    val untrustedCertificate: String? = null
)
