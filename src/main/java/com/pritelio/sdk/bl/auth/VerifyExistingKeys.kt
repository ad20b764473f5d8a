/*
 * Compares keys reported by the server with local key storage and sorts each supported key into
 * caller-owned sets, sending a key event where a branch needs one. A key found locally becomes
 * ready if confirmed, otherwise it is queued for resending. A missing unconfirmed key is queued to
 * stop setup. A missing confirmed key is reported as missing on the device. Results reach the
 * caller only through the mutated collections.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.sdk.bl.core.server.models.GetAllKeysResponse
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.signature.SignatureAlgorithm
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.welcome.OnboardingParameters
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.keys.KeyStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null and checks nothing when storageManager has no key storage; otherwise returns Unit.
 */
internal suspend fun verifyExistingKeys(
    storageManager: StorageManager,
    keyIdsToVerify: HashSet<String>,
    keysToVerify: HashSet<GetAllKeysResponse>,
    signatureAlgorithmNameList: ArrayList<String>,
    context: Context,
    deviceId: String,
    resendMPCKeySet: HashSet<String>,
    succeededToChangeKeyStatusSet: HashSet<Algorithm>,
    stopMPCKeySetupSet: HashSet<KeyDescriptor>,
    missingKeyOnDeviceSet: HashSet<String>
): Unit? {
    return withContext(Dispatchers.IO) {
        storageManager.keyStorage?.run {
            // The callback looks up each keyId in keysResult, and an absent entry counts as not
            // found because only true matches.
            this.contains(keyIdsToVerify) { keysResult ->
                keysToVerify.forEach { allKeysResponse ->
                    val algorithm = SignatureAlgorithm.fromNameToSDKAlgorithm(allKeysResponse.algorithm)
                    val keyDescriptors = arrayListOf(KeyDescriptor(allKeysResponse.keyId, algorithm))
                    // Keys whose algorithm is not supported by the SDK are skipped
                    algorithm?.let { signatureAlgorithm ->
                        if (keysResult[allKeysResponse.keyId] == true) {
                            // remove drops only the first entry equal to the name, so duplicate
                            // names stay in the list.
                            signatureAlgorithmNameList.remove(allKeysResponse.algorithm)
                            // confirmed == false excludes null, so a found key with unknown
                            // confirmation takes the ready branch.
                            if (allKeysResponse.confirmed == false) {
                                // An unconfirmed local key turns off reuse of the in-memory backup
                                // pair in the shared onboarding parameters.
                                OnboardingParameters.getInstance().allowToUseBackupPairFromMemory = false
                                EventManager.sendKeyRequestedEvents(context, keyDescriptors, deviceId, KeyStatus.SETUP_COMPLETE)
                                resendMPCKeySet.add(allKeysResponse.keyId)
                            } else {
                                EventManager.sendKeyRequestedEvents(context, keyDescriptors, deviceId, KeyStatus.READY)
                                succeededToChangeKeyStatusSet.add(signatureAlgorithm)
                            }
                        } else {
                            if (allKeysResponse.confirmed == false) {
                                // No event is sent here, and the algorithm name stays in
                                // signatureAlgorithmNameList.
                                stopMPCKeySetupSet.add(KeyDescriptor(allKeysResponse.keyId, signatureAlgorithm))
                            } else {
                                signatureAlgorithmNameList.remove(allKeysResponse.algorithm)
                                EventManager.sendKeyRequestedEvents(context, keyDescriptors, deviceId, KeyStatus.ERROR, PritelioError.MissingKeyOnDevice)
                                missingKeyOnDeviceSet.add(allKeysResponse.keyId)
                            }
                        }
                    }
                }
            }
            Unit
        }
    }
}
