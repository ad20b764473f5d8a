/*
 * Models the three recovery settings as constants whose two flags callers read instead of
 * comparing constants. The Gson names map the JSON text, and @Keep retains the enum from
 * shrinking.
 */
package com.pritelio.sdk.bl.core.storage

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
enum class RecoveryMode {

    @SerializedName("None")
    NONE {
        override val isRecovery: Boolean
            get() = false
        override val isDRSRecovery: Boolean
            get() = false
    },
    @SerializedName("YES")
    YES {
        override val isRecovery: Boolean
            get() = true
        override val isDRSRecovery: Boolean
            get() = false
    },
    @SerializedName("DRS")
    DRS {
        override val isRecovery: Boolean
            get() = true
        override val isDRSRecovery: Boolean
            get() = true
    };

    abstract val isRecovery: Boolean
    abstract val isDRSRecovery: Boolean

    @Keep
    companion object {
        /**
         * DRS counts only when recovery is on: (true, true) gives DRS and (true, false) gives YES.
         * recoveryEnabled false gives NONE whatever drsEnabled is.
         */
        @JvmStatic
        fun fromSettings(recoveryEnabled: Boolean, drsEnabled: Boolean): RecoveryMode = when (recoveryEnabled) {
            true -> when (drsEnabled) {
                true -> DRS
                else -> YES
            }
            else -> NONE
        }
    }
}
