/*
 * Keeps per-device SDK state: one instance per deviceId, cached in a concurrent map in the
 * companion, each owning a set of preferences under a group name built from a fixed prefix plus
 * the deviceId. Persistent preferences (boolean, long, string, JSON-serialized and crypto-backed)
 * sit beside memory-only ones, and callers read and write these fields directly. Instances come
 * only from the companion get, which creates and caches them on first use. At the end of a flow,
 * clear, finishRecoveryMode and finishTakeover wipe groups of fields, while the companion clear
 * drops the cached instance and can also remove the shared certificates flag.
 */
package com.pritelio.sdk.bl.core.storage

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.mpcwrapper.KeyPairImporter
import com.pritelio.client.preferences.base.json.SerializablePreference
import com.pritelio.client.preferences.base.password.PasswordCryptoPreference
import com.pritelio.client.preferences.preferences.BooleanPreference
import com.pritelio.client.preferences.preferences.JsonSerializer
import com.pritelio.client.preferences.preferences.LongPreference
import com.pritelio.client.preferences.preferences.MemoryPreference
import com.pritelio.client.preferences.preferences.StringCryptoPreference
import com.pritelio.client.preferences.preferences.StringPreference
import com.pritelio.sdk.Status
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.bl.core.environment.environment
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCSecretPreference
import com.pritelio.sdk.bl.core.root.RootManager
import com.pritelio.sdk.bl.core.server.HeaderProvider
import com.pritelio.sdk.bl.core.server.models.EncryptedKeyResponse
import com.pritelio.sdk.bl.core.storage.preferences.ImportAsymmetricKeyCryptoPreference
import com.pritelio.sdk.bl.core.storage.preferences.PlayerCertificateVerifier
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.PritelioKeyStorage
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.KeyTakeover
import com.pritelio.sdk.transactions.TransactionSignature
import com.google.gson.reflect.TypeToken
import java.security.KeyPair
import java.security.KeyStoreException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap

/**
 * The private constructor leaves the companion get as the only way to build an instance. The
 * HeaderProvider and SecretKeyIdsProvider members are served by context(), deviceId(), keyStorage
 * and mpcSecretKeyIds further down.
 */
@Keep
class StorageManager private constructor(
    val context: Context,
    val deviceId: String
) : HeaderProvider, SecretKeyIdsProvider {
    val startedRegistration: BooleanPreference
    val status: SerializablePreference<Status>
    val keyDescriptorMemorySet: MemoryPreference<HashSet<KeyDescriptor>>
    val keyDescriptorSet: SerializablePreference<HashSet<KeyDescriptor>>
    val backupKeysStatusSet: SerializablePreference<HashSet<KeyBackup>>
    val recoverKeysStatusSet: SerializablePreference<HashSet<KeyRecovery>>
    val takeoverMemorySet: MemoryPreference<HashSet<KeyTakeover>>
    val transactionStatusSet: SerializablePreference<HashSet<TransactionSignature>>
    /**
     * Uses the fixed group "Environment" instead of the device group, so every instance in the
     * same environment reads the same flag, and the key embeds environment().env(), so each
     * environment has its own. Being lazy, environment() is read on first access, not at
     * construction, and neither clear list here resets this flag.
     */
    val isDownloadedServiceCertificates by lazy {
        BooleanPreference(
            context,
            "Environment",
            "isDownloadedServiceCertificates-${environment().env()}",
            false
        )
    }
    val sentClientVersion: BooleanPreference
    val lastSentClientVersion: LongPreference

    val mpcBackupRecoveryMode: SerializablePreference<RecoveryMode>

    val backUpPair: SerializablePreference<ArrayList<MPCKey>>

    val backUpKeys: SerializablePreference<ArrayList<EncryptedKeyResponse>>

    val passphrase: MemoryPreference<String>
    val mpcSecret: MPCSecretPreference

    override val mpcSecretKeyIds: SerializablePreference<HashSet<String>>

    val isDownloadedBackupKey: BooleanPreference

    val hasCMPKey: BooleanPreference
    val onboardedRecovery: BooleanPreference

    val enteredRecoveryState: MemoryPreference<Boolean>

    val isEnrolledPlayer: BooleanPreference
    val csrRequest: StringCryptoPreference
    val enrollPlayerKeys: ImportAsymmetricKeyCryptoPreference
    val enrollingPlayer: PasswordCryptoPreference

    val algorithms: SerializablePreference<Set<Algorithm>>

    val requestedMpcSetup: BooleanPreference

    val skipCreateSigningKeys: MemoryPreference<Boolean>
    val skipSendMPCKeys: MemoryPreference<Boolean>

    val requestedAddDeviceSetup: BooleanPreference
    val requestedMpcAddDevice: BooleanPreference

    val addDeviceRequestId: MemoryPreference<String>

    val joinWalletDescriptorMemorySet: MemoryPreference<HashSet<JoinWalletDescriptor>>
    val cloudCosignerPlayerId: StringPreference

    init {
        // Caches the prefix-based group name once for every preference below, e.g. deviceId "d1"
        // gives "pritelio_ncw_internal_d1".
        val group = group

        // Each string key is the stored identity of its value, so renaming a field is harmless but
        // changing its key string leaves previously saved data unreachable.
        startedRegistration = BooleanPreference(context, group, "startedRegistration", false)
        status = SerializablePreference(
            context,
            group,
            JsonSerializer<Status>(object : TypeToken<Status>() {}.type),
            "status",
            Status()
        )
        // Shares the key "keyDescriptorSet" with the persisted set below but is a memory
        // preference; finishRecoveryMode removes only this one and keeps the persisted
        // descriptors.
        keyDescriptorMemorySet = MemoryPreference(group = group, key = "keyDescriptorSet", defaultValue = HashSet())
        keyDescriptorSet = SerializablePreference(
            context,
            group,
            JsonSerializer<HashSet<KeyDescriptor>>(object : TypeToken<HashSet<KeyDescriptor>>() {}.type),
            "keyDescriptorSet",
            HashSet()
        )

        backupKeysStatusSet = SerializablePreference(
            context,
            group,
            JsonSerializer<HashSet<KeyBackup>>(object : TypeToken<HashSet<KeyBackup>>() {}.type),
            "backupKeysStatusSet",
            HashSet()
        )

        recoverKeysStatusSet = SerializablePreference(
            context,
            group,
            JsonSerializer<HashSet<KeyRecovery>>(object : TypeToken<HashSet<KeyRecovery>>() {}.type),
            "recoverKeysStatusSet",
            HashSet()
        )

        takeoverMemorySet = MemoryPreference(group = group, key = "takeoverMemorySet", defaultValue = HashSet())

        // The key "transactionStatusData" deliberately differs from the field name, so keep that
        // string if the field is renamed.
        transactionStatusSet = SerializablePreference(
            context,
            group,
            JsonSerializer<HashSet<TransactionSignature>>(object : TypeToken<HashSet<TransactionSignature>>() {}.type),
            "transactionStatusData",
            HashSet()
        )
        sentClientVersion = BooleanPreference(context, group, "sentClientVersion", false)

        lastSentClientVersion =
            LongPreference(context, group, "lastSentClientVersion", 0)

        mpcBackupRecoveryMode = SerializablePreference(
            context,
            group,
            JsonSerializer<RecoveryMode>(object : TypeToken<RecoveryMode>() {}.type),
            "mpcBackupRecoveryMode",
            RecoveryMode.NONE
        )

        // The storage key comes from the MPCKey.BackupPair constant rather than a literal, so
        // changing that constant moves where backup pairs are stored.
        backUpPair = SerializablePreference(
            context,
            group,
            JsonSerializer<ArrayList<MPCKey>>(object : TypeToken<ArrayList<MPCKey>>() {}.type),
            MPCKey.BackupPair,
            ArrayList()
        )

        backUpKeys = SerializablePreference(
            context,
            group,
            JsonSerializer<ArrayList<EncryptedKeyResponse>>(object : TypeToken<ArrayList<EncryptedKeyResponse>>() {}.type),
            "backUpKeys",
            ArrayList()
        )

        passphrase = MemoryPreference(group = group, key = "passphrase", defaultValue = "")

        // Receives this while init is still running, so mpcSecretKeyIds and every field assigned
        // after this line are still unset at the moment this constructor runs.
        mpcSecret = MPCSecretPreference(this)

        mpcSecretKeyIds = SerializablePreference(
            context,
            group,
            JsonSerializer<HashSet<String>>(object : TypeToken<HashSet<String>>() {}.type),
            "mpcSecretKeyIds",
            HashSet()
        )

        isDownloadedBackupKey = BooleanPreference(context, group, "isDownloadedBackupKey", false)

        hasCMPKey = BooleanPreference(context, group, "hasCMPKey", false)
        onboardedRecovery = BooleanPreference(context, group, "onboardedRecovery", false)
        enteredRecoveryState = MemoryPreference(group = group, key = "enteredRecoveryState", defaultValue = false)
        isEnrolledPlayer = BooleanPreference(context, group, "isEnrolledPlayer", false)
        csrRequest = StringCryptoPreference(
            context,
            group,
            "csrRequest"
        )
        enrollPlayerKeys = ImportAsymmetricKeyCryptoPreference(
            context,
            group,
            "enrollPlayerKeys",
        )
        // Stored under ENROLLING_PLAYER and encrypted with a password; a wrong password only logs,
        // so the caller sees no exception from here.
        enrollingPlayer = PasswordCryptoPreference(
            context,
            group,
            ENROLLING_PLAYER,
            onWrongPassword = {
                Logger.i("$deviceId - unable to load enrolling player")
            }
        )
        // Defaults to an empty set, so an unset value reads as no algorithms rather than null.
        algorithms = SerializablePreference(
            context,
            group,
            JsonSerializer<Set<Algorithm>>(object : TypeToken<Set<Algorithm>>() {}.type),
            "algorithms",
            emptySet()
        )
        requestedMpcSetup = BooleanPreference(context, group, "requestedMpcSetup", false)
        skipCreateSigningKeys = MemoryPreference(group = group, key = "skipCreateSigningKeys", defaultValue = false)
        skipSendMPCKeys = MemoryPreference(group = group, key = "skipSendMPCKeys", defaultValue = false)

        requestedAddDeviceSetup = BooleanPreference(context, group, "requestedAddDeviceSetup", false)
        requestedMpcAddDevice = BooleanPreference(context, group, "requestedMpcAddDevice", false)
        addDeviceRequestId = MemoryPreference(group = group, key = "addDeviceRequestId", defaultValue = "")

        joinWalletDescriptorMemorySet = MemoryPreference(group = group, key = "joinWalletDescriptorMemorySet", defaultValue = HashSet())

        cloudCosignerPlayerId = StringPreference(context, group, "cloudCosignerPlayerId", "")
    }

    /**
     * Wipes this device's state in two passes, remove() for the first list and reset() for the
     * second, then returns only whether the shared preferences file named by the bare deviceId was
     * deleted. mpcSecret and isDownloadedServiceCertificates appear in neither list, and the
     * instance stays in the companion cache.
     */
    fun clear(): Boolean {
        arrayOf(
            keyDescriptorMemorySet,
            takeoverMemorySet,
            csrRequest,
            enrollPlayerKeys,
            mpcSecretKeyIds,
            algorithms,
            backUpKeys
        ).forEach { it.remove() }

        // This preference is keyed per entry, so removal needs the same ENROLLING_PLAYER key used
        // by the key importer when storing.
        enrollingPlayer.remove(ENROLLING_PLAYER)
        arrayOf(
            passphrase,
            startedRegistration,
            status,
            keyDescriptorSet,
            backupKeysStatusSet,
            recoverKeysStatusSet,
            transactionStatusSet,
            isDownloadedBackupKey,
            hasCMPKey,
            onboardedRecovery,
            enteredRecoveryState,
            skipCreateSigningKeys,
            skipSendMPCKeys,
            isEnrolledPlayer,
            requestedMpcSetup,
            mpcBackupRecoveryMode,
            backUpPair,
            sentClientVersion,
            lastSentClientVersion,
            requestedAddDeviceSetup,
            requestedMpcAddDevice,
            addDeviceRequestId,
            joinWalletDescriptorMemorySet,
            cloudCosignerPlayerId
        ).forEach { it.reset() }
        // The player certificate cache is cleared for the "AndroidKeyStore" store as a side
        // effect, whatever the deletion result.
        return context.deleteSharedPreferences(deviceId).also {
            Logger.d({ "deleted $deviceId prefs: $it" })
            PlayerCertificateVerifier.clearCache("AndroidKeyStore")
        }
    }

    /**
     * Ends a recovery flow by dropping the passphrase, downloaded backup keys, recovery mode and
     * recovery statuses; persisted key descriptors and backUpPair are kept, so the recovered
     * wallet survives.
     */
    fun finishRecoveryMode() {
        passphrase.reset()
        isDownloadedBackupKey.reset()
        mpcBackupRecoveryMode.remove()
        backUpKeys.remove()
        recoverKeysStatusSet.reset()
        enteredRecoveryState.reset()
        keyDescriptorMemorySet.remove()
        Logger.i("$deviceId - Finish recovery mode")
    }

    /**
     * Only the in-memory takeover set is dropped; nothing persisted changes.
     */
    fun finishTakeover() {
        takeoverMemorySet.remove()
        Logger.i("$deviceId - Finish takeover")
    }

    /**
     * True when at least one persisted descriptor is READY: {READY, ERROR} counts 1 and gives
     * true, while an empty set gives false.
     */
    fun mpcCompleted() = keyDescriptorSet.value().count { it.keyStatus == KeyStatus.READY } > 0

    @Keep
    companion object {
        /**
         * Keyed by deviceId; concurrent so the unlocked lookup in get and the snapshot in forEach
         * need no lock.
         */
        private val instances = ConcurrentHashMap<String, StorageManager>()
        const val ENROLLING_PLAYER = "EnrollingPlayer"
        const val GROUP_PREFIX = "pritelio_ncw_internal_"

        /**
         * Only evicts the cached instance, leaving its stored values intact. The also block runs
         * even when no instance was cached, and then the safe call skips removing the certificates
         * flag, which is shared across the environment rather than per device.
         */
        fun clear(deviceId: String, removeCertificates: Boolean = false) {
            instances.remove(deviceId).also {
                Logger.i("Cleared deviceId:$deviceId")
                if (removeCertificates) {
                    it?.isDownloadedServiceCertificates?.remove()
                }
            }
        }

        @VisibleForTesting
        fun set(deviceId: String, storageManager: StorageManager) {
            instances.put(deviceId, storageManager)
        }

        /**
         * Double-checked creation: a lock-free lookup first, then a second lookup under the
         * companion lock. If two threads ask for "d1" together and both miss, the first builds and
         * caches the instance while the second finds it on the recheck. The application context is
         * stored instead of the caller's context.
         */
        operator fun get(context: Context, deviceId: String) = instances[deviceId] ?: synchronized(this) {
            instances[deviceId] ?: StorageManager(context.applicationContext, deviceId).also {
                Logger.i("$deviceId - Created new storage manager")
                instances[deviceId] = it
            }
        }

        /**
         * Returns a copied list, so later additions or evictions do not change it.
         */
        fun getAll() = ArrayList(instances.values)

        fun getOrNull(deviceId: String) = instances[deviceId]

        @Suppress("UNUSED")
        fun findAll(condition: (deviceId: String, StorageManager) -> Boolean): ArrayList<StorageManager> {
            val list = ArrayList<StorageManager>()
            synchronized(this@Companion) {
                runCatching {
                    forEach { deviceId, storageManager ->
                        if (condition(deviceId, storageManager)) {
                            list.add(storageManager)
                        }
                    }
                }.onFailure {
                    Logger.e(it, "Failed to findAll storage managers with condition")
                }
            }
            return list
        }

        /**
         * Iterates a snapshot taken by toMap, so block may add or evict instances without
         * affecting this pass, and entries added meanwhile are not visited.
         */
        fun forEach(block: (deviceId: String, StorageManager) -> Unit) {
            instances.toMap().forEach { (deviceId, storageManager) ->
                block(deviceId, storageManager)
            }
        }
    }

    /**
     * Recomputed on each access; init reads it once into a local so every preference gets the same
     * string.
     */
    private val group get() = GROUP_PREFIX + deviceId

    /**
     * Replaces stored keys that share an algorithm with an incoming one and appends the rest. With
     * stored [A1 (X), B1 (Y)] and incoming [A2 (X)], A1 is removed, giving [B1, A2]. Removal only
     * checks the stored list, so two incoming keys with the same algorithm are both kept.
     */
    fun setBackupPair(backupPairs: ArrayList<MPCKey>) {
        Logger.i("$deviceId - Setting backUp")
        var backupList = backUpPair.value()
        Logger.d({ "Backup list: $backupList" })
        backupPairs.forEach { mpcKey ->
            if (backupList.removeIf { it.algorithm == mpcKey.algorithm }) {
                Logger.d({ "The key: $mpcKey was removed from the backup list: $backupList" })
            }
        }

        backupList.addAll(backupPairs)
        Logger.i("$deviceId - Setting backup, number of keys: ${backupList.size}")
        backUpPair.set(backupList)
    }

    /**
     * Builds a multi-line diagnostic summary; trimIndent strips the shared indentation so each
     * line starts at its label.
     */
    fun userState() =
        """
            deviceId:$deviceId
            completedMPC: ${mpcCompleted()}
            environment:${environment().env()}
            isDeviceRooted:${RootManager.getInstance(context).isDeviceRooted()}
            hasCMPKey:${hasCMPKey()}
            onboardedRecovery:${onboardedRecovery.valueOrNull()}
        """.trimIndent()

    /**
     * A false flag reports "Unknown" rather than "No", since false is also the default before
     * anything is stored.
     */
    private fun hasCMPKey() = if (hasCMPKey.value()) "Yes" else "Unknown"

    override fun context() = context
    override fun deviceId() = deviceId

    /**
     * The returned importer captures pinCode. importKeyPair first imports the pair into
     * enrollPlayerKeys, which may throw KeyStoreException before anything else is stored. It then
     * saves the encoded private key under ENROLLING_PLAYER, encrypted with the pin, and an empty
     * pin only logs a warning without stopping the save.
     */
    fun getKeyImporter(pinCode: CharArray) = object : KeyPairImporter {
        @Throws(KeyStoreException::class)
        override fun importKeyPair(keyPair: KeyPair, certificate: X509Certificate) {
            enrollPlayerKeys.importKeyPair(keyPair, certificate)
            if (pinCode.isEmpty()) Logger.w("pincode should not be empty")
            enrollingPlayer.set(keyPair.private.encoded, ENROLLING_PLAYER, pinCode)
            Logger.i("$deviceId - stored player:${keyPair.private.encoded.size}")
        }
    }

    /**
     * Resolved on each read from KeyStorageManager by deviceId, so it is null until a storage is
     * registered there for this device.
     */
    override val keyStorage: PritelioKeyStorage?
        get() = KeyStorageManager.getKeyStorage(deviceId)

    /**
     * Derived from the deviceId on each read: deviceId "d1" gives "MPCSecret-d1".
     */
    val keyId: String
        get() = "MPCSecret-$deviceId"

    /**
     * The same enrollPlayerKeys object serves as the signature provider, so signing uses the keys
     * imported through getKeyImporter.
     */
    val keyedSignatureProvider: KeyedSignatureProvider get() = enrollPlayerKeys

    fun getMPCSecretKeyIds(): SerializablePreference<HashSet<String>> = mpcSecretKeyIds

    /**
     * Builds a new verifier on each call, scoped to this device's group and the given playerId.
     */
    fun getPlayerCertificateKey(playerId: String) = PlayerCertificateVerifier(context, group, playerId)

    /**
     * Exposes only the deviceId, so logging an instance prints none of its stored values.
     */
    override fun toString(): String {
        return "deviceId:$deviceId"
    }
}
