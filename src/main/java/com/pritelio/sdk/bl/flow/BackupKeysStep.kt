/*
 * Flow step that backs up a set of keys under a passphrase: it reads the passphrase, its id and
 * the key ids from the flow bundle, validates them, and hands them to BackupKeysRepo with
 * BackupKeysResultHandler as the callback. Each validation failure goes through abortBackup, which
 * emits an ERROR backup event and then aborts the flow.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.pritelio.sdk.bl.backup.BackupKeysRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyBackupStatus

internal class BackupKeysStep : FlowStep {
    override val name = "backupKeys"

    /**
     * Shared failure path, also called by the result handler; keyIds is null when no list was
     * read.
     */
    fun abortBackup(context: Context,
                    storageManager: StorageManager,
                    extraParameters: Bundle,
                    flow: Flow,
                    keyIds: ArrayList<String>?,
                    error: PritelioError) {
        EventManager.sendBackupKeysEvent(
            context,
            keyIds,
            storageManager.deviceId,
            KeyBackupStatus.ERROR,
            error
        )
        flow.abortFlow(context, storageManager, extraParameters)
    }

    @Suppress("DEPRECATION")
    override fun start(context: Context, storageManager: StorageManager, extraParameters: Bundle, flow: Flow) {

        val passphrase = extraParameters.getString("passphrase", "")
        val passphraseId = extraParameters.getString("passphraseId", "")
        // API 33 and later use the typed getSerializable overload; older versions fall back to the
        // deprecated one with a safe cast, which the suppression above covers.
        val keyIds = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            extraParameters.getSerializable("keyIds", ArrayList::class.java)
        } else {
            (extraParameters.getSerializable("keyIds") as? ArrayList<*>)
        } as ArrayList<String>?

        if (keyIds.isNullOrEmpty()) {
            Logger.e("Failed to backup keys. Missing key ids")
            abortBackup(
                context = context,
                storageManager = storageManager,
                extraParameters = extraParameters,
                flow = flow,
                keyIds = null,
                error = PritelioError.MissingKeysBackupError
            )
            return
        }

        if (passphrase.isEmpty() || passphraseId.isEmpty()) {
            // Names the empty field: passphrase "p" with an empty id reports passphraseId, while
            // both empty reports passphrase.
            val field = if (passphrase.isNotEmpty()) "passphraseId" else "passphrase"
            Logger.e("Failed to backup keys. $field is empty")
            abortBackup(
                context = context,
                storageManager = storageManager,
                extraParameters = extraParameters,
                flow = flow,
                keyIds = keyIds,
                error = PritelioError.InvalidPassphraseError
            )
            return
        }

        // The set drops duplicate ids, so [a, a, b] backs up a and b, but the handler keeps the
        // original list for error events.
        BackupKeysRepo().backupKeys(
            context,
            storageManager.deviceId,
            passphrase.toCharArray(),
            passphraseId,
            keyIds.toHashSet(),
            BackupKeysResultHandler(flow, context, storageManager, extraParameters, this, keyIds, )
        )
    }
}
