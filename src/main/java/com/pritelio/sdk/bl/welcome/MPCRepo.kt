/*
 * MPCRepo gathers MPC key material from OnboardingParameters, turns it into a BackupKeyBody for
 * the server, and reports each outcome through a callback rather than a return value. There are
 * two upload paths. backupKeys fetches backup info for chosen key ids, encrypts each private key
 * with the passphrase, and posts the result. sendMPCPublicKeys posts public keys only. Both block
 * the calling thread with runBlocking, and after a successful response both call resetBackUpPair.
 * Recovery and setup are handed off to MPCRecoveryRepo and to the MPCService built from this
 * repo's StorageManager.
 */
package com.pritelio.sdk.bl.welcome

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.pritelio.client.preferences.base.PasswordPreferenceResult
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.preferences.MemoryPasswordCryptoPreference
import com.pritelio.sdk.bl.BackupSettings
import com.pritelio.sdk.bl.core.mpc.MPCEncryptedKey
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.mpc.MPCService
import com.pritelio.sdk.bl.core.mpc.MessageType
import com.pritelio.sdk.bl.core.mpc.SetupCallback
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.models.BackupKeyBody
import com.pritelio.sdk.bl.core.server.models.BlockMode
import com.pritelio.sdk.bl.core.server.models.MPCBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.logger.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal class MPCRepo(
    val context: Context,
    val deviceId: String,
    private val keychainItemsProvider: KeychainItemsProvider
) : CoroutineScope {

    /**
     * Properties are initialized in declaration order, so this must stay above mpcService, which
     * reads storageManager.keyedSignatureProvider while it is being constructed.
     */
    @VisibleForTesting
    val storageManager = StorageManager.get(context, deviceId)

    /**
     * Parent job for coroutines launched in this scope. The coroutineContext getter pairs it with
     * Dispatchers.IO on every read.
     */
    private var job: Job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    internal val mpcService = MPCService(
        context,
        deviceId,
        keychainItemsProvider,
        storageManager.keyedSignatureProvider
    )

    /**
     * The result may be null; prepareSendMPCPublicKeys turns null into MissingMPCSecret.
     */
    fun getPublicBackupPairs(): List<MPCKey>? {
        return OnboardingParameters
            .getInstance()
            .getPublicBackupPairs(context, deviceId)
    }

    /**
     * When the returned result field is null, prepareBackupKeys logs its error and reports
     * MissingMPCSecret.
     */
    suspend fun getBackupInfo(keyIdsToFetch: HashSet<String>): PasswordPreferenceResult<ArrayList<MPCKey>> {
        return OnboardingParameters
            .getInstance()
            .getBackupInfo(context, deviceId, keychainItemsProvider, keyIdsToFetch)
    }

    /**
     * Invokes the callback exactly once, synchronously, then returns. A null key list gives
     * MissingMPCSecret. Any single key that fails to encrypt aborts the whole batch with
     * BackUpKeyResultNotAvailable. With an empty passphrase, no key is encrypted or added, so the
     * body stays empty and the result is also BackUpKeyResultNotAvailable. For example, three keys
     * and an empty passphrase give callback(false, BackUpKeyResultNotAvailable).
     */
    private fun prepareBackupKeys(
        storageManager: StorageManager,
        passphrase: CharArray,
        passphraseId: String,
        getBackupInfoResult: PasswordPreferenceResult<ArrayList<MPCKey>>,
        callback: (Boolean, MPCBackupKeysResult) -> Unit
    ) {
        val backUpKeyBody = BackupKeyBody(passphraseId = passphraseId)
        val keysList = getBackupInfoResult.result
        Logger.i("${deviceId} - hasPassphrase:${passphrase.isNotEmpty()}")

        if (keysList == null) {
            Logger.i("${deviceId} - Missing backup, error:${getBackupInfoResult.error}")
            callback(false, MPCBackupKeysResult.MissingMPCSecret)
            return
        }

        Logger.i("${deviceId} - Preparing for backup, number of keys: ${keysList.size}")

        for (key in keysList) {
            // Each key gets a fresh list that holds at most one encrypted entry; it is null when
            // there is no passphrase.
            val encryptedKeys = if (passphrase.isNotEmpty()) ArrayList<MPCEncryptedKey>() else null
            if (passphrase.isNotEmpty() && encryptedKeys != null) {
                Logger.i("${deviceId} - updating key for ${key.transaction}, alg: ${key.algorithm}")
                val encryptedKey = encryptKeyForBackup(
                    storageManager.deviceId,
                    key,
                    storageManager.deviceId.toByteArray(),
                    passphrase
                )
                // No partial body is reported: keys already encrypted earlier in the loop are
                // dropped along with the failed one.
                if (encryptedKey == null) {
                    Logger.w("${deviceId} - could not decrypt key:${key.transaction}")
                    callback(false, MPCBackupKeysResult.BackUpKeyResultNotAvailable)
                    return
                } else {
                    Logger.i("${deviceId}: adding key: ${key.transaction} to response")
                    encryptedKeys.add(encryptedKey)
                }
            }

            // A key reaches the body only if it was encrypted, which requires a non-empty
            // passphrase.
            if (encryptedKeys != null && encryptedKeys.isNotEmpty()) {
                val modelKey = MPCBody(
                    key.publicKey,
                    key.transaction,
                    encryptedKeys,
                    SignatureAlgorithm.fromAlgorithm(key.algorithm).name
                )

                backUpKeyBody.keys.add(modelKey)
                Logger.i("${deviceId} - added key for backup: ${key.transaction}")
            }
        }

        // This is reached when the key list was empty or the passphrase was empty.
        if (backUpKeyBody.keys.isEmpty()) {
            callback(false, MPCBackupKeysResult.BackUpKeyResultNotAvailable)
            return
        }

        callback(true, MPCBackupKeysResult.BackUpKeyResult(storageManager.deviceId(), backUpKeyBody))
    }

    /**
     * Writes the prefix-stripped private key under key.transaction into a
     * MemoryPasswordCryptoPreference, using the passphrase, derivedKey (the caller passes the
     * device id bytes) and the IV. It then reads back the encrypted value and returns it
     * hex-encoded, together with the AES_CBC algorithm name and the hex IV. Returns null when
     * encryptedValue yields nothing for the entry.
     */
    private fun encryptKeyForBackup(
        deviceId: String,
        key: MPCKey,
        derivedKey: ByteArray,
        passphrase: CharArray
    ): MPCEncryptedKey? {

        var returnKey: MPCEncryptedKey? = null
        val algorithm = BlockMode.AES_CBC.algorithm
        val preferences: PasswordCryptoPreference = MemoryPasswordCryptoPreference(context, deviceId, "mpcKey")

        // A new value is taken per key. It is passed to set as the IV and is also returned
        // hex-encoded, so each record carries the IV that matches its ciphertext.
        val iv = BackupSettings.getSecureRandom()

        preferences.set(
            SignatureAlgorithm.stripPrefixIfNeeded(key.privateKeyData),
            key.transaction,
            passphrase,
            derivedKey,
            iv
        )

        val encryptedKey = preferences.encryptedValue(key.transaction)

        if (encryptedKey != null) {
            returnKey = MPCEncryptedKey(
                encryptedKey.toHexString(),
                algorithm,
                iv.toHexString()
            )
            Logger.i("${deviceId} - updating backup for:${key.transaction}")
            Logger.i("${deviceId}: adding key: ${key.transaction} to response")
        }
        preferences.remove("mpcKey")
        Logger.i("${deviceId} - removing key from memory")

        // Logs only the ciphertext length, which is null when encryption produced nothing.
        Logger.d({
            "${deviceId} - keyId:${key.transaction}, encryptionAlgorithm:${algorithm}, EncryptedKeyLength:${returnKey?.encryptedKey?.length}"
        })
        return returnKey
    }

    /**
     * Same result contract as prepareBackupKeys, but without encryption: each MPCBody carries null
     * for its encrypted keys. A null list gives MissingMPCSecret; an empty list gives
     * BackUpKeyResultNotAvailable.
     */
    private fun prepareSendMPCPublicKeys(
        storageManager: StorageManager,
        publicKeysList: List<MPCKey>?,
        callback: (Boolean, MPCBackupKeysResult) -> Unit
    ) {
        val backUpKeyBody = BackupKeyBody()
        Logger.i("${deviceId} - started getPublicKeysForUser")

        if (publicKeysList == null) {
            Logger.i("${deviceId} - Missing backup pair")
            callback(false, MPCBackupKeysResult.MissingMPCSecret)
            return
        }

        Logger.i("${deviceId} - Preparing for sending MPC keys, number of keys: ${publicKeysList.size}")
        for (key in publicKeysList) {
            Logger.i("${deviceId} - updating key for ${key.transaction}, alg: ${key.algorithm}")

            val modelKey = MPCBody(
                key.publicKey,
                key.transaction,
                null,
                SignatureAlgorithm.fromAlgorithm(key.algorithm).name
            )

            backUpKeyBody.keys.add(modelKey)
            Logger.i("${deviceId} - added key for sending: ${key.transaction}")
        }

        if (backUpKeyBody.keys.isEmpty()) {
            Logger.e("${deviceId} - getPublicKeysForUser: backupKeyBody keys are empty")
            callback(false, MPCBackupKeysResult.BackUpKeyResultNotAvailable)
            return
        }

        callback(true, MPCBackupKeysResult.BackUpKeyResult(storageManager.deviceId(), backUpKeyBody))
    }

    /**
     * Blocks the caller until the whole backup completes. The callback's error is 0 once the
     * server has replied, and the success flag then mirrors isSuccessful. A thrown error gives
     * BackUpKeyResultNotAvailable's code. A failed preparation passes through the prepare result's
     * own code, such as MissingMPCSecret.
     */
    fun backupKeys(
        passphrase: CharArray = CharArray(0),
        passphraseId: String,
        keyIdsToBackup: HashSet<String>,
        callback: (Boolean, response: ArrayList<String>, error: Int) -> Unit
    ) {
        runBlocking {
            withContext(Dispatchers.IO) {
                val getBackupInfoResult = getBackupInfo(keyIdsToBackup)

                prepareBackupKeys(
                    storageManager,
                    passphrase,
                    passphraseId,
                    getBackupInfoResult
                ) { success, response ->
                    val keyIdsResponse = ArrayList<String>()
                    // The type check smart-casts the result so that backUpKeys can be read;
                    // failure results carry only errorCode and errorString.
                    if (success && response is MPCBackupKeysResult.BackUpKeyResult) {
                        val backUpKeyBody = response.backUpKeys
                        try {
                            Logger.i("${deviceId} - start sending keys for backup")
                            if (backUpKeyBody.keys.isEmpty()) {
                                Logger.i("${deviceId} - backupKeys: no keys to send for backup")
                                callback(true, keyIdsResponse, MPCBackupKeysResult.NoKeysToSend.errorCode)
                                return@prepareBackupKeys
                            }

                            runBlocking {
                                withContext(Dispatchers.IO) {
                                    // This call blocks inside withContext, and anything it throws
                                    // reaches the catch below.
                                    val backupKeysResponse = Api.with(storageManager).backupKeys(backUpKeyBody).execute()
                                    Logger.i("${deviceId} - response successful:${backupKeysResponse.isSuccessful}")
                                    if (backupKeysResponse.isSuccessful) {
                                        Logger.i("${deviceId} - backupKeys sent ${backUpKeyBody.keys.count()}")

                                        Logger.i("${deviceId} - resetting backup pair")
                                        // The backup pair is reset only after a successful
                                        // response; a failed response leaves resetBackUpPair
                                        // uncalled.
                                        OnboardingParameters
                                            .getInstance()
                                            .resetBackUpPair(deviceId)
                                    }
                                    Logger.i("${deviceId} - calling callback")
                                    // Every key id in the sent body is listed, even when the
                                    // server rejected the request; callers must check the boolean
                                    // as well.
                                    backUpKeyBody.keys.forEach {
                                        if (it.keyId != null) {
                                            keyIdsResponse.add(it.keyId)
                                        }
                                    }
                                    // The error is 0 for both successful and unsuccessful
                                    // responses; only the boolean tells them apart.
                                    callback(backupKeysResponse.isSuccessful, keyIdsResponse, 0)
                                    Logger.i("${deviceId} - finished calling callback")
                                }
                            }
                        } catch (t: Throwable) {
                            Logger.e(t, "${deviceId} - failed to send mpc keys")
                            // The id list may be partly filled here if the failure happened after
                            // collection began.
                            callback(false,
                                keyIdsResponse, MPCBackupKeysResult.BackUpKeyResultNotAvailable.errorCode)
                        }
                    } else {
                        // Passes through the code of the preparation failure, for example
                        // MissingMPCSecret when no backup info was found.
                        Logger.w("${storageManager.deviceId} - could not get keys to send, reason:${response.errorString}")
                        callback(false, keyIdsResponse, response.errorCode)
                    }
                }
            }
        }
    }

    /**
     * Builds a new MPCRecoveryRepo on each call and returns its result unchanged.
     */
    suspend fun recoverMPCKeys(
        passphrase: CharArray,
        nativeBridge: MPCNativeBridge
    ): MPCRecoveryResult {
        return MPCRecoveryRepo(context, deviceId).recoverMPCKeys(passphrase, nativeBridge)
    }

    /**
     * Mirrors backupKeys, but sends only public keys from getPublicBackupPairs and needs no
     * passphrase. It uses the same callback contract: 0 after any server reply,
     * BackUpKeyResultNotAvailable's code on a throw, and the preparation code otherwise.
     */
    fun sendMPCPublicKeys(callback: (Boolean, response: ArrayList<String>, error: Int) -> Unit) {
        runBlocking {
            withContext(Dispatchers.IO) {
                val publicKeysList = getPublicBackupPairs()

                prepareSendMPCPublicKeys(
                    storageManager,
                    publicKeysList
                ) { success, response ->
                    val keyIdsResponse = ArrayList<String>()
                    if (success && response is MPCBackupKeysResult.BackUpKeyResult) {
                        val backUpKeyBody = response.backUpKeys
                        try {
                            Logger.i("${deviceId} - sendMPCKeys start")
                            if (backUpKeyBody.keys.isEmpty()) {
                                Logger.i("${deviceId} - sendMPCKey: no keys to send")
                                callback(true, keyIdsResponse, MPCBackupKeysResult.NoKeysToSend.errorCode)
                                return@prepareSendMPCPublicKeys
                            }

                            // The request runs inside this nested block, so the callback below
                            // fires before sendMPCPublicKeys returns.
                            runBlocking {
                                withContext(Dispatchers.IO) {
                                    val sendMPCKeysResponse =
                                        Api.with(storageManager).sendMPCPublicKeys(backUpKeyBody).execute()
                                    Logger.i("${deviceId} - sendMPCKeys response successful:${sendMPCKeysResponse.isSuccessful}")
                                    if (sendMPCKeysResponse.isSuccessful) {
                                        Logger.i("${deviceId} - sendMPCKeys sent ${backUpKeyBody.keys.count()}")

                                        // The call made here is the same resetBackUpPair call that
                                        // backupKeys makes.
                                        Logger.i("${deviceId} - resetting backup pair from memory only")
                                        OnboardingParameters
                                            .getInstance()
                                            .resetBackUpPair(deviceId)
                                    }
                                    Logger.i("${deviceId} - sendMPCKeys calling callback")
                                    backUpKeyBody.keys.forEach {
                                        if (it.keyId != null) {
                                            keyIdsResponse.add(it.keyId)
                                        }
                                    }
                                    callback(sendMPCKeysResponse.isSuccessful, keyIdsResponse, 0)
                                    Logger.i("${deviceId} - sendMPCKeys finished calling callback")
                                }
                            }
                        } catch (t: Throwable) {
                            Logger.e(t, "${deviceId} - sendMPCKeys failed to send mpc keys")
                            callback(false,
                                keyIdsResponse, MPCBackupKeysResult.BackUpKeyResultNotAvailable.errorCode)
                        }
                    } else {
                        Logger.w("${deviceId} - sendMPCKeys could not get keys to send, reason:${response.errorString}")
                        callback(false, keyIdsResponse, response.errorCode)
                    }
                }
            }
        }
    }

    /**
     * Starts setup with MPC_START_DERIVED_SETUP unless told otherwise; null keyIds are passed
     * through as is. MPCService.startSetup takes the callback as its second argument, so the
     * argument order differs from this signature.
     */
    fun startMPCSetup(
        pincode: CharArray,
        firstMessageType: MessageType = MessageType.MPC_START_DERIVED_SETUP,
        keyIds: List<String>? = null,
        setupCallback: SetupCallback
    ) {
        mpcService.startSetup(pincode, setupCallback, firstMessageType, keyIds)
    }
}
