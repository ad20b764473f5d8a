/*
 * Runs this device's side of multi-party key setup and transaction signing. It loads secret keys
 * through the keychain provider, builds a native wrapper and a signer over them, and registers a
 * listener with the incoming-messages manager. That listener hands each batch of messages to an
 * MPCMessageHandler on a single-thread executor. The handler callbacks record handled message ids,
 * arm and cancel timeouts, and broadcast responses through Api, then handle any reply message at
 * once or start polling. Both flows end in finishSetup or finishTx, where completionCount lets
 * only the first outcome reach the caller; both tear down through destroy and broadcast a reject
 * payload on failure.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import com.pritelio.client.mpcwrapper.MPCWrapper
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.Callback
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.incoming.IncomingMessagesManager
import com.pritelio.sdk.bl.core.server.incoming.MPCListener
import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse
import com.pritelio.sdk.bl.core.server.polling.PollingMessagesManager
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.core.storage.signature.KeyedSignatureProvider
import com.pritelio.sdk.bl.logger.Logger
import java.util.Collections
import java.util.Timer
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * MPC Service class that handles the MPC operations
 *
 * @property context android context
 * @property deviceId device Id
 * @property keychainItemsProvider provider for keychain items
 * @property timeoutSettings timeout for message type
 */
class MPCService (
    val context: Context,
    val deviceId: String,
    val keychainItemsProvider: KeychainItemsProvider,
    val keyedSignatureProvider: KeyedSignatureProvider,
    private val timeoutSettings: TimeoutSettings = TimeoutSettings()
) {
    /**
     * Set by startSetup and startTransactionSigning; finishTx and finishSetup read its playerId
     * before destroy, and setup completion reads the key pairs to back up from it.
     */
    var signer: MPCSigner? = null
    /**
     * Set by createWrapper or inline by startTransactionSigning; during setup it holds the
     * expected key count that decides when CREATE_SECRET handling may report success.
     */
    var wrapper: MPCWrapper? = null
    /**
     * Armed only by startFirstMessageTimeout, which replaces it with a fresh Timer each time;
     * cancelTimers cancels it.
     */
    private var firstMessageTimer: Timer
    /**
     * Replaced by resetState, scheduleTransactionTimeout and resetTransactionTimer, because a
     * java.util.Timer that has been cancelled rejects new tasks with IllegalStateException.
     */
    private var transactionTimer: Timer
    /**
     * Setup timeouts per awaited message type, appended by scheduleMessageTimeout;
     * cancelMessageTimeoutTimer cancels at most one entry per call, and destroy cancels and drops
     * them all.
     */
    private val timersByType = hashMapOf<MessageType, ArrayList<CancellableTimer>>()
    /**
     * Counts finish calls since the last resetState; only the call that moves it from 0 to 1
     * delivers a result, and later calls just log and return.
     */
    private var completionCount: AtomicInteger

    /**
     * When a message of one of these types begins, the first-message and transaction timers are
     * cancelled; an error on one of them fails the setup, while an error on any other type only
     * marks the message as not completed.
     */
    private val setupMessageTypes = arrayOf(
        MessageType.MPC_START_DERIVED_SETUP,
        MessageType.STORE_SETUP_COMMITMENTS,
        MessageType.GET_SHARES,
        MessageType.CREATE_SECRET,
        MessageType.MPC_START_ADD_DEVICE,
        MessageType.CMP_ADD_USER,
        MessageType.STORE_CMP_SETUP_COMMITMENTS,
        MessageType.GENERATE_SETUP_PROOFS,
        MessageType.VERIFY_SETUP_PROOFS,
        MessageType.CREATE_CMP_SECRET
    )
    /**
     * A single worker thread, so queued batches are handled one at a time in the order the
     * listeners submit them.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val storageManager: StorageManager = StorageManager.get(context, deviceId)
    /**
     * Listeners this service registered with incomingMessagesManager; destroy removes each one so
     * no further batches reach the executor.
     */
    private val listeners: ArrayList<MPCListener>

    companion object {
        // Kept in the companion object, so it is shared by every MPCService in the process.
        // destroy() on any instance clears it.
        // Synchronized, as the executor and timer threads use it at once.
        val handledMessages: MutableList<String> = Collections.synchronizedList(ArrayList())

        // Returns the provider's key map, or null when keys cannot be loaded; a password error
        // that carries an error object finishes the setup with FAILURE holding its error string,
        // and a null error is ignored here.
        private fun loadKeychainItems(
            service: MPCService,
            password: CharArray,
            callback: SetupCallback
        ): HashMap<String, MPCSecretKeys>? {
            return service.keychainItemsProvider.get(
                service.context,
                password,
                service.storageManager,
                onPasswordError = {
                    it?.let {
                        service.finishSetup(
                            callback, SetupResult.FAILURE(it.errorString)
                        )
                    }
                }
            )
        }
    }

    /**
     * Timers exist from construction, so cancelTimers and destroy can run before any flow has
     * started.
     */
    init {
        Logger.d { keychainItemsProvider.toString() }

        listeners = arrayListOf()
        transactionTimer = Timer()
        firstMessageTimer = Timer()
        completionCount = AtomicInteger()
    }

    /**
     * Removes this service's listeners, stops every timer and releases signer and wrapper, but
     * leaves both fields set.
     */
    fun destroy() {
        Logger.i("$deviceId - destroy")
        // Stops the first-message timer and the transaction timer; the transaction timer is
        // cancelled again below, which has no further effect on a java.util.Timer.
        cancelTimers()
        // Cancels every per-type setup timeout so none of them can call finishSetup after
        // teardown.
        timersByType.values.forEach { timers -> timers.forEach { it.cancel() } }
        timersByType.clear()
        listeners.forEach { incomingMessagesManager.remove(it) }
        listeners.clear()
        transactionTimer.cancel()
        transactionTimer.purge()
        // Releases native resources; the fields still point at the released objects until the next
        // start method replaces them.
        signer?.destroy()
        wrapper?.destroyRefs()
        handledMessages.clear()
    }

    /**
     * Called first by both start methods: a count of 0 lets the new flow's first finish through,
     * and a fresh transactionTimer replaces the one destroy cancelled.
     */
    private fun resetState(){
        completionCount.set(0)
        transactionTimer = Timer()
    }

    /**
     * Obtained per context and device id through getInstance; used to register listeners, remove
     * them in destroy and mark messages handled.
     */
    private val incomingMessagesManager: IncomingMessagesManager = IncomingMessagesManager.getInstance(context, deviceId)

    /**
     * Ends a signing flow: it stops the transaction timeout, lets only the first call per flow
     * proceed, tears down through destroy and reports one result. CANCELLED wins over SUCCESS, and
     * a failure is reported as Timeout or FAILURE. For any outcome other than cancel or success it
     * also broadcasts a reject payload; for example, a 30000 ms timeout yields the reason
     * "Timeout: 30 seconds".
     */
    fun finishTx(
            isSuccess: Boolean,
            messageType: MessageType,
            txId: String = "",
            result:  (TxSigningResult) -> Unit,
            signature: String = "",
            resultParameters: TransactionResultParameters = TransactionResultParameters()
    )  {
        // Runs before the completion check, so every call, including a late duplicate, stops the
        // pending transaction timeout.
        resetTransactionTimer(messageType, "", txId)

        // For example, a timeout that fires after GET_SIGNATURE already finished the flow moves
        // the count to 2 and returns without a second result.
        if (completionCount.incrementAndGet() != 1) {
            Logger.w("$deviceId - Callback already handled transaction signing")
            return
        }

        Logger.i("$deviceId - Complete: $txId")

        // Read before destroy, which releases the signer.
        val playerId = signer?.playerId
        destroy()

        when {
            // Checked first, so a password error reported with isSuccess false surfaces as
            // CANCELLED carrying that error rather than as FAILURE.
            resultParameters.isCancelled -> {
                Logger.i("$deviceId - $txId cancelled by user")
                result(TxSigningResult.CANCELLED(txId, resultParameters.passwordError))
                Logger.i("$deviceId - tx:$txId - result:CANCELLED")
            }
            isSuccess -> {
                Logger.i("$deviceId -  Tx:$txId Succeeded")
                result(TxSigningResult.SUCCESS(txId, signature))
                Logger.i("$deviceId, tx:$txId - result:SUCCESS")
            }
            else -> {
                Logger.i("$deviceId - Tx:$txId failed")
                if (resultParameters.isTimeout) {
                    Logger.i("$deviceId, tx:$txId - result:Timeout")
                    result(
                        TxSigningResult.Timeout(
                            txId,
                            timeoutSettings.timeOutForMessageType(messageType)
                        )
                    )
                } else {
                    Logger.i("$deviceId - error:$txId")
                    result(TxSigningResult.FAILURE(txId))
                }

                // Built with an empty playerId when no signer was created, for example when the
                // keys failed to load.
                val payloadResponse = PayloadResponse.reject(
                    playerId = playerId ?: "",
                    transaction = txId,
                    phase = Phase.MPC_ERROR_SIGNING,
                    arrayListOf(),
                    reason = if (resultParameters.isTimeout) "Timeout: ${
                        TimeUnit.MILLISECONDS.toSeconds(
                            timeoutSettings.timeOutForMessageType(
                                messageType
                            )
                        )
                    } seconds" else "Failure Message signing: $txId"
                )
                // The result has already been delivered, so the outcome of this broadcast is only
                // logged.
                Api.with(storageManager)
                    .broadcastMPCMessage(
                        MPCBroadcastMessage(payloadResponse)
                    ).enqueue(object : Callback<BroadcastMPCMessageResponse> {
                        override fun onResponse(res: Response<BroadcastMPCMessageResponse>) {
                            Logger.i("$deviceId - Result of broadCastMsg for MPC_ERROR_SIGNING - ${res.code()}")
                        }

                        override fun onFailure(error: Throwable?) {
                            Logger.i("$deviceId - Couldn't broadcast MPC_ERROR_SIGNING")
                        }
                    })
            }
        }
    }

    /**
     * Starts a setup: it loads keys, optionally checks the private keys named in keyIds, builds
     * wrapper and signer, and arms a first-message timeout. It then registers a listener under
     * "SETUP_TYPES" and reports onSetupPending. The default pin is the stored device id as
     * characters. Every result reaches setupCallback.onSetupComplete through finishSetup, at most
     * once per call.
     */
    fun startSetup(
        pinCode: CharArray = storageManager.deviceId.toCharArray(),
        setupCallback: SetupCallback,
        firstMessageType: MessageType = MessageType.MPC_START_DERIVED_SETUP,
        keyIds: List<String>? = null
    ) {
        // Before any early finish, so a failure here is reported even after an earlier session.
        resetState()
        // A null map finishes with "Missing keys"; if a password error already finished the setup,
        // this second finish reaches no callback because the count is already 1.
        val keychainItems = loadKeychainItems(this, pinCode, setupCallback) ?: run {
            finishSetup(setupCallback, SetupResult.FAILURE("$deviceId - Missing keys"))
            return
        }
        
        // Validate keys if needed
        if (!keyIds.isNullOrEmpty()) {
            Logger.i("$deviceId - we need to validate the secret keys")
            // The let block ends with forEach and yields Unit, which is non-null, so the run
            // branch below runs only when there is no entry for storageManager.keyId.
            keychainItems[storageManager.keyId]?.let { secrets ->
                val mpcSecretKeys = secrets.mpcSecretKeys?.takeIf { it.isNotEmpty() } ?: run {
                    finishSetup(setupCallback, SetupResult.FAILURE("$deviceId - Missing private keys"))
                    return
                }
                keyIds.forEach { keyId ->
                    val privateKey = mpcSecretKeys[keyId] ?: run {
                        finishSetup(setupCallback, SetupResult.FAILURE("$deviceId - Missing private key for keyId: $keyId"))
                        return
                    }
                    if (privateKey.isZeroBytes()) {
                        finishSetup(setupCallback, SetupResult.FAILURE("$deviceId - Missing private key for keyId: $keyId"))
                        return
                    }
                }
            } ?: run {
                finishSetup(setupCallback, SetupResult.FAILURE("$deviceId - Missing private keys"))
                return
            }
        }
        
        // createWrapper also stores the new wrapper in the field, which later callbacks read for
        // the expected key count.
        val mpcSigner = MPCSignerFactory.getInstance()
                .create(this.context, this.deviceId, this.createWrapper(pinCode,keychainItems),this.keyedSignatureProvider)
        signer = mpcSigner
        // Armed before the listener exists; if no setup message begins within the timeout for
        // firstMessageType, the setup finishes with NoFirstMessage.
        startFirstMessageTimeout(setupCallback, firstMessageType)

        Logger.d { "$deviceId - Adding listener to startSetup" }
        // Runs once per delivered batch; each batch gets its own MPCMessageHandler and callback
        // object, all sharing this call's setupCallback.
        val mpcListener: MPCListener =
            incomingMessagesManager.getMPCListener("SETUP_TYPES", { messages ->
                val firstMessages = messages.filter {
                    it.type == firstMessageType
                }
                // Each first-type message in the batch adds its id to the expected key count. For
                // example, two MPC_START_DERIVED_SETUP messages make the setup wait for two backup
                // pairs before it reports success.
                firstMessages.forEach {
                    wrapper?.addExpectedKeyCount(it.id)
                }
                Logger.i("$deviceId startSetup, expected keyCount:" + wrapper?.getExpectedKeyCount())
                Logger.i("$deviceId - queuing next message for startSetup")
                // Any throw while queuing the handler ends the setup with FAILURE instead of
                // escaping into the listener.
                try {
                    executor.execute(
                        MPCMessageHandler(
                            mpcSigner,
                            messages,
                            object : MPCMessageHandlerCallback {
                                // Checks the process-wide list, so an id recorded by any
                                // MPCService instance counts as handled.
                                override fun isMessageHandled(message: MPCMessage): Boolean {
                                    val isHandled: Boolean = handledMessages.contains(message.id)
                                    Logger.i("$deviceId - is message:${message.type}->${message.id} handled: $isHandled")
                                    return isHandled
                                }

                                // Each call appends another timer for that type, so one type can
                                // hold several pending timeouts.
                                override fun onAwaitNextMessage(messageType: MessageType) {
                                    Logger.i("$deviceId - awaiting next message:$messageType")
                                    this@MPCService.scheduleMessageTimeout(
                                        messageType,
                                        setupCallback
                                    )
                                }

                                // Dropping the id makes isMessageHandled return false for this
                                // message afterwards.
                                override fun onBeginHandleLinkMessage(message: MPCMessage) {
                                    Logger.i("$deviceId - awaiting download of messageType: ${message.type} , id:${message.id}")
                                    handledMessages.remove(message.id)
                                }
                                override fun onBeginHandleMessage(message: MPCMessage) {
                                    Logger.i("$deviceId - begin handle message:${message.messageType}")
                                    // Recorded before any other work, so a redelivered copy of
                                    // this message reads as handled while this one is in progress.
                                    handledMessages.add(message.id)
                                    if(message.type in setupMessageTypes){
                                        cancelTimers()
                                    }
                                    this@MPCService.cancelMessageTimeoutTimer(message.type, message.id)
                                    // Only first-type messages from this same batch report
                                    // onSetupStarted. The id passed is transaction for
                                    // CMP_ADD_USER, newKeyId for MPC_START_ADD_DEVICE and keyId
                                    // otherwise, and nothing is reported when the payload is null.
                                    if(message in firstMessages){
                                        message.payload?.let {
                                            when (message.type){
                                                MessageType.CMP_ADD_USER -> setupCallback.onSetupStarted(it.transaction,it.algorithm)
                                                MessageType.MPC_START_ADD_DEVICE -> setupCallback.onSetupStarted(it.newKeyId,it.algorithm)
                                                else -> setupCallback.onSetupStarted(it.keyId,it.algorithm)
                                            }
                                        }
                                    }
                                }
                                // The message is marked completed in the manager before the
                                // type-specific handling below.
                                override fun onCompleteHandleMessage(message: MPCMessage) {
                                    Logger.i("$deviceId - successfully completed message handling ${message.type} - ${message.id}")
                                    this@MPCService.updateMessageToHandled(message, true)

                                    when (message.type) {
                                        MessageType.CREATE_SECRET, MessageType.CREATE_CMP_SECRET -> {
                                            val pairToBackUp = signer?.getPairToBackUp()

                                            // A null or empty list of pairs ends the setup as
                                            // CANCELLED; a non-empty list is compared with the
                                            // wrapper's expected key count.
                                            pairToBackUp?.takeIf { it.isNotEmpty() }?.let { pairs ->
                                                val keysPairs = ArrayList<MPCKey>(pairs)
                                                val currentWrapper = wrapper
                                                // Success requires an existing wrapper and exactly
                                                // the expected number of pairs; for example, with 2
                                                // expected keys, a first CREATE_SECRET yielding 1
                                                // pair only logs and the setup keeps waiting.
                                                if (currentWrapper != null && keysPairs.size == currentWrapper.getExpectedKeyCount()) {
                                                    Logger.i("$deviceId - successfully handled all messages of type:${message.type}")
                                                    if(message.type == MessageType.CREATE_CMP_SECRET)
                                                        storageManager.hasCMPKey.set(true)

                                                    this@MPCService.finishSetup(
                                                        setupCallback,
                                                        SetupResult.SUCCESS(keysPairs)
                                                    )
                                                } else {
                                                    Logger.i(
                                                        "$deviceId - did not yet finish handling all the messages of type:${message.type}, " +
                                                            "expected:${wrapper?.getExpectedKeyCount()} messages in total, handled:${keysPairs.size}"
                                                    )
                                                    Logger.i(
                                                        "$deviceId - expected keys: ${
                                                            wrapper?.getExpectedKeysContent()
                                                        }"
                                                    )
                                                    // Clears only the local copy; the signer's own list
                                                    // is untouched.
                                                    keysPairs.clear()
                                                }
                                            }
                                                ?: run {
                                                    Logger.i("$deviceId - No pair to back up: ${message.type.name}")
                                                    this@MPCService.finishSetup(setupCallback, SetupResult.CANCELLED())
                                                }
                                        }

                                        // Adding a device yields no keys to back up, so it
                                        // finishes at once with an empty SUCCESS list.
                                        MessageType.MPC_START_ADD_DEVICE -> {
                                            val keysPairs = ArrayList<MPCKey>()
                                            this@MPCService.finishSetup(
                                                setupCallback,
                                                SetupResult.SUCCESS(keysPairs)
                                            )
                                        }
                                        else -> {
                                            Logger.i("$deviceId - Completed message: ${message.type} - messageId: ${message.id}")
                                        }
                                    }
                                }

                                override fun onErrorHandleMessage(message: MPCMessage) {
                                    Logger.i("$deviceId - error handle message:${message.messageType}")
                                    Logger.i("$deviceId - Failed startSetup ${message.type} ->${message.id}")
                                    // Errors on types outside setupMessageTypes leave the setup
                                    // running; the message is still marked as not completed below.
                                    if (message.type in setupMessageTypes)
                                        finishSetup(
                                            setupCallback,
                                            SetupResult.FAILURE(message.type.name)
                                        )
                                    this@MPCService.updateMessageToHandled(message, false)
                                }

                                override fun onResponseHandleMessage(
                                    messageResponse: PayloadResponse,
                                    callback: (Boolean) -> Unit
                                ) {
                                    // Setup responses always ask the server for the next message.
                                    broadcastResponse(messageResponse, "MPC SETUP", true, callback)
                                }

                                override fun onDestroyed(messageType: MessageType) {
                                    Logger.i("$deviceId - mpc ended with:$messageType")
                                }
                            })
                    )
                } catch(e : Throwable){
                    Logger.e("Failed to handle MPC message", e)
                    finishSetup(setupCallback, SetupResult.FAILURE("Failed to handle MPC message"))
                }
            })
        // Kept so destroy can remove it from incomingMessagesManager.
        listeners.add(mpcListener)
        setupCallback.onSetupPending()
    }

    /**
     * Signs transaction txId: it loads keys, builds wrapper and signer, arms a timeout for
     * MPC_START_SIGNING and registers a listener keyed by txId. It then reports PENDING, or ends
     * early through finishTx when keys are missing. The later results STARTED, SUCCESS, FAILURE,
     * Timeout and CANCELLED all arrive through callback.
     */
    fun startTransactionSigning(
            pinCode: CharArray = storageManager.deviceId.toCharArray(),
            txId: String,
            callback: (TxSigningResult) -> Unit
    )  {
        resetState()
        // A password error ends the flow as CANCELLED with that error; if the map is then null,
        // the finishTx below is ignored because the count is already 1.
        val keychainItems = keychainItemsProvider.get(context, pinCode, storageManager, onPasswordError = {
            finishTx(false, MessageType.MPC_START_SIGNING, txId, callback, resultParameters = TransactionResultParameters(isCancelled = true, passwordError = it))
        })
        if (keychainItems == null) {
            finishTx(false, MessageType.MPC_START_SIGNING, txId, callback)
            return
        }
        // Builds the wrapper the same way createWrapper does, storing it in the field before the
        // signer is created.
        val mpcWrapper = MPCWrapper(MPCNativeBridge(context, deviceId, pinCode, keychainItems))
        wrapper = mpcWrapper
        val mpcSigner = MPCSignerFactory.getInstance()
                .create(this.context, this.deviceId, mpcWrapper, this.keyedSignatureProvider)
        signer = mpcSigner

        // Whole-flow timeout for the first signing message; if it fires, finishTx reports Timeout
        // with that type's duration.
        scheduleTransactionTimeout(MessageType.MPC_START_SIGNING, txId, callback)
        listeners.add(incomingMessagesManager.getMPCListener(txId, { messages ->
            Logger.i("$deviceId - queuing next message startTransactionSigning:$txId")
            executor.execute(MPCMessageHandler(mpcSigner, messages, object : MPCMessageHandlerCallback {
                override fun isMessageHandled(message: MPCMessage): Boolean {
                    val isHandled: Boolean = handledMessages.contains(message.id)
                    Logger.i("$deviceId - tx:$txId is message:${message.type}->${message.id} handled: $isHandled")
                    return isHandled
                }

                // No timeout is armed while waiting for SIGNATURE or S_BROADCAST; any other
                // awaited type gets a fresh transaction timer.
                override fun onAwaitNextMessage(messageType: MessageType) {
                    if (messageType != MessageType.SIGNATURE && messageType != MessageType.S_BROADCAST) {
                        scheduleTransactionTimeout(messageType, txId, callback)
                    }
                }

                override fun onBeginHandleLinkMessage(message: MPCMessage) {
                    Logger.i("$deviceId - awaiting download of messageType: ${message.type} , id:${message.id}")
                    handledMessages.remove(message.id)
                }

                // STARTED is reported each time an MPC_START_SIGNING message begins, and the
                // pending timeout is cancelled without being re-armed until onAwaitNextMessage
                // runs.
                override fun onBeginHandleMessage(message: MPCMessage) {
                    if (message.messageType == MessageType.MPC_START_SIGNING) {
                        callback(TxSigningResult.STARTED(txId))
                    }
                    handledMessages.add(message.id)
                    resetTransactionTimer(message.type, message.id, txId)
                }

                override fun onCompleteHandleMessage(message: MPCMessage) {
                    Logger.i("$deviceId, tx:$txId - successfully completed message handling ${message.type} - ${message.id}")
                    // if the final message is S_BROADCAST we should finish with success
                    when (message.type) {
                        // These types end signing successfully, and MPC_STOP_SIGNING ends it as a
                        // failure; a message without a txId reports an empty id.
                        MessageType.GET_SIGNATURE, MessageType.GET_CMP_SIGNATURE, MessageType.S_BROADCAST -> {
                            finishTx(true, message.type,  message.txId ?: "", callback)
                        }
                        MessageType.MPC_STOP_SIGNING -> {
                            finishTx(false, message.type, message.txId ?: "", callback)
                        }
                        else -> Logger.d { "$deviceId - tx:$txId Completed message: ${message.type} - messageId: ${message.id}" }
                    }

                    Logger.d { "$deviceId - tx:$txId calling updateMessageToHandled" }
                    // Runs after finishTx, so the message is marked completed even when the flow
                    // has already ended.
                    this@MPCService.updateMessageToHandled(message, true)
                }

                override fun onErrorHandleMessage(message: MPCMessage) {
                    Logger.i("$deviceId - tx:$txId Failed startTransactionSigning ${message.type} ->${message.id}")
                    // Falls back to this call's txId when the message carries none.
                    finishTx(false, message.type, message.txId ?: txId, callback)
                    this@MPCService.updateMessageToHandled(message, false)
                }

                override fun onResponseHandleMessage(
                        messageResponse: PayloadResponse,
                        callback: (Boolean) -> Unit
                ) {
                    // Polling continues unless the next phase is SIGNATURE.
                    val pollNextMessage: Boolean = messageResponse.payload.phase != Phase.SIGNATURE
                    this@MPCService.broadcastResponse(messageResponse, "tx:$txId", pollNextMessage, callback)
                }

                override fun onDestroyed(messageType: MessageType) {
                    Logger.i("$deviceId - mpc ended with:$messageType")
                }
            }))
        }))
        // Sent after the listener is registered; when keys failed to load, the method returned
        // earlier and PENDING is never sent.
        callback(TxSigningResult.PENDING(txId))
    }

    /**
     * Builds a wrapper over the given password and keys and also stores it in the wrapper field as
     * a side effect.
     */
    fun createWrapper(password: CharArray, secretKeys: HashMap<String, MPCSecretKeys>): MPCWrapper {
        val mpcWrapper = MPCWrapper(MPCNativeBridge(context, deviceId, password, secretKeys))
        wrapper = mpcWrapper
        return mpcWrapper
    }

    /**
     * Always replaces transactionTimer with a new Timer and schedules a single task, delayed by
     * the timeout configured for messageType, that finishes the flow as a Timeout.
     */
    private fun scheduleTransactionTimeout ( messageType: MessageType, txId: String, callback: (TxSigningResult) -> Unit){
        Logger.i("$deviceId - txId: $txId messageType:$messageType - schedule new timer")
        transactionTimer = Timer()
        // Schedule a timer task to trigger failure if no message is received within the timeout duration
        transactionTimer.schedule(
            TxMessageTimerTask(
                deviceId = deviceId,
                messageType = messageType,
                txId = txId,
                action = {
                    finishTx(false, messageType, txId, callback, resultParameters = TransactionResultParameters(isTimeout = true))
                }
            ),
            timeoutSettings.timeOutForMessageType(messageType)
        )
    }

    /**
     * Cancels the pending transaction task and leaves a fresh, empty Timer, so a later
     * scheduleTransactionTimeout can schedule on it.
     */
    private fun resetTransactionTimer(messageType: MessageType, messageId: String, txId: String) {
        Logger.i("$deviceId - txId: $txId - messageType:$messageType - messageId: $messageId -reset timer")
        // Reset the timer whenever a message is received
        transactionTimer.cancel()
        transactionTimer.purge()
        transactionTimer = Timer()
    }

    /**
     * Sends a handler response to the server and reports whether the send succeeded through
     * callback. When pollNextMessage is set, a message in the reply body is passed straight to the
     * incoming-messages manager. Without one, polling starts for the payload's transaction. A
     * failed send reports false and starts no polling.
     */
    fun broadcastResponse(messageResponse: PayloadResponse, logTag: String,
                          pollNextMessage: Boolean,
                          callback: (Boolean) -> Unit) {
        Logger.i("$deviceId - $logTag - Response handled message: ${messageResponse.payload.transaction}, " +
                "next phase:${messageResponse.payload.phase}, pollNextMessage:$pollNextMessage")
        Logger.d { "$deviceId - messageResponse:$messageResponse" }

        Api.with(storageManager)
                .broadcastMPCMessage(MPCBroadcastMessage(messageResponse, poll = pollNextMessage))
                .enqueue(object : Callback<BroadcastMPCMessageResponse> {
                    override fun onResponse(res: Response<BroadcastMPCMessageResponse>) {
                        val messageType = messageResponse.payload.phase
                        val transactionId = messageResponse.payload.transaction
                        Logger.i("$deviceId - tx:$transactionId - Successfully broadcast MPC Message next phase: $messageType")
                        // The handler hears of success before the next message is processed.
                        callback(true)
                        if (pollNextMessage) {
                            try {
                                val mpcMessage = res.body()?.response
                                if (mpcMessage != null) {
                                    Logger.i("$deviceId - we received an mpc message after broadcasting previous message " +
                                                "for $transactionId, phase: $messageType")
                                    Logger.d { "$deviceId - handlePolledMpcMessage: $mpcMessage" }

                                    IncomingMessagesManager.getInstance(context,deviceId).handleIncomingMessage(mpcMessage, { handled ->
                                        Logger.i("$deviceId - Handled polled mpc message ${mpcMessage.id} : $handled " +
                                                "for $transactionId, messageType: ${mpcMessage.messageType}")
                                    })
                                } else {
                                    Logger.i("$deviceId - No mpcMessage for $transactionId, we need to start polling")
                                    // Polling is keyed by device id and the transaction id from
                                    // the payload; for setup this is whatever transaction the
                                    // response carries.
                                    PollingMessagesManager.listenForMPCMessages(context,
                                            deviceId,
                                            transactionId)
                                }
                            } catch (e: Throwable) {
                                Logger.e("$deviceId - Failed to poll next mpc message for $transactionId, phase: $messageType", e)
                                // Any throw while handling the reply stops polling for that
                                // transaction instead of leaving it running.
                                PollingMessagesManager.stopPollingMessages(deviceId, transactionId)
                            }
                        }
                    }

                    override fun onFailure(error: Throwable?) {
                        val type = messageResponse.payload.phase
                        Logger.i("$deviceId, $logTag - Could not broadcast: $type")
                        callback(false)
                    }
                })
    }

    /**
     * Reports completion to the incoming-messages manager; the outcome is only logged.
     */
    private fun updateMessageToHandled(message: MPCMessage, completed: Boolean) {
        incomingMessagesManager.updateMessageToHandled(message.id, completed, {
            Logger.i("$deviceId - incomingMessagesManager update ${message.type}->${message.id} complete: $it")
        })
    }

    /**
     * The task's messageId is the type's name; its action ends the setup with NoFirstMessage.
     */
    private fun startFirstMessageTimeout( callback: SetupCallback, type: MessageType) {
        // Schedule a timer task to trigger failure if no message is received within the timeout duration
        firstMessageTimer = Timer()
        firstMessageTimer.schedule(
            MPCMessageTimerTask(
                deviceId = deviceId,
                messageType = type,
                messageId = type.name,
                action = {
                    finishSetup(callback, SetupResult.NoFirstMessage)
                }
            ),
            timeoutSettings.timeOutForMessageType(type)  // Timeout duration in milliseconds
        )
    }

    /**
     * Each call creates its own CancellableTimer and appends it to the list for messageType,
     * creating the list on first use.
     */
    private fun scheduleMessageTimeout ( messageType: MessageType, callback: SetupCallback){
        // Schedule a timer task to trigger failure if no message is received within the timeout duration
        val cancellableTimer = CancellableTimer()
        cancellableTimer.schedule(
            MPCMessageTimerTask(
                deviceId = deviceId,
                messageType = messageType,
                messageId = "MPC Message",
                action = {
                    finishSetup(callback, SetupResult.Timeout(timeoutSettings.timeOutForMessageType(messageType)))
                }
            ),
            timeoutSettings.timeOutForMessageType(messageType)
        )
        val list: ArrayList<CancellableTimer> = timersByType[messageType] ?: arrayListOf()
        list.add(cancellableTimer)
        timersByType[messageType] = list
        Logger.i("$deviceId - scheduled timeout timer for:$messageType")
    }

    /**
     * Walks the type's timers in order and stops at the first that matches. For example, with [A
     * cancelled and tagged m1, B active], message m1 returns at A; message m2 passes A, then
     * cancels B and tags it m2. A later message with no active timer changes nothing.
     */
    private fun cancelMessageTimeoutTimer(messageType: MessageType, messageId: String) {
        val timers = timersByType[messageType]
        timers?.takeIf { it.isNotEmpty() }?.let { messageTypeTimersList ->
            messageTypeTimersList.forEach { timer ->
                val cancelled = timer.isCancelled
                // returned message is already cancelled
                if(timer.id == messageId && cancelled) {
                    Logger.i("$deviceId - Already cancelled timer for: $messageType, id:$messageId")
                    return
                }
                // this timer is not cancelled, which means it is the one we are trying to cancel
                else if(!cancelled){
                    Logger.i("$deviceId - cancelled timeout timer for $messageType")
                    timer.id = messageId
                    timer.cancel()
                    timer.purge()
                    return
                }
            }
       }?: run { Logger.d { "$messageType timer is not set"} }
    }

    /**
     * Cancels only the first-message and transaction timers; per-type setup timers are left to
     * cancelMessageTimeoutTimer and destroy.
     */
    private fun cancelTimers() {
        listOf(firstMessageTimer, transactionTimer).forEach {
            it.cancel()
            it.purge()
        }
    }

    /**
     * Tears down on every call, but only the first call after resetState reaches onSetupComplete.
     * A result other than SUCCESS or CANCELLED is logged and broadcast as a reject with phase
     * MPC_ERROR_SETUP. For example, a 45000 ms Timeout gives the reason "Timeout: 45", and a
     * result that is neither Timeout nor FAILURE is sent with a null reason.
     */
    private fun finishSetup(callback: SetupCallback, result: SetupResult) {
        Logger.i("$deviceId - Finish setup, result: ${result.name}")

        // Read before destroy, which releases the signer.
        val playerId = signer?.playerId
        destroy()

        // Unlike finishTx, the check comes after destroy, so duplicate calls still tear down
        // before returning.
        if (completionCount.incrementAndGet() != 1) {
            Logger.w("$deviceId - Callback already handled mpc setup")
            return
        }
        callback.onSetupComplete(result)

        when {
            result is SetupResult.SUCCESS -> {
                Logger.i("$deviceId - completed setup")
            }
            result is SetupResult.CANCELLED -> {
                Logger.i("$deviceId - setup cancelled ${result.passwordError?.errorString}")
            }
            else -> {
                val message = when (result) {
                    is SetupResult.Timeout -> "$deviceId - Timeout: ${TimeUnit.MILLISECONDS.toSeconds(result.duration)}"
                    is SetupResult.FAILURE -> "$deviceId - Failure Message type - ${result.message}"
                    else -> null
                }
                message?.let { Logger.e(it) }

                // The transaction id is empty, and playerId is empty when no signer exists.
                val payloadResponse = PayloadResponse.reject(
                    playerId = playerId ?: "",
                    transaction = "",
                    phase = Phase.MPC_ERROR_SETUP,
                    arrayListOf(),
                    reason = message
                )

                // The caller has already been told the result; this broadcast's outcome is only
                // logged.
                Api.with(storageManager)
                    .broadcastMPCMessage(MPCBroadcastMessage(payloadResponse))
                    .enqueue(object : Callback<BroadcastMPCMessageResponse> {
                        override fun onResponse(res: Response<BroadcastMPCMessageResponse>) {
                            Logger.i("$deviceId - Result of broadCastMsg for MPC_ERROR_SETUP - ${res.code()}")
                        }

                        override fun onFailure(error: Throwable?) {
                            Logger.i("$deviceId - Couldn't broadcast MPC_ERROR_SETUP")
                        }
                    })
            }
        }
    }
}
