package com.pritelio.sdk.keys

import androidx.annotation.Keep

@Keep
data class KeyBackup(
    var keyId: String? = null,
    var keyBackupStatus: KeyBackupStatus? = null
) {
    // keyBackupStatus is not part of equality, so a backup with a new status replaces the old one
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as KeyBackup
        return keyId == other.keyId
    }

    override fun hashCode(): Int {
        return keyId?.hashCode() ?: 0
    }

    override fun toString(): String {
        return "(keyId=$keyId, keyBackupStatus=$keyBackupStatus)"
    }
}
