/*
 * Wraps MPCRepo key operations and turns their callback results into log lines and EventManager
 * events, then passes the success flag on to the caller's completion. backupKeys and
 * sendMPCPublicKeys each build a new MPCRepo with an ExistingKeysKeychainItemProvider and route
 * its callback through a matching private handler. getAllKeys fetches the backend key list
 * synchronously and keeps only the confirmed ids. It reports success only when every confirmed id
 * also has a local key descriptor in READY status.
 */
package com.pritelio.sdk.bl.backup

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.welcome.MPCBackupKeysResult
import com.pritelio.sdk.bl.welcome.MPCRepo
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.KeyBackupStatus
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class BackupKeysRepo : CoroutineScope{
    private var job: Job = Job()

    /**
     * Combines the IO dispatcher with this instance's single job, so cancelling that job cancels
     * any coroutine launched in this scope.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * On failure it only logs. On success it emits a backup SUCCESS event for the sent ids, unless
     * nothing was sent. The completion callback receives the success flag unchanged in every
     * branch.
     */
    private fun handleBackupKeysResult(context:Context,
                                          deviceId: String,
                                          success: Boolean,
                                          keysSent: ArrayList<String>,
                                          errorCode:Int,
                                          completion: (success: Boolean) -> Unit){
        if (!success) {
           Logger.e("Failed to backup keys. errorCode:$errorCode")
        }
        else {
            val storageManager = StorageManager.get(context, deviceId)
            // A successful call can still carry the NoKeysToSend code, which means nothing was
            // sent, so no backup event is emitted for it.
            if (errorCode == MPCBackupKeysResult.NoKeysToSend.errorCode) {
                Logger.i("${storageManager.deviceId} - no keys to send")
            } else {
                Logger.i("${storageManager.deviceId} - finish sending keys for backup, sent: ${keysSent.size} keys")
                EventManager.sendBackupKeysEvent(context,keysSent, deviceId, KeyBackupStatus.SUCCESS)
            }
        }
        completion(success)
    }

    /**
     * Unlike the backup handler, a failure here also emits events: each id in keysSent is reported
     * as ERROR with FailedToSendPublicKey.
     */
    private fun handleSendKeysResult(context:Context,
                                     deviceId: String,
                                     success: Boolean,
                                     keysSent: ArrayList<String>,
                                     errorCode:Int,
                                     completion: (success: Boolean) -> Unit){
        if (success) {
            val storageManager = StorageManager.get(context, deviceId)
            if (errorCode == MPCBackupKeysResult.NoKeysToSend.errorCode) {
                Logger.i("${storageManager.deviceId} - no keys to send")
            } else {
                Logger.i("${storageManager.deviceId} - finish sending keys, sent: ${keysSent.size} keys")
                EventManager.sendKeyRequestedEventsByKeyId(context,keysSent, deviceId, KeyStatus.READY)
            }
        } else {
            Logger.e("Failed to send MPC public keys. errorCode:$errorCode")
            EventManager.sendKeyRequestedEventsByKeyId(context,keysSent, deviceId, KeyStatus.ERROR,PritelioError.FailedToSendPublicKey)

        }
        completion(success)
    }

    fun backupKeys(context:Context,
                   deviceId:String,
                   passphrase:CharArray,
                   passphraseId :String,
                   keyIds:HashSet<String>,
                   completion: (success: Boolean) -> Unit) {
        Logger.i("$deviceId - backing up keys")
        // A fresh MPCRepo is created per call, so no MPC state carries over between backups.
        MPCRepo(context,deviceId,ExistingKeysKeychainItemProvider())
            .backupKeys(passphrase, passphraseId, keyIds) { success, keysSent, errorCode ->
                handleBackupKeysResult(context,deviceId, success, keysSent, errorCode, completion) }
    }


    fun sendMPCPublicKeys(context:Context, deviceId:String, completion: (success: Boolean) -> Unit){
        Logger.i("$deviceId - sending MPC public keys")

        MPCRepo(context,deviceId,ExistingKeysKeychainItemProvider())
            .sendMPCPublicKeys { success, keysSent, errorCode ->
                handleSendKeysResult(context,deviceId, success, keysSent, errorCode, completion) }
    }

    /**
     * Scans the whole set without stopping early. If several descriptors share the keyId, the last
     * one iterated wins. Returns null when none match.
     */
    private fun findKeyDescriptor(keySetDescriptor: HashSet<KeyDescriptor>,keyId: String):KeyDescriptor?{
        var result :KeyDescriptor? = null
        keySetDescriptor.forEach {
              if(it.keyId==keyId){
                  result = it
              }
        }
        return result
    }

    // Provides the confirmed key ids from the backend, verified to be READY in the SDK
    fun getAllKeys(context: Context, deviceId: String,completion: (success: Boolean,legitKeyIds: List<String>?,error: PritelioError?) -> Unit){
        // runBlocking holds the calling thread until the request and the completion finish. The
        // completion itself runs on an IO dispatcher thread, not on the caller's thread.
        runBlocking {
            withContext(Dispatchers.IO) {
                val storageManager = StorageManager.get(context, deviceId)
                var error: PritelioError? = null
                // A thrown exception becomes a null response plus FailedToGetKeyIds, so it takes
                // the same "no keys" branch as a missing body.
                val res = try {
                    Api.with(storageManager).allKeys.execute()
                } catch (t: Throwable) {
                    Logger.e(t, "${storageManager.deviceId} - failed to get all keys")
                    error = PritelioError.FailedToGetKeyIds
                    null
                }
                val keys = res?.body()
                // A null body and an empty list are both treated as having no keys to back up.
                if (!keys.isNullOrEmpty()) {
                    Logger.i("${storageManager.deviceId} - received :${keys.size} keys")
                    // Keeps only entries where confirmed is exactly true, which drops both false
                    // and null.
                    val resKeyIds = keys.filter { it.confirmed==true }.map { it.keyId }
                    val legitKeyIds = ArrayList<String>()
                    val keySetDescriptorSet = storageManager.keyDescriptorSet.value() as HashSet<KeyDescriptor>
                    resKeyIds.forEach {
                        // check the key id exist in the sdk
                        val keyDescriptor = findKeyDescriptor(keySetDescriptor=keySetDescriptorSet,keyId = it)
                        if(keyDescriptor!=null) {
                            // check that the key is ready for backup
                            if(keyDescriptor.keyStatus==KeyStatus.READY){
                                legitKeyIds.add(it)
                            }
                            else{
                                Logger.e("$deviceId - The key $it is valid in the BE but not READY " +
                                        "in the SDK, $keyDescriptor")
                            }
                        }
                        else{
                              Logger.e("$deviceId - The key $it is valid in the BE but doesn't have a key descriptor" +
                                      " in the mobile SDK")
                        }
                    }
                    // Any mismatch fails the whole call instead of returning a partial list. For
                    // example, if the backend confirms 3 ids and only 2 are READY locally, 2 ≠ 3,
                    // so the caller gets KeysDiscrepancyBackupError and a null list.
                    if(legitKeyIds.size==resKeyIds.size) {
                        completion(true,legitKeyIds,null)
                    }
                    else {
                        error = PritelioError.KeysDiscrepancyBackupError
                        completion(false, null,error)
                    }
                } else {
                    Logger.e("${storageManager.deviceId} - unable to get all keys")
                    // Keeps FailedToGetKeyIds when the request threw. Otherwise it reports
                    // MissingKeyIdsForBackup for an empty or absent body.
                    error = error ?: PritelioError.MissingKeyIdsForBackup
                    completion(false, null, error)
                }
            }
        }
    }
}
