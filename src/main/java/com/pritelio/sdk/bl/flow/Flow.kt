/*
 * Runs multi-step SDK operations (onboarding, backup, recovery, requesting to join a wallet and
 * approving such a request) as fixed, ordered sets of steps. Each step does its work, often
 * through a repository callback, and then drives its flow on by calling continueFlow or abortFlow.
 * The flow tracks currentStep plus a list iterator whose cursor sits just past that step:
 * continueFlow moves forward, skipping passed steps and re-running steps that ask to repeat, while
 * goBack and takeBackStep walk backwards undoing steps. resume rebuilds the iterator whenever
 * currentStep was set directly. Each concrete flow is a singleton object, so its position and
 * listener are shared by every caller, and startFlow resets them first.
 */
package com.pritelio.sdk.bl.flow

import android.content.Context
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import com.pritelio.sdk.adddevice.JoinWalletStatus
import com.pritelio.sdk.bl.auth.AuthRepo
import com.pritelio.sdk.bl.backup.BackupKeysRepo
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.repository.signature.CreateSignatureKeysRepo
import com.pritelio.sdk.bl.repository.signature.WalletRepo
import com.pritelio.sdk.bl.welcome.OnboardingParameters
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyStatus
import java.io.Serializable
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The unchecked casts are the Bundle.getSerializable results cast to ArrayList<Algorithm>. The
 * private constructor means only the nested objects below can be flows. Step objects hold no
 * per-run state and get the flow as a parameter, so one instance can sit in several flows.
 */
@Suppress("UNCHECKED_CAST")
internal abstract class Flow private constructor(
    val name: String,
    private val steps: LinkedHashSet<FlowStep>
) : Serializable, CoroutineScope {
    /**
     * Parent job for coroutines launched by startFlow; it is combined with Dispatchers.IO in
     * coroutineContext.
     */
    val job: CompletableJob = Job()

    /**
     * Java serialization skips this field, so after deserialization it is null; ensureIterator and
     * resume rebuild it from steps and currentStep.
     */
    @Transient
    private var stepIterator: ListIterator<FlowStep>? = steps.toList().listIterator()
    /**
     * How many extra times the current step has been re-run because shouldRepeat returned true;
     * takeBackStep undoes one repetition per call while it is above zero, and reset replaces it
     * with a new zero counter.
     */
    var currentRepeatStep = AtomicInteger(0)
    /**
     * Called only by completeStep; there is one slot, so a later setOnCompleteListener replaces
     * the earlier listener.
     */
    private var onCompleteListener: OnCompleteListener? = null

    /**
     * Null before the first continueFlow after reset, and again once continueFlow or resume runs
     * past the last step.
     */
    var currentStep: FlowStep? = null

    companion object {
        const val REGISTER_AND_GET_BACKUP_KEYS = "registerAndGetBackupKeys"
        const val BACKUP_KEYS = "backupKeys"
        const val RECOVER_KEYS = "recoverKeys"

        /**
         * Bundle keys: ENV is read by registerStep, ALGORITHMS by preRegisterStep and
         * createSigningKeysStep.
         */
        const val ENV = "env"
        const val PASSPHRASE_ID = "passphraseId"
        const val SHOULD_RECOVER_KEYS = "recover"
        const val ALGORITHMS = "algorithms"
        const val KEY_IDS = "keyIds"
        const val CLEAR = "clear"
        const val COMPLETE = "complete"
        const val PRE_REGISTER = "preRegister"
        const val REGISTER = "register"
        const val CREATE_SIGNING_KEYS = "createSigningKeys"
        const val SEND_MPC_PUBLIC_KEYS = "sendMPCPublicKeys"
        const val PASSPHRASE = "passphrase"
        const val GET_KEY_IDS_TO_BACKUP = "getKeyIdsToBackup"

        const val REQUEST_JOIN_EXISTING_WALLET = "requestJoinExistingWallet"
        const val STOP_JOIN_WALLET = "StopJoinWallet"

        // Steps name
        const val INITIATE_JOIN_WALLET = "initiateJoinWallet"
        const val ADD_DEVICE_SETUP = "addDeviceSetup"
        const val INITIATE_APPROVE_JOIN_WALLET = "initiateApproveJoinWallet"
        const val APPROVE_JOIN_WALLET = "approveJoinWallet"

        // Arguments name
        const val REQUEST_ID = "requestId"

        /**
         * Runs synchronously: clears the stored MPC setup request, reports every requested
         * algorithm as INITIATED and moves on at once. A missing algorithm list sends no event but
         * still continues; createSigningKeysStep then handles that case.
         */
        private val preRegisterStep = object : FlowStep {
            override val name = PRE_REGISTER

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                storageManager.requestedMpcSetup.reset()

                // API 33+ has the typed getSerializable overload; older versions use the
                // deprecated untyped call, where the safe cast yields null for a missing or
                // non-list value.
                val algorithms: ArrayList<Algorithm>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extraParameters.getSerializable(ALGORITHMS, ArrayList::class.java) as ArrayList<Algorithm>?
                } else {
                    @Suppress("DEPRECATION")
                    extraParameters.getSerializable(ALGORITHMS) as? ArrayList<Algorithm>
                }

                // toSet drops duplicates before reporting, e.g. [A, A, B] becomes {A, B}.
                algorithms?.toSet()?.let {
                    EventManager.sendKeyRequestedEvents(
                        context,
                        it,
                        storageManager.deviceId,
                        KeyStatus.INITIATED,
                    )
                }

                flow.continueFlow(context, storageManager, extraParameters)
            }
        }

        /**
         * Shared by Onboarding and RequestJoinExistingWallet. Its start only hands the flow,
         * context and bundle to RegisterResultHandler; the step itself never calls continueFlow or
         * abortFlow.
         */
        private val registerStep = object : FlowStep {
            override val name = REGISTER

            override fun isPassedStep(
                flow: Flow,
                storageManager: StorageManager,
                extraParameters: Bundle
            ): Boolean {
                // Passed only when a device id exists and registration was already started, so
                // rerunning a flow skips registration. Example: deviceId "" gives false regardless
                // of the flag.
                val isPassed = !TextUtils.isEmpty(storageManager.deviceId) &&
                        storageManager.startedRegistration.value()
                Logger.d({ "${storageManager.deviceId} - register isPassedStep: $isPassed" })
                return isPassed
            }

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                val repository = AuthRepo(context)
                // When the caller put no ENV value in the bundle, "DEFAULT" is sent.
                val envParameter = extraParameters.getString(ENV, "DEFAULT")
                repository.register(
                    deviceId = storageManager.deviceId,
                    envParameter = envParameter,
                    extraParameters = extraParameters,
                    callback = RegisterResultHandler(storageManager, flow, context, extraParameters)
                )
            }
        }

        /**
         * Saves the requested algorithms for later steps, then asks CreateSignatureKeysRepo for
         * MPC setup; the result goes to CreateSigningKeysResultHandler with this flow.
         */
        private val createSigningKeysStep = object : FlowStep {
            override val name = CREATE_SIGNING_KEYS

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                val algorithms: ArrayList<Algorithm>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    extraParameters.getSerializable(ALGORITHMS, ArrayList::class.java) as ArrayList<Algorithm>?
                } else {
                    @Suppress("DEPRECATION")
                    extraParameters.getSerializable(ALGORITHMS) as? ArrayList<Algorithm>
                }

                // Without algorithms there is nothing to create: an ERROR key event with
                // MissingAlgorithms is sent and the flow aborts. The return keeps requestMPCSetup
                // from running after the abort has already jumped to completeStep.
                if (algorithms != null) {
                    Logger.i("${storageManager.deviceId} - Setting algorithms: $algorithms")
                    storageManager.algorithms.set(algorithms.toSet())
                } else {
                    EventManager.sendKeyRequestedEvent(
                        context,
                        storageManager.deviceId,
                        keyStatus = KeyStatus.ERROR,
                        error = PritelioError.MissingAlgorithms,
                    )
                    flow.abortFlow(context, storageManager, extraParameters)
                    return
                }
                val createSignatureKeysRepo = CreateSignatureKeysRepo(
                    context = context,
                    deviceId = storageManager.deviceId,
                    callback = CreateSigningKeysResultHandler(flow, context, storageManager, extraParameters)
                )
                createSignatureKeysRepo.requestMPCSetup()
            }
        }

        /**
         * Used by Onboarding and RequestJoinExistingWallet; results reach
         * SendMPCPublicKeysResultHandler, which is given the flow.
         */
        private val sendMPCPublicKeysStep = object : FlowStep {
            override val name = SEND_MPC_PUBLIC_KEYS

            override fun isPassedStep(
                flow: Flow,
                storageManager: StorageManager,
                extraParameters: Bundle,
            ): Boolean {
                // The == true comparison treats a null stored value like false, so the step then
                // runs.
                val skipSendMPCKeys = storageManager.skipSendMPCKeys.value() == true
                Logger.i("${storageManager.deviceId} - skipSendMPCKeys: $skipSendMPCKeys")
                return skipSendMPCKeys
            }

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                BackupKeysRepo().sendMPCPublicKeys(
                    context = context,
                    deviceId = storageManager.deviceId,
                    completion = SendMPCPublicKeysResultHandler(flow, context, storageManager, extraParameters)
                )
            }
        }

        /**
         * Fetches all keys through BackupKeysRepo; GetKeyIdsResultHandler receives the flow and
         * bundle for the next move.
         */
        private val getKeyIdsToBackupStep = object : FlowStep {
            override val name = GET_KEY_IDS_TO_BACKUP

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                BackupKeysRepo().getAllKeys(
                    context = context,
                    deviceId = storageManager.deviceId,
                    completion = GetKeyIdsResultHandler(flow, context, storageManager, extraParameters)
                )
            }
        }

        /**
         * Shared instances of step classes defined elsewhere; each flow below holds the same
         * object.
         */
        private val backupKeysStep = BackupKeysStep()

        private val registerAndGetBackupKeysStep = RegisterAndGetBackupKeysStep()

        private val recoverKeysStep = RecoverKeysStep()

        /**
         * Runs only on a normal forward pass: it wipes the stored algorithms, the skip flags and
         * the device's backup pair, then continues into completeStep. Every abortFlow override
         * jumps directly to completeStep, so this cleanup does not run on abort.
         */
        private val clearStep = object : FlowStep {
            override val name = CLEAR

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                storageManager.algorithms.remove()
                storageManager.skipCreateSigningKeys.reset()
                storageManager.skipSendMPCKeys.reset()

                OnboardingParameters.getInstance().resetBackUpPair(storageManager.deviceId)
                flow.continueFlow(context, storageManager, extraParameters)
            }
        }

        /**
         * Last step of every flow. It calls the listener and does not call continueFlow, so
         * currentStep stays on completeStep; with no listener set nothing happens.
         */
        private val completeStep = object : FlowStep {
            override val name = COMPLETE
            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                flow.onCompleteListener?.onComplete()
            }
        }

        /**
         * Clears both add-device request flags so the join starts fresh, reports JOIN_INITIATED
         * and moves on to the next step (registerStep in RequestJoinExistingWallet).
         */
        private val initiateJoinWalletStep = object : FlowStep {
            override val name = INITIATE_JOIN_WALLET

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                storageManager.requestedAddDeviceSetup.reset()
                storageManager.requestedMpcAddDevice.reset()

                EventManager.sendJoinWalletEvent(
                    context,
                    storageManager.deviceId,
                    status = JoinWalletStatus.JOIN_INITIATED,
                )

                flow.continueFlow(context, storageManager, extraParameters)
            }
        }

        /**
         * Waits for WalletRepo.addDevice: a true result continues the flow, a false one aborts it.
         * Inside the callback, name is this step's name.
         */
        private val addDeviceSetupStep = object : FlowStep {
            override val name = ADD_DEVICE_SETUP

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                val walletRepo = WalletRepo(context, storageManager.deviceId) { result, deviceId ->
                    Logger.i("$deviceId - $name completed: $result")
                    if (result) {
                        flow.continueFlow(context, storageManager, extraParameters)
                    } else {
                        flow.abortFlow(context, storageManager, extraParameters)
                    }
                }
                walletRepo.addDevice()
            }
        }

        /**
         * Checks the approval request before handing over to approveJoinWalletStep: it needs a
         * request id and at least one READY key, otherwise it sends an ERROR join event and
         * aborts.
         */
        private val initiateApproveJoinWalletStep = object : FlowStep {
            override val name = INITIATE_APPROVE_JOIN_WALLET

            // Keeps algorithms of READY descriptors and drops nulls into a set. Example: (READY,
            // X), (READY, X), (INITIATED, Y), (READY, null) gives {X}.
            private fun getReadyAlgorithms(manager: StorageManager): Set<Algorithm> {
                return manager.keyDescriptorSet.value()
                    .filter { it.keyStatus == KeyStatus.READY }
                    .mapNotNullTo(HashSet()) { it.algorithm }
            }

            override fun start(
                context: Context,
                storageManager: StorageManager,
                extraParameters: Bundle,
                flow: Flow
            ) {
                // The "" default plus isNullOrEmpty treat an absent, null or empty id alike; the
                // empty id is still put in the error event.
                val requestId = extraParameters.getString(REQUEST_ID, "")
                val deviceId = storageManager.deviceId
                if (requestId.isNullOrEmpty()) {
                    Logger.e("$deviceId - $name failed. Missing request id")
                    EventManager.sendJoinWalletEvent(
                        context,
                        deviceId,
                        requestId = requestId,
                        status = JoinWalletStatus.ERROR,
                        error = PritelioError.FailedToApproveJoinWallet,
                    )
                    flow.abortFlow(context, storageManager, extraParameters)
                    return
                }

                val algorithms = getReadyAlgorithms(storageManager)

                // No READY key means nothing can be provisioned to the joining device, so the step
                // aborts with NoKeysToProvision.
                if (algorithms.isEmpty()) {
                    Logger.e("$deviceId - $name failed. Missing algorithms")
                    EventManager.sendJoinWalletEvent(
                        context,
                        deviceId,
                        requestId = requestId,
                        status = JoinWalletStatus.ERROR,
                        error = PritelioError.NoKeysToProvision,
                    )
                    flow.abortFlow(context, storageManager, extraParameters)
                    return
                }

                // The PROVISION_INITIATED event carries the request id and the ready algorithm
                // set.
                EventManager.sendJoinWalletEvent(
                    context,
                    storageManager.deviceId,
                    requestId = requestId,
                    algorithms = algorithms,
                    status = JoinWalletStatus.PROVISION_INITIATED,
                )

                flow.continueFlow(context, storageManager, extraParameters)
            }
        }

        private val approveJoinWalletStep = ApproveJoinWalletStep()

    }

    /**
     * Rebuilds the iterator only when it is null, which after construction happens only once
     * serialization has dropped it.
     */
    private fun ensureIterator() {
        if (stepIterator == null) {
            resetIteratorToCurrentStep()
        }
    }

    /**
     * Moves a fresh iterator forward until it has returned currentStep, leaving the cursor right
     * after it, so next() gives the following step and previous() gives currentStep itself.
     * Example: steps [a, b, c, d] with current c consumes a, b, c, and next() then returns d. A
     * null currentStep leaves the cursor at the start; a step not in the set exhausts the
     * iterator.
     */
    private fun resetIteratorToCurrentStep() {
        stepIterator = steps.toList().listIterator()

        currentStep?.let { step ->
            var iteratorStep = if (stepIterator?.hasNext() == true) stepIterator?.next() else null
            while (iteratorStep != step && iteratorStep != null) {
                iteratorStep = if (stepIterator?.hasNext() == true) stepIterator?.next() else null
            }
        }
    }

    /**
     * Advances one step. If the current step asks to repeat, it is started again with the repeat
     * count raised and the cursor left where it is. Otherwise the next step is taken, steps whose
     * isPassedStep is true are skipped, and the first unpassed one is started. Running past the
     * end sets currentStep to null and returns; the exhausted iterator is only refreshed by reset
     * or startFlow.
     */
    fun continueFlow(context: Context, storageManager: StorageManager, extraParams: Bundle = Bundle()) {
        Logger.i("${storageManager.deviceId} - continueFlow:$name")
        Logger.d({ "${storageManager.deviceId} - continueFlow:$name, currentStep: $currentStep" })
        ensureIterator()
        if (currentStep == null) {
            Logger.i("${storageManager.deviceId} - starting flow:$name")
        }
        currentStep?.let {
            if (it.shouldRepeat(this, storageManager, extraParams)) {
                Logger.i("${storageManager.deviceId} - repeating current step:${currentStep?.name}")
                currentRepeatStep.incrementAndGet()
                currentStep?.start(context, storageManager, extraParams, this)
                return
            }
        }
        // With currentStep null this takes the first step in the set.
        currentStep = if (stepIterator?.hasNext() == true) stepIterator?.next() else null
        if (currentStep == null) {
            Logger.i("${storageManager.deviceId} - Can't continue flow:$name, the next step is null ")
            return
        }
        // Example: in Onboarding, after preRegisterStep continues with a known device id and
        // started registration, registerStep is skipped and createSigningKeysStep starts.
        while (currentStep?.isPassedStep(this, storageManager, extraParams) == true) {
            currentStep = if (stepIterator?.hasNext() == true) stepIterator?.next() else null
            if (currentStep == null) {
                Logger.i("${storageManager.deviceId} - Can't continue flow:$name, the next step is null ")
                return
            }
        }
        Logger.i("${storageManager.deviceId} - starting current step:${currentStep?.name}")
        currentStep?.start(context, storageManager, extraParams, this)
    }

    /**
     * Base version does nothing; every concrete flow overrides it to jump to completeStep.
     */
    open fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle = Bundle()) {
    }

    /**
     * try to take back a step in the flow, if the current step can't take back, we check the previous step
     * return false if there is no step to take back instead
     */
    fun takeBackStep(manager: StorageManager, bundle: Bundle): Boolean {
        // Taken before currentStep moves: if the walk back lands on the first step while the flow
        // was already on it, the method returns false and goBack does not restart it.
        val isFirstStepAndAborted = currentStep == steps.first()
        // A repeated step is unwound one repetition at a time while staying on the same step.
        // Example: a count of 2 becomes 1 and goBack resumes the same step.
        if (currentStep?.shouldRepeat(this, manager, bundle) == true && currentRepeatStep.get() > 0) {
            Logger.i("${manager.deviceId} - undo repeat step :${currentRepeatStep.get()} in step:$currentStep")
            currentRepeatStep.decrementAndGet()
            currentStep?.undoStep(this, manager, bundle)
            return true
        } else if (currentStep?.canGoBackFrom(manager) == true) {
            Logger.i("${manager.deviceId} - Can go back from currentStep: $currentStep")
            currentStep?.undoStep(this, manager, bundle)

            Logger.d({ "${manager.deviceId} - take back a step in flow:$name from step: $currentStep" })
            // The cursor sits just past currentStep, so the first previous() normally returns
            // currentStep itself and a second one reaches the step before it. Example: [a, b, c]
            // with current c gives c, then b.
            var step = if (stepIterator?.hasPrevious() == true) stepIterator?.previous() else null
            if (step == currentStep) {
                step = if (stepIterator?.hasPrevious() == true) stepIterator?.previous() else null
            }
            // even if the step can't go back from this, we should go to the first step to reset the variables
            if (step == steps.first()) {
                Logger.d({ "${manager.deviceId} - going back to the first step: $step" })
                currentStep = step
                currentStep?.undoStep(this, manager, bundle)
                return !isFirstStepAndAborted
            }

            //check that each step after can goBackFrom
            while (step != null && !step.canGoBackTo(this, manager)) {
                Logger.d({ "${manager.deviceId} - can't go back to step: $step" })
                if (step.canGoBackFrom(manager)) {
                    step = if (stepIterator?.hasPrevious() == true) stepIterator?.previous() else null
                    // even if the step can't go back from this, we should go to the first step to reset the variables
                    if (step == steps.first()) {
                        Logger.d({ "going back to the first step: $step" })
                        currentStep = step
                        currentStep?.undoStep(this, manager, bundle)
                        return !isFirstStepAndAborted
                    }
                    continue
                }

                currentStep = step
                currentStep?.undoStep(this, manager, bundle)
                return true
            }

            // The iterator cursor now sits before the landing step; goBack's call to resume
            // rebuilds it from currentStep before anything starts.
            currentStep = step
            currentStep?.undoStep(this, manager, bundle)

            return true
        }
        return false
    }

    /**
     * False when no step is active.
     */
    fun canGoBackFrom(storageManager: StorageManager): Boolean {
        return currentStep?.canGoBackFrom(storageManager) == true
    }

    /**
     * False when no step is active.
     */
    fun canQuitFromStep(): Boolean {
        return currentStep?.canQuitFromStep() == true
    }

    fun setOnCompleteListener(onCompleteListener: OnCompleteListener) {
        this.onCompleteListener = onCompleteListener
    }

    /**
     * Moves the cursor back one place. Right after continueFlow, the first call returns the
     * current step itself and only a second call reaches the step before it.
     */
    fun previousStep() {
        ensureIterator()
        currentStep = if (stepIterator?.hasPrevious() == true) stepIterator?.previous() else null
    }

    /**
     * No-op before the flow starts. It restarts the flow at the step picked by takeBackStep only
     * when that method returns true.
     */
    open fun goBack(context: Context, storageManager: StorageManager, extraParams: Bundle = Bundle()) {
        ensureIterator()
        if (currentStep == null) {
            Logger.i("${storageManager.deviceId} - cant go back in flow:$this")
            return
        }
        val isResuming = takeBackStep(storageManager, extraParams)
        if (isResuming) {
            Logger.i("${storageManager.deviceId} - starting current step:$currentStep")
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Starts currentStep itself rather than the next step, after skipping forward past any step
     * already passed; unlike continueFlow it does not check shouldRepeat or touch the repeat
     * count. It is used after currentStep was set directly by abortFlow or takeBackStep.
     */
    fun resume(context: Context, storageManager: StorageManager, extraParams: Bundle = Bundle()) {
        // stepIterator is transient, so rebuild it up to the current step
        resetIteratorToCurrentStep()
        while (currentStep?.isPassedStep(this, storageManager, extraParams) == true) {
            currentStep = if (stepIterator?.hasNext() == true) stepIterator?.next() else null
            if (currentStep == null) {
                Logger.i("${storageManager.deviceId} - Can't resume flow:${this.name}, the next step is null ")
                return
            }
        }
        Logger.i("${storageManager.deviceId} - resuming current step:$currentStep in flow:$name")
        Logger.i("${storageManager.deviceId} - back arguments: $extraParams")
        currentStep?.start(context, storageManager, extraParams, this)
    }

    /**
     * Resets first, so rerunning a singleton flow always begins at its first step. Only this first
     * continueFlow call is placed on the scope's IO dispatcher when requested; the shown code
     * schedules later steps nowhere in particular, they advance from whoever calls continueFlow.
     */
    fun startFlow(
        context: Context,
        storageManager: StorageManager,
        extraParams: Bundle = Bundle(),
        startFlowOnCoroutineScope: Boolean = false
    ) {
        Logger.i("${storageManager.deviceId} - startFlow:$name")
        reset()
        if (startFlowOnCoroutineScope) {
            launch {
                withContext(coroutineContext) {
                    continueFlow(context, storageManager, extraParams)
                }
            }
        } else {
            continueFlow(context, storageManager, extraParams)
        }
    }

    /**
     * Clears position and repeat count and puts the iterator before the first step; the completion
     * listener is kept.
     */
    fun reset() {
        currentStep = null
        currentRepeatStep = AtomicInteger(0)
        stepIterator = steps.toList().listIterator()
    }

    /**
     * Order: pre-register, register, create signing keys, send MPC public keys, clear, complete.
     * Aborting jumps to completeStep and resumes there, so the listener still fires after a failed
     * step.
     */
    object Onboarding : Flow(
        "Onboarding",
        linkedSetOf(
            preRegisterStep,
            registerStep,
            createSigningKeysStep,
            sendMPCPublicKeysStep,
            clearStep,
            completeStep,
        )
    ) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Fetches the key ids, backs them up, then clears and completes; an abort goes straight to
     * completeStep.
     */
    object Backup : Flow(
        "Backup",
        linkedSetOf(
            getKeyIdsToBackupStep,
            backupKeysStep,
            clearStep,
            completeStep,
        )
    ) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Registers and gets backup keys, recovers them, then clears and completes; an abort goes
     * straight to completeStep.
     */
    object Recover : Flow(
        "Recover",
        linkedSetOf(
            registerAndGetBackupKeysStep,
            recoverKeysStep,
            clearStep,
            completeStep,
        )
    ) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Before jumping to completeStep, the abort asks WalletRepo to abort the add-device request.
     * Its callback only logs, so completion does not wait for that result.
     */
    object RequestJoinExistingWallet : Flow(
        "RequestJoinExistingWallet",
        linkedSetOf(
            initiateJoinWalletStep,
            registerStep,
            addDeviceSetupStep,
            sendMPCPublicKeysStep,
            clearStep,
            completeStep
        )
    ) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            Logger.i("${storageManager.deviceId} - RequestJoinExistingWallet abortFlow started")
            val walletRepo = WalletRepo(context = context,
                deviceId = storageManager.deviceId,
                callback = { result, deviceId ->
                    Logger.i("$deviceId - RequestJoinExistingWallet abortFlow completed: $result")
                })
            walletRepo.abortFlow(storageManager = storageManager, extraParams = extraParams, isAddDevice = true)

            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Same abort pattern as RequestJoinExistingWallet, but it tells WalletRepo this is not the
     * add-device side.
     */
    object ApproveJoinWalletRequest : Flow(
        "ApproveJoinWalletRequest",
        linkedSetOf(
            initiateApproveJoinWalletStep,
            approveJoinWalletStep,
            clearStep,
            completeStep
        )
    ) {
        override fun abortFlow(context: Context, storageManager: StorageManager, extraParams: Bundle) {
            Logger.i("${storageManager.deviceId} - ApproveJoinWalletRequest abortFlow started")
            val walletRepo = WalletRepo(context = context,
                                        deviceId = storageManager.deviceId,
                                        callback = { result, deviceId ->
                                            Logger.i("$deviceId - ApproveJoinWalletRequest abortFlow completed: $result")
                                        })
            walletRepo.abortFlow(storageManager = storageManager, extraParams = extraParams, isAddDevice = false)

            currentStep = completeStep
            resume(context, storageManager, extraParams)
        }
    }

    /**
     * Coroutines started by startFlow run on the IO dispatcher as children of job, so cancelling
     * job cancels them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
}
