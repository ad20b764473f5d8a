/*
 * Lists storage namespaces, each carrying the label it is stored under.
 */
package com.pritelio.sdk.bl.core.mpc

enum class MPCNameSpace(val namespace: String) {
    AuxiliaryKeys("auxiliary keys"),
    Main("android_cloud_cosigner"),
    Memory("temp"),
    MetaData("metadata"),
    KeyInfo("key info"),
    KeyExpiration("key expiration"),
    Unknown("unknown");

    companion object {
        @JvmStatic
        fun from(value: String): MPCNameSpace {
            // Scans linearly with an exact, case-sensitive comparison; a label that matches
            // nothing yields Unknown instead of throwing.
            return values().firstOrNull { it.namespace == value } ?: Unknown
        }
    }
}
