/*
 * Sealed result of backup-key operations, where each case carries a message and a numeric code:
 * success cases use an empty message, and error cases use fixed codes in the 600 range.
 */
package com.pritelio.sdk.bl.welcome

import com.pritelio.sdk.bl.core.server.models.BackupKeyBody

sealed class MPCBackupKeysResult(open val errorString: String, val errorCode: Int) {

    // *****************
    // Success
    // *****************
    class Success(val count: Int): MPCBackupKeysResult("", 0)
    /**
     * Uses code -1, unlike the 0 of Success, and carries the fetched backup keys for one device.
     */
    class BackUpKeyResult(val deviceId: String, val backUpKeys: BackupKeyBody): MPCBackupKeysResult("", -1)
    // *****************
    // Errors
    // *****************
    object MissingMPCSecret : MPCBackupKeysResult ("Missing Secret",602)
    object CantSendKey : MPCBackupKeysResult ("Cant send key",603)
    object NoKeysToSend : MPCBackupKeysResult ("No Keys to send",605)
    object BackUpKeyResultNotAvailable : MPCBackupKeysResult ("No available backup keys",606)
}
