/*
 * Records status for join-wallet requests, key creation, backup, recovery, takeover and
 * transaction signatures in the per-device StorageManager, then hands a matching Event to the
 * handler registered for that device id. Each public send method builds its status object through
 * a private create or merge helper, and only then calls dispatchEvent. That helper reads a set
 * from storage, mutates it and writes it back. Plural overloads fan out into one event per element
 * and delegate to a singular form. A handler must be registered with setEventHandler before the
 * queued coroutine runs, since dispatchEvent looks it up only at delivery time.
 */
package com.pritelio.sdk.bl.event

import android.content.Context
import com.pritelio.client.extensions.isNotNullAndNotEmpty
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.events.Event
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.events.PritelioEventHandler
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyBackupStatus
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.keys.KeyRecoveryStatus
import com.pritelio.sdk.keys.KeyStatus
import com.pritelio.sdk.keys.KeyTakeover
import com.pritelio.sdk.keys.KeyTakeoverStatus
import com.pritelio.sdk.transactions.TransactionSignature
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Each event is delivered in its own coroutine on Dispatchers.IO under a single Job, one at a time
 * in the order sent. The send* methods record state and return before any handler runs, and
 * handlers are called off the caller's thread.
 */
object EventManager: CoroutineScope {
    /**
     * Combines the single-slot view of IO with the object's Job, so every launch in dispatchEvent
     * shares that Job and that dispatcher.
     */
    override val coroutineContext: CoroutineContext
        get() = eventDispatcher + job
    private var job: Job = Job()
    /**
     * limitedParallelism(1) lets at most one queued handler call run at a time while still
     * borrowing threads from IO.
     */
    private val eventDispatcher = Dispatchers.IO.limitedParallelism(1)

    /**
     * Keyed by device id. It is written from caller threads and read on the dispatcher, and the
     * concurrent map keeps those accesses consistent.
     */
    private val handlers = ConcurrentHashMap<String, PritelioEventHandler>()

    fun setEventHandler(deviceId: String, pritelioEventHandler: PritelioEventHandler?) {
        // A null handler is ignored, so an existing registration for the device stays in place;
        // this object offers no way to remove one.
        pritelioEventHandler?.let {
            handlers[deviceId] = it
        }
    }

    private fun dispatchEvent(deviceId: String, event: Event) {
        launch {
            withContext(coroutineContext) {
                // The handler is read when the coroutine runs, not when the event was sent; if
                // none is registered by then, the event is dropped.
                val handler = handlers[deviceId]
                handler?.onEvent(event)
            }
        }
    }

    /**
     * Sends one event per descriptor, reusing its request id, provision key id and algorithm; an
     * empty list sends nothing.
     */
    fun sendJoinWalletEvent(context: Context,
                            deviceId: String,
                            descriptors: ArrayList<JoinWalletDescriptor>,
                            status: JoinWalletStatus,
                            error: PritelioError? = null) {
        descriptors.forEach {
            sendJoinWalletEvent(context,
                deviceId,
                it.requestId,
                it.provisionKeyId,
                it.algorithm,
                status,
                error)
        }
    }

    /**
     * Sends one event per algorithm with no provision key id, all sharing the same requestId; an
     * empty set sends nothing.
     */
    fun sendJoinWalletEvent(context: Context,
                            deviceId: String,
                            requestId: String? = null,
                            algorithms: Set<Algorithm>,
                            status: JoinWalletStatus,
                            error: PritelioError? = null) {
        algorithms.forEach {
            sendJoinWalletEvent(context,
                deviceId,
                requestId,
                null,
                it,
                status,
                error)
        }
    }

    fun sendJoinWalletEvent(context: Context,
                            deviceId: String,
                            requestId: String? = null,
                            provisionKeyId: String? = null,
                            algorithm: Algorithm? = null,
                            status: JoinWalletStatus,
                            error: PritelioError? = null) {
        // The descriptor is merged into the device's in-memory join-wallet set before dispatch, so
        // storage already reflects the status when the handler sees it.
        val event = Event.JoinWalletEvent(error,
            createJoinWalletDescriptor(
                context,
                deviceId,
                requestId,
                provisionKeyId,
                algorithm,
                status
            ))
        dispatchEvent(deviceId, event)
    }

    /**
     * Sends one key-creation event per descriptor, passing its keyId and algorithm; the
     * descriptor's own status is replaced by keyStatus.
     */
    fun sendKeyRequestedEvents(context: Context,
                               keyDescriptorList: List<KeyDescriptor>,
                               deviceId: String,
                               keyStatus: KeyStatus,
                               error: PritelioError? = null) {
        keyDescriptorList.forEach {
            sendKeyRequestedEvent(context,
                deviceId,
                it.keyId,
                it.algorithm,
                keyStatus,
                error)
        }
    }

    /**
     * Every event gets the same keyId, so when keyId is set each algorithm's descriptor is tied to
     * that one id.
     */
    fun sendKeyRequestedEvents(context: Context,
                               algorithms: Set<Algorithm>,
                               deviceId: String,
                               keyStatus: KeyStatus,
                               error: PritelioError? = null,
                               keyId: String? = null) {
        algorithms.forEach {
            sendKeyRequestedEvent(context,
                deviceId,
                keyId,
                it,
                keyStatus,
                error)
        }
    }

    fun sendKeyRequestedEvent(context: Context,
                               deviceId: String,
                               keyId: String? = null,
                               algorithm: Algorithm? = null,
                               keyStatus: KeyStatus,
                               error: PritelioError? = null) {
        // updateKeyStatus writes the status to both stored sets first and returns the in-memory
        // descriptor, which is what the handler receives.
        val event = Event.KeyCreationEvent(error,
            updateKeyStatus(context, deviceId, keyId, algorithm, keyStatus))
        dispatchEvent(deviceId, event)
    }

    fun sendBackupKeysEvent(context: Context,
                            keyIds: ArrayList<String>? = null,
                            deviceId: String,
                            keyBackupStatus: KeyBackupStatus,
                            error: PritelioError? = null) {
        // A null or empty list still produces one event with a null key id. For example, keyIds =
        // [a, b] yields two events and keyIds = null yields one.
        if (keyIds.isNullOrEmpty()) {
            val event = Event.KeyBackupEvent(error,
                createKeyBackup(context ,deviceId, null, keyBackupStatus))
            dispatchEvent(deviceId, event)
        } else {
            keyIds.forEach {
                val event = Event.KeyBackupEvent(error,
                    createKeyBackup(context, deviceId, it, keyBackupStatus))
                dispatchEvent(deviceId, event)
            }
        }
    }

    /**
     * Sends one key-creation event per id with a null algorithm. In the persisted set,
     * mergeKeyDescriptor then only updates an existing entry with that keyId and never adds one.
     */
    fun sendKeyRequestedEventsByKeyId(context: Context,
                                      keyIds: List<String>,
                                      deviceId: String,
                                      keyStatus: KeyStatus,
                                      error: PritelioError? = null) {
        keyIds.forEach {
            sendKeyRequestedEvent(context,
                deviceId,
                it,
                null,
                keyStatus,
                error)
        }
    }

    fun sendKeyTakeoverEvent(context: Context,
                             deviceId: String,
                             keyId: String? = null,
                             algorithm: Algorithm? = null,
                             keyTakeoverStatus: KeyTakeoverStatus,
                             error: PritelioError? = null) {

        // Takeover status is stored in the memory set before the event is queued.
        val event = Event.KeyTakeoverEvent(error,
            createKeyTakeover(context, deviceId, keyId, algorithm, keyTakeoverStatus))
        dispatchEvent(deviceId, event)
    }

    fun sendRecoverKeysEvent(context: Context,
                             deviceId: String,
                             keyRecoveryStatus: KeyRecoveryStatus,
                             error: PritelioError? = null) {

        // The key list comes from the stored backup keys, not from the caller, so recovery events
        // mirror whatever backup entries are stored.
        val storageManager = getStorageManager(context, deviceId)
        val backupKeys = storageManager.backUpKeys.value()

        // With no stored backup keys, one placeholder event with null key id and algorithm is
        // sent.
        if (backupKeys.isEmpty()) {
            val event = Event.KeyRecoveryEvent(error,
                createKeyRecovery(context, deviceId, null, null, keyRecoveryStatus))
            dispatchEvent(deviceId, event)
        } else {
            backupKeys.forEach {
                val keyId = it.keyId
                val algorithm = it.algorithm
                // Stored entries keep the algorithm as a name, which is converted to the SDK
                // Algorithm before it goes into the KeyRecovery.
                val mappedAlgo = SignatureAlgorithm.fromNameToSDKAlgorithm(algorithm)
                val event = Event.KeyRecoveryEvent(error,
                    createKeyRecovery(context, deviceId, keyId, mappedAlgo, keyRecoveryStatus))
                dispatchEvent(deviceId, event)
            }
        }
    }

    /**
     * Returns the same TransactionSignature instance that was stored and dispatched, so the caller
     * and the handler share one object.
     */
    fun sendTransactionEvent(context: Context,
                             deviceId: String,
                             txId: String,
                             status: TransactionSignatureStatus,
                             error: PritelioError? = null): TransactionSignature {
        val transactionSignature = createTransactionSignature(
            context,
            deviceId,
            txId,
            status
        )
        dispatchEvent(deviceId, Event.TransactionSignatureEvent(error, transactionSignature))
        return transactionSignature
    }

    private fun getStorageManager(context: Context,
                                  deviceId: String): StorageManager {
        return StorageManager.get(context, deviceId)
    }

    fun updateKeyStatus(context: Context,
                        deviceId: String,
                        keyId: String? = null,
                        algorithm: Algorithm?,
                        keyStatus: KeyStatus): KeyDescriptor {
        val keyDescriptor = KeyDescriptor(keyId, algorithm, keyStatus)
        val storageManager = getStorageManager(context, deviceId)
        val keyDescriptorSet = storageManager.keyDescriptorSet.value()
        // mergeKeyDescriptor mutates keyDescriptorSet in place, and the set call that follows
        // writes it back to storage.
        val updatedDescriptor = mergeKeyDescriptor(keyDescriptorSet, keyDescriptor)
        storageManager.keyDescriptorSet.set(keyDescriptorSet)

        val keyDescriptorMemorySet = storageManager.keyDescriptorMemorySet.valueOrDefault(HashSet<KeyDescriptor>())
        // A copy goes into the memory set so it never holds the same object as the persisted set;
        // later in-place status changes on one do not reach the other.
        val memoryDescriptor = mergeKeyDescriptorInMemory(keyDescriptorMemorySet, updatedDescriptor.copy())
        storageManager.keyDescriptorMemorySet.set(keyDescriptorMemorySet)

        // The memory-set result is returned. It may be an existing entry whose status was updated
        // rather than the new copy.
        return memoryDescriptor
    }

    private fun createTransactionSignature(context: Context,
                                           deviceId: String,
                                           txId: String,
                                           status: TransactionSignatureStatus): TransactionSignature {
        val storageManager = getStorageManager(context, deviceId)
        val txStatusSet =
            storageManager.transactionStatusSet.value()
        // An existing signature with the same txId is reused; otherwise a new one is added.
        // Example: the set holds tx a and status S arrives for a, so the stored entry's status
        // becomes S and nothing new is added.
        val txSignature = (txStatusSet.find { it.txId == txId } ?: let {
            val setTx = TransactionSignature(txId, status)
            txStatusSet.add(setTx)
            setTx
        })
        txSignature.transactionSignatureStatus = status
        storageManager.transactionStatusSet.set(txStatusSet)
        return txSignature
    }

    private fun createJoinWalletDescriptor(
        context: Context,
        deviceId: String,
        requestId: String? = null,
        provisionKeyId: String? = null,
        algorithm: Algorithm?,
        joinWalletStatus: JoinWalletStatus,
    ): JoinWalletDescriptor {
        val joinWalletDescriptor = JoinWalletDescriptor(
            requestId,
            provisionKeyId,
            algorithm,
            joinWalletStatus
        )

        val storageManager = getStorageManager(context, deviceId)
        // Unlike updateKeyStatus, only the memory set is read and written here.
        val joinWalletDescriptorMemorySet = storageManager.joinWalletDescriptorMemorySet.valueOrDefault(HashSet<JoinWalletDescriptor>())

        val joinDescriptor = mergeJoinWalletDescriptor(
            joinWalletDescriptorMemorySet,
            joinWalletDescriptor.copy()
        )

        storageManager.joinWalletDescriptorMemorySet.set(joinWalletDescriptorMemorySet)
        return joinDescriptor
    }

    private fun mergeJoinWalletDescriptor(
        joinWalletDescriptorMemorySet: HashSet<JoinWalletDescriptor>,
        joinWalletDescriptor: JoinWalletDescriptor
    ): JoinWalletDescriptor {

        // The descriptor is recorded only for the four listed statuses or when an algorithm is
        // present. Otherwise the set is left unchanged and the descriptor is still returned for
        // the event. Example: a status outside the list with a null algorithm is dispatched but
        // not stored.
        if (
            listOf(
                JoinWalletStatus.PROVISION_SETUP_COMPLETED,
                JoinWalletStatus.ERROR,
                JoinWalletStatus.TIMEOUT,
                JoinWalletStatus.STOPPED
            ).contains(joinWalletDescriptor.status)
        ||
            (joinWalletDescriptor.algorithm != null)
        ) {
            // Keeps one entry per algorithm, with null counting as a value, so a listed status
            // with a null algorithm replaces the earlier null-algorithm entry.
            joinWalletDescriptorMemorySet.removeIf {
                it.algorithm == joinWalletDescriptor.algorithm
            }
            joinWalletDescriptorMemorySet.add(joinWalletDescriptor)
        }
        return joinWalletDescriptor
    }

    private fun createKeyTakeover(context: Context,
                                  deviceId: String,
                                  keyId: String?,
                                  algorithm: Algorithm?,
                                  takeoverStatus: KeyTakeoverStatus): KeyTakeover {

        val takeoverKey = KeyTakeover(keyId, algorithm, takeoverStatus)
        val storageManager = getStorageManager(context, deviceId)
        val takeoverMemorySet =
            storageManager.takeoverMemorySet.valueOrDefault(HashSet<KeyTakeover>())

        // Drop the entry that has neither key id nor algorithm
        takeoverMemorySet.removeIf {
            it.keyId == null && it.algorithm == null
        }

        // Remove then add replaces any element equal under KeyTakeover's equals with this
        // instance. A HashSet add alone would keep the old element.
        takeoverMemorySet.remove(takeoverKey)
        takeoverMemorySet.add(takeoverKey)
        storageManager.takeoverMemorySet.set(takeoverMemorySet)

        return takeoverKey
    }

    private fun createKeyRecovery(context: Context,
                                  deviceId: String,
                                  keyId: String?,
                                  algorithm: Algorithm?,
                                  recoveryStatus: KeyRecoveryStatus): KeyRecovery {
        val recovery = KeyRecovery(keyId, algorithm, recoveryStatus)
        val storageManager = getStorageManager(context, deviceId)
        val recoveredMemorySet = storageManager.recoverKeysStatusSet.value()

        // Delete the default entry without key id and algorithm
        recoveredMemorySet.remove(
            recoveredMemorySet.find {
                it.keyId == null && it.algorithm == null
            }
        )

        // The same remove-and-add replacement makes the returned object the one actually held in
        // the set.
        recoveredMemorySet.remove(recovery)
        recoveredMemorySet.add(recovery)
        storageManager.recoverKeysStatusSet.set(recoveredMemorySet)

        return recovery
    }

    private fun mergeKeyDescriptor(set: HashSet<KeyDescriptor>,
                                   keyDescriptor: KeyDescriptor): KeyDescriptor {
        // Changes the set only when status is non-null and keyId is non-empty; otherwise the input
        // is returned untouched.
        var result = keyDescriptor
        val keyId = keyDescriptor.keyId
        val algorithm = keyDescriptor.algorithm
        val status = keyDescriptor.keyStatus
        if (status != null && keyId.isNotNullAndNotEmpty()) {
            if (algorithm == null) {
                // Without an algorithm, the entry is matched by keyId alone, its status is updated
                // in place and the stored object is returned. If no entry has that keyId, nothing
                // is added.
                set.find { it.keyId == keyId }?.let {
                    it.keyId = keyId
                    it.keyStatus = status
                    result = it
                }
            } else {
                // Replaces any equal element with this instance, as in createKeyTakeover.
                set.remove(keyDescriptor)
                set.add(keyDescriptor)
            }
            // Removes the first entry that shares the algorithm under a different keyId, so a new
            // key displaces the old one. Example: set {k1, A} with input {k2, A} leaves {k2, A}.
            // At most one such entry goes per call.
            set.find { it.keyId != keyId && it.algorithm == algorithm }?.let {
                set.remove(it)
            }
        }
        return result
    }

    private fun mergeKeyDescriptorInMemory(set: HashSet<KeyDescriptor>,
                                           keyDescriptor: KeyDescriptor): KeyDescriptor {
        var result = keyDescriptor
        val keyId = keyDescriptor.keyId
        val algorithm = keyDescriptor.algorithm
        val status = keyDescriptor.keyStatus
        // A non-empty key id first clears the placeholder with a null keyId for the same
        // algorithm, then follows the persisted merge rules.
        if (!keyId.isNullOrEmpty()) {
            set.find { it.keyId == null && it.algorithm == algorithm }?.let {
                set.remove(it)
            }
            result = mergeKeyDescriptor(set, keyDescriptor)
        } else {
            // A null or empty keyId only updates the status of a keyed entry for the algorithm,
            // and a placeholder is stored only when no such entry exists. Example: memory holds
            // {k1, A, old}; input {null, A, new} sets k1's status to new and returns it.
            set.find { it.algorithm == algorithm && it.keyId != null }?.let {
                it.keyStatus = status
                result = it
            } ?: let {
                set.remove(keyDescriptor)
                set.add(keyDescriptor)
            }
        }
        return result
    }

    private fun createKeyBackup(context: Context,
                                deviceId: String,
                                keyId: String? = null,
                                backupKeysStatus: KeyBackupStatus): KeyBackup {

        val keyBackup = KeyBackup(keyId = keyId, keyBackupStatus = backupKeysStatus)
        val storageManager = getStorageManager(context, deviceId)
        val backupKeysStatusSet =
            storageManager.backupKeysStatusSet.value()

        // Drops the first entry with a null key id, the placeholder left by an empty send.
        // HashSet.remove(null) simply returns false when find finds nothing.
        backupKeysStatusSet.remove(backupKeysStatusSet.find { it.keyId == null })

        backupKeysStatusSet.remove(keyBackup)
        backupKeysStatusSet.add(keyBackup)
        storageManager.backupKeysStatusSet.set(backupKeysStatusSet)

        return keyBackup
    }
}
