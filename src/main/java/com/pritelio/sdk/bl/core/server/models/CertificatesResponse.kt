/*
 * Holds four service certificates read from short JSON keys, and looks one up by a service name
 * string.
 */
package com.pritelio.sdk.bl.core.server.models

import com.google.gson.annotations.SerializedName

data class CertificatesResponse(
    @SerializedName("zs")
    val zeeService: String? = null,
    @SerializedName("ss")
    val signingService: String? = null,
    @SerializedName("ps")
    val policyService: String? = null,
    @SerializedName("nckms")
    val nckmsService: String? = null
) {
    /**
     * Names match exactly and case-sensitively; an unknown name gives an empty string, but a known
     * name gives null if its key was absent.
     */
    fun getKey(name: String): String? =
        when (name) {
            "ZeeService" -> zeeService
            "SigningService" -> signingService
            "PolicyService" -> policyService
            "NCKMSService" -> nckmsService
            else -> ""
        }
}
