/*
 * Gives each deviceId its own SDK object. The companion keeps a registry of initialized instances
 * and offers stateless helpers such as id and passphrase generation. Initializing an instance
 * binds an application context, options, message handler and key storage to that deviceId, and
 * runs the process-wide environment and multi-device setup once. Key generation, backup, recovery
 * and the two join-wallet calls each pack the environment and their parameters into a Bundle and
 * start a Flow. That Flow's completion listener reads results from the per-device StorageManager,
 * clears temporary entries, resets the operation's guard flag and then calls the caller's
 * callback. Signing, takeover, full-key export and asset-key derivation hand off to repositories
 * instead.
 */
package com.pritelio.sdk

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.sdk.adddevice.PritelioJoinWalletHandler
import com.pritelio.sdk.adddevice.JoinWalletDescriptor
import com.pritelio.sdk.adddevice.JoinWalletManager
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.BackupSettings
import com.pritelio.sdk.bl.core.MultiDeviceManager
import com.pritelio.sdk.bl.core.ServiceLocator
import com.pritelio.sdk.bl.core.environment.EnvironmentInitializer
import com.pritelio.sdk.bl.core.extensions.put
import com.pritelio.sdk.bl.core.root.RootManager
import com.pritelio.sdk.bl.core.server.OutgoingMessagesManager
import com.pritelio.sdk.bl.core.storage.KeyStorageManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.flow.Flow
import com.pritelio.sdk.bl.flow.OnCompleteListener
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.SettingsRepo
import com.pritelio.sdk.bl.repository.transaction.SignTransactionRepo
import com.pritelio.sdk.bl.takeover.TakeoverRepo
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.DerivationParams
import com.pritelio.sdk.keys.PritelioKeyStorage
import com.pritelio.sdk.keys.FullKey
import com.pritelio.sdk.keys.KeyBackup
import com.pritelio.sdk.keys.KeyData
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyRecovery
import com.pritelio.sdk.logger.Level
import com.pritelio.sdk.messages.PritelioMessageHandler
import com.pritelio.sdk.recover.PritelioPassphraseResolver
import com.pritelio.sdk.recover.PassphraseManager
import com.pritelio.sdk.transactions.TransactionSignature
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Per-device SDK handle. Instance methods go through getStorageManager, which reads context and
 * deviceId, so they rely on initializeInstance having assigned both.
 */
class Pritelio {
    @Keep
    companion object {
        // Process-wide one-time initialization flags, shared by all instances
        private var environmentInitialized = false
        private var multiDeviceInitialized = false
        /**
         * Registry of successfully initialized instances, keyed by deviceId. It is filled by
         * initialize, read by getInstance and emptied by clear.
         */
        private val instances = HashMap<String, Pritelio>()

        /**
         * Rejects a deviceId that is already registered, then initializes a fresh instance under
         * the companion's lock. The instance is registered only if initializeInstance returns
         * true, so a failed attempt leaves no entry and the same deviceId can be passed again. A
         * duplicate deviceId throws IllegalStateException, and a failed initialization throws
         * RuntimeException.
         */
        @JvmStatic
        fun initialize(
            context: Context, deviceId: String, messageHandler: PritelioMessageHandler,
            keyStorage: PritelioKeyStorage, pritelioOptions: PritelioOptions
        ): Pritelio {
            if(instances.containsKey(deviceId)) {
                throw IllegalStateException("Pritelio SDK with deviceId:$deviceId was already initialized")
            }

            val sdk = Pritelio()
            synchronized(this) {
                val success: Boolean = sdk.initializeInstance(
                    context,
                    deviceId,
                    keyStorage,
                    messageHandler, pritelioOptions
                )
                if (!success) {
                    throw RuntimeException("Failed to initialize Pritelio SDK with deviceId:$deviceId")
                }
                instances[deviceId] = sdk
            }

            return sdk
        }

        @JvmStatic
        fun getInstance(deviceId: String): Pritelio {
            return instances[deviceId] ?: error("Pritelio SDK with deviceId $deviceId doesn't exist. " +
                    "Make sure to call Pritelio.initialize with this deviceId first.")

        }

        @JvmStatic
        fun isDeviceRooted(context: Context): Boolean {
            // The result is logged before it is returned.
            val isRooted = RootManager.getInstance(context).isDeviceRooted()
            Logger.i("isDeviceRooted: $isRooted")
            return isRooted
        }

        @Keep
        @JvmStatic
        fun generateDeviceId(): String {
            return UUID.randomUUID().toString()
        }

        @JvmStatic
        fun generatePassphraseId(): String {
            return UUID.randomUUID().toString()
        }

        @JvmStatic
        fun generateRandomPassphrase(): String {
            return String(BackupSettings.generateRandomPassPhrase())
        }

        @JvmStatic
        fun getPhysicalDeviceId(): String {
            return MultiDeviceManager.getInstance().physicalDeviceId()
        }

        @JvmStatic
        fun getUriForLogFiles(context: Context): Uri? {
            // Delegates to a new SettingsRepo on each call, and the result may be null.
            return SettingsRepo().getUriForLogFiles(context)
        }

        @Deprecated("Use getUriForLogFiles(context: Context) instead", ReplaceWith("getUriForLogFiles(context: Context)"))
        @JvmStatic
        fun sendLogs(context: Context, deviceId: String, callback: (Boolean) -> Unit) {
            SettingsRepo().sendLogs(context, deviceId, callback)
        }

        @JvmStatic
        fun setLogLevel(level: Level) {
            Logger.setLogLevel(level)
        }
    }

    /**
     * Assigned to the application context in initializeInstance, so a held instance does not keep
     * an Activity alive.
     */
    private lateinit var context: Context
    /**
     * Stays null until applyOptions runs; putEnvironment falls back to Environment.DEFAULT in that
     * case.
     */
    private var options: PritelioOptions? = null
    /**
     * Keys this instance's StorageManager, event and message handlers, key storage and log lines.
     */
    private var deviceId: String = ""

    /**
     * One guard per operation. checkNotInProgress throws while a guard is true, and each
     * completion handler sets it back to false.
     */
    private val generateMpcKeysInProgress = AtomicBoolean(false)
    private val backupKeysInProgress = AtomicBoolean(false)
    private val recoverKeysInProgress = AtomicBoolean(false)
    /**
     * Passed to SignTransactionRepo together with the callback; signTransaction itself only checks
     * it.
     */
    private val signTransactionInProgress = AtomicBoolean(false)
    private val takeoverInProgress = AtomicBoolean(false)
    private val exportFullKeysInProgress = AtomicBoolean(false)
    private val deriveAssetKeyInProgress = AtomicBoolean(false)
    private val requestJoinExistingWalletInProgress = AtomicBoolean(false)
    private val approveJoinWalletRequestInProgress = AtomicBoolean(false)
    /**
     * The join-wallet flow that stopJoinWallet can abort. Both join methods set it, and it is
     * cleared when the approve flow completes.
     */
    private var currentFlow: Flow? = null

    /**
     * Uses the passed context itself when it has no application context.
     */
    private fun applicationContextOf(context: Context) = context.applicationContext ?: context

    /**
     * The order of steps matters. Context and deviceId are assigned first because applyOptions,
     * Logger.init and the storage lookups read them, and the shared setup runs before the handler
     * is registered and SettingsRepo is notified. Any exception is caught and logged, the status
     * becomes FAILED_TO_INITIALIZE and false is returned. On success the status becomes
     * INITIALIZED.
     */
    private fun initializeInstance(
        context: Context,
        deviceId: String,
        storage: PritelioKeyStorage,
        handler: PritelioMessageHandler,
        options: PritelioOptions
    ): Boolean {
        return runCatching {
            this.context = applicationContextOf(context)
            this.deviceId = deviceId

            applyOptions(options)

            Logger.i("$deviceId - Initialize started")

            initEnvironment()
            initMultiDevice()
            OutgoingMessagesManager.setMessageHandler(deviceId, handler)
            notifySdkInitialized()

            KeyStorageManager.setKeyStorage(deviceId, storage)

        }.onFailure {
            Logger.e(it, "$deviceId - Failed to initialize")
            setStatus(Status(DeviceStatus.FAILED_TO_INITIALIZE))
        }.onSuccess {
            setStatus(Status(DeviceStatus.INITIALIZED))
            Logger.i("$deviceId - Initialize finished")
        }.isSuccess
    }

    /**
     * Stores the options, registers the event handler for this deviceId and configures the Logger.
     * Logger.init needs context, which is why initializeInstance assigns it first.
     */
    private fun applyOptions(options: PritelioOptions) {
        this.options = options
        EventManager.setEventHandler(deviceId, options.eventHandler)
        Logger.setLogLevel(options.logLevel)
        Logger.setLogToConsole(options.logToConsole)
        Logger.init(context)
        Logger.i("$deviceId - pritelioOptions env: ${options.env}, logLevel: ${options.logLevel}, logToConsole: ${options.logToConsole}")
    }

    private fun notifySdkInitialized() {
        SettingsRepo().onPritelioSdkInitialized(context, deviceId)
    }

    private fun initEnvironment() {
        // The companion flag makes this run once per process, however many deviceIds are
        // initialized.
        if (!environmentInitialized) {
            synchronized(this) {
                EnvironmentInitializer.initialize(context)
                environmentInitialized = true
            }
        }
    }

    private fun initMultiDevice() {
        if (!multiDeviceInitialized) {
            synchronized(this) {
                MultiDeviceManager.initialize(context)
                multiDeviceInitialized = true
            }
        }
    }

    /**
     * Throws if a previous key generation has not completed.
     */
    @Keep
    fun generateMPCKeys(algorithms: Set<Algorithm>, callback: ((Set<KeyDescriptor>) -> Unit)? = null) {
        checkNotInProgress(generateMpcKeysInProgress, "generateMPCKeys")
        Logger.i("$deviceId - generateMPCKeys started")

        // The algorithms are put into the Bundle as an ArrayList alongside the environment
        // descriptor.
        val extras = buildAlgorithmsBundle(algorithms)

        val flow = Flow.Onboarding
        flow.setOnCompleteListener(object : OnCompleteListener {
            override fun onComplete() {
                // The flag is reset before the callback runs, so the callback itself may start
                // another key generation.
                resetProgressFlag(generateMpcKeysInProgress)
                // Descriptors collected in memory during the flow are used when present; otherwise
                // the persisted keyDescriptorSet is used.
                val descriptors = subscribeKeyDescriptors(getKeysStatus())
                // Removed after reading, so the next flow starts without leftover descriptors.
                getStorageManager().keyDescriptorMemorySet.remove()
                notifyCompletion("generateMPCKeys", callback, descriptors)
            }
        })

        // Set only after the Bundle and listener are ready, so an exception while building them
        // does not leave the flag stuck at true.
        generateMpcKeysInProgress.set(true)
        flow.startFlow(context, getStorageManager(), extras, true)
    }

    @Keep
    fun backupKeys(passphrase: String, passphraseId: String, callback: ((Set<KeyBackup>) -> Unit)? = null) {
        if (passphrase.isEmpty()) {
            Logger.e("$deviceId - backupKeys: passphrase must not be empty")
            error("backupKeys: passphrase must not be empty")
        }
        if (passphraseId.isEmpty()) {
            Logger.e("$deviceId - backupKeys: passphraseId must not be empty")
            error("backupKeys: passphraseId must not be empty")
        }
        checkNotInProgress(backupKeysInProgress, "backupKeys")
        Logger.i("$deviceId - backupKeys started")

        val extras = buildPassphraseBundle(passphrase, passphraseId)

        val flow = Flow.Backup
        flow.setOnCompleteListener(object : OnCompleteListener {
            override fun onComplete() {
                resetProgressFlag(backupKeysInProgress)
                // The backup statuses are copied before the stored set is reset, so the callback's
                // set is not emptied.
                val keysStatuses = subscribeKeysBackupStatuses()
                getStorageManager().backupKeysStatusSet.reset()
                notifyCompletion("backupKeys", callback, keysStatuses)
            }
        })

        backupKeysInProgress.set(true)
        flow.startFlow(context, getStorageManager(), extras, true)
    }

    @Keep
    fun recoverKeys(passphraseResolver: PritelioPassphraseResolver,
        callback: ((Set<KeyRecovery>)-> Unit)? = null) {
        checkNotInProgress(recoverKeysInProgress, "recoverKeys")
        Logger.i("$deviceId - recoverKeys started")

        PassphraseManager.setPassphraseResolver(deviceId, passphraseResolver)
        val extras = Bundle().apply {
            putEnvironment(this)
            // The "recover" flag plus the environment descriptor are the only extras; passphrases
            // come through the resolver instead.
            put("recover", true)
        }

        val flow = Flow.Recover
        flow.setOnCompleteListener(object : OnCompleteListener {
            override fun onComplete() {
                resetProgressFlag(recoverKeysInProgress)

                PassphraseManager.clear()
                // The recovery statuses are copied before finishRecoveryMode runs.
                val recoveredKeyDescriptors = subscribeRecoveredKeysStatuses()
                getStorageManager().finishRecoveryMode()
                notifyCompletion("recoverKeys", callback, recoveredKeyDescriptors)
            }
        })

        recoverKeysInProgress.set(true)
        flow.startFlow(context, getStorageManager(), extras, true)
    }

    @Keep
    fun getCurrentStatus(): Status {
        return getStorageManager().status.value()
    }

    @Keep
    fun getKeysStatus(): Set<KeyDescriptor> {
        return getStorageManager().keyDescriptorSet.value()
    }

    @Keep
    fun getTransactionSignatureStatus(txId: String): TransactionSignature? {
        return getStorageManager().transactionStatusSet.value().firstOrNull { it.txId == txId }
    }

    @Keep
    fun signTransaction(txId: String, function: ((TransactionSignature) -> Unit)? = null) {
        checkNotInProgress(signTransactionInProgress, "signTransaction")
        Logger.i("$deviceId - signTransaction started")

        val repo = SignTransactionRepo(context, getStorageManager(), signTransactionInProgress, function)
        repo.signTransaction(txId)
    }

    @Keep
    fun takeover(callback: ((Set<FullKey>)-> Unit)? = null) {
        checkNotInProgress(takeoverInProgress, "takeover")
        takeoverInProgress.set(true)
        getTakeoverRepo().takeover(getStorageManager()) { keys ->
            resetProgressFlag(takeoverInProgress)
            getStorageManager().finishTakeover()
            Logger.i("$deviceId - takeover completed")
            callback?.invoke(keys)
        }
    }

    @Keep
    fun exportFullKeys(chainCode: String, cloudKeyShares: Map<String, Set<String>>,
        callback: (Set<FullKey>)-> Unit) {
        checkNotInProgress(exportFullKeysInProgress, "exportFullKeys")
        exportFullKeysInProgress.set(true)
        getTakeoverRepo().exportFullKeys(
            getStorageManager(),
            cloudKeyShares.keys,
            cloudKeyShares,
            chainCode
        ) { keys ->
            resetProgressFlag(exportFullKeysInProgress)
            callback(keys)
        }
    }

    @Keep
    fun deriveAssetKey(
        extendedPrivateKey: String,
        bip44DerivationParams: DerivationParams,
        callback: (KeyData) -> Unit
    ) {
        checkNotInProgress(deriveAssetKeyInProgress, "deriveAssetKey")
        deriveAssetKeyInProgress.set(true)
        getTakeoverRepo().deriveAssetKey(
            deviceId,
            extendedPrivateKey,
            Bip44DerivationParams(
                bip44DerivationParams.coinType,
                bip44DerivationParams.account,
                bip44DerivationParams.change,
                bip44DerivationParams.index,
            )
        ) { keyData ->
            resetProgressFlag(deriveAssetKeyInProgress)
            callback(keyData)
        }
    }

    @Keep
    fun requestJoinExistingWallet(
        joinWalletHandler: PritelioJoinWalletHandler,
        callback: ((Set<KeyDescriptor>)-> Unit)? = null
    ) {
        checkNotInProgress(requestJoinExistingWalletInProgress, "requestJoinExistingWallet")
        Logger.i("$deviceId - requestJoinExistingWallet started")
        JoinWalletManager.setHandler(deviceId, joinWalletHandler)

        val extras = Bundle().apply {
            putEnvironment(this)
            put("requestJoinExistingWallet", true)
        }

        val flow = Flow.RequestJoinExistingWallet
        // Stored so stopJoinWallet can abort this flow while it is still waiting.
        currentFlow = flow
        flow.setOnCompleteListener(object: OnCompleteListener {
            override fun onComplete() {
                resetProgressFlag(requestJoinExistingWalletInProgress)

                // The completion step clears the join handler, collects the key descriptors, then
                // removes the in-memory key and join descriptors and the add-device request id.
                JoinWalletManager.clear()
                val descriptors = subscribeKeyDescriptors(getKeysStatus())
                getStorageManager().keyDescriptorMemorySet.remove()
                getStorageManager().joinWalletDescriptorMemorySet.remove()
                getStorageManager().addDeviceRequestId.reset()

                notifyCompletion("requestJoinExistingWallet",callback, descriptors)
            }
        })

        requestJoinExistingWalletInProgress.set(true)
        currentFlow?.startFlow(context, getStorageManager(), extras, true)
    }

    @Keep
    fun approveJoinWalletRequest(requestId: String, callback: ((Set<JoinWalletDescriptor>)-> Unit)? = null) {
        if (requestId.isEmpty()) {
            Logger.e("$deviceId - approveJoinWalletRequest: requestId must not be empty")
            error("approveJoinWalletRequest: requestId must not be empty")
        }
        checkNotInProgress(approveJoinWalletRequestInProgress, "approveJoinWalletRequest")
        Logger.i("$deviceId - approveJoinWalletRequest started")

        val extras = Bundle().apply {
            putEnvironment(this)
            put("requestId", requestId)
        }

        val flow = Flow.ApproveJoinWalletRequest
        currentFlow = flow
        flow.setOnCompleteListener(object: OnCompleteListener {
            override fun onComplete() {
                resetProgressFlag(approveJoinWalletRequestInProgress)
                // The pending join descriptors are copied before the memory set is removed.
                val descriptors = subscribeJoinWalletRequests()

                getStorageManager().joinWalletDescriptorMemorySet.remove()
                getStorageManager().addDeviceRequestId.reset()
                currentFlow = null
                notifyCompletion("approveJoinWalletRequest",callback, descriptors)
            }
        })

        approveJoinWalletRequestInProgress.set(true)
        currentFlow?.startFlow(context, getStorageManager(), extras, true)
    }

    @Keep
    fun stopJoinWallet() {
        if(isJoinWalletInProgress()) {
            Logger.e("$deviceId - stopJoinWallet: MPC flow already started, we can't stop it. " +
                    "Wait for the timeout or for the process to finish")
        }
        else {
            val flow = currentFlow
            if(flow == null) {
                Logger.e("$deviceId - stopJoinWallet: no join wallet flow is running")
                return
            }
            val extras = Bundle().apply {
                put("StopJoinWallet", true)
            }
            // The request flow is checked before the approve flow. Only the first one whose flag
            // is set is aborted, and its flag is cleared here so it can be started again.
            if (requestJoinExistingWalletInProgress.get()) {
                Logger.w("$deviceId - stopping requestJoinExistingWallet")
                flow.abortFlow(context, getStorageManager(), extras)
                requestJoinExistingWalletInProgress.set(false)
            } else if (approveJoinWalletRequestInProgress.get()) {
                Logger.w("$deviceId - stopping approveJoinWalletRequest")
                flow.abortFlow(context, getStorageManager(), extras)
                approveJoinWalletRequestInProgress.set(false)
            }
        }
    }

    // Once a provisioner is found the MPC key setup has begun and can no longer be aborted
    internal fun isJoinWalletInProgress(): Boolean {
        // Falls back to an empty set when nothing is stored, giving false. A single descriptor in
        // either listed status makes the result true.
        val descriptors: Set<JoinWalletDescriptor> =
            getStorageManager().joinWalletDescriptorMemorySet.valueOrDefault(HashSet())
        for (descriptor in descriptors) {
            if (descriptor.status in listOf(JoinWalletStatus.PROVISIONER_FOUND, JoinWalletStatus.PROVISION_KEYS_SETUP_STARTED)) {
                return true
            }
        }
        return false
    }

    /**
     * Returns a new HashSet, so the caller's result does not change when the stored set is removed
     * right afterwards.
     */
    private fun subscribeJoinWalletRequests(): Set<JoinWalletDescriptor> {
        val descriptors = getStorageManager().joinWalletDescriptorMemorySet.valueOrDefault(HashSet())
        return HashSet(descriptors)
    }

    /**
     * Returns a copy, because backupKeysStatusSet is reset right after it is read.
     */
    private fun subscribeKeysBackupStatuses(): Set<KeyBackup> {
        val backupStatuses = getStorageManager().backupKeysStatusSet.value()

        return HashSet(backupStatuses)
    }

    /**
     * Returns a copy of the stored recovery statuses, taken before recovery mode ends.
     */
    private fun subscribeRecoveredKeysStatuses(): Set<KeyRecovery> {
        val recoveryStatuses = getStorageManager().recoverKeysStatusSet.value()

        return HashSet(recoveryStatuses)
    }

    // Prefers the descriptors collected in memory during the flow, falling back to the given ones
    private fun subscribeKeyDescriptors(
        descriptors: Set<KeyDescriptor>,
    ) : Set<KeyDescriptor> {
        // When the memory set holds a value, that value is copied; otherwise the passed
        // descriptors are copied.
        val memoryDescriptors = getStorageManager().keyDescriptorMemorySet
            .valueOrDefault(descriptors as HashSet<KeyDescriptor>)
        return HashSet(memoryDescriptors)
    }

    private fun getStorageManager():
            StorageManager {
        return StorageManager.get(context, deviceId)
    }

    private fun setStatus(status: Status) {
        // Writes into this device's StorageManager, which getCurrentStatus later reads.
        getStorageManager().status.set(status)
    }

    private fun buildAlgorithmsBundle(algorithms: Set<Algorithm>): Bundle =
        Bundle().apply {
            putEnvironment(this)
            put("algorithms", ArrayList(algorithms))
        }

    private fun buildPassphraseBundle(passphrase: String, passphraseId: String): Bundle =
        Bundle().apply {
            putEnvironment(this)
            put("passphrase", passphrase)
            put("passphraseId", passphraseId)
        }

    private fun getTakeoverRepo(): TakeoverRepo = ServiceLocator.getInstance().getTakeoverRepo(context, deviceId)

    private fun putEnvironment(bundle: Bundle) {
        // For example, with options left null the Bundle gets Environment.DEFAULT's descriptor
        // under "env".
        val env = options?.env?.descriptor ?: Environment.DEFAULT.descriptor
        bundle.put("env", env)
    }

    /**
     * Logs under the deviceId and throws IllegalStateException through error() when the flag is
     * already true.
     */
    private fun checkNotInProgress(flag: AtomicBoolean, operationName: String) {
        if (flag.get()) {
            Logger.e("$deviceId - $operationName has already started")
            error("$operationName has already started")
        }
    }
    private fun resetProgressFlag(flag: AtomicBoolean) = flag.set(false)

    /**
     * Logs the completion, then invokes the callback only when one was supplied.
     */
    private fun <T> notifyCompletion(operationName: String, callback: ((T) -> Unit)?, data: T) {
        Logger.i("$deviceId - $operationName completed. Calling callback")
        callback?.invoke(data)
    }

    /**
     * Empties the registry so a test can initialize the same deviceIds again. The process-wide
     * environment and multi-device flags stay set.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    fun clear() {
        instances.clear()
    }
}
