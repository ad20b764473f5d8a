/*
 * Contract for one authentication step. execute does the work and reports through the completion;
 * isPassedStep reads stored state to tell whether the step already succeeded; undoStep clears that
 * state and does nothing unless a step overrides it.
 */
package com.pritelio.sdk.bl.auth

import android.content.Context
import com.pritelio.sdk.bl.core.storage.StorageManager
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateException
import org.spongycastle.operator.OperatorCreationException

internal interface AuthStep {

    val name: String

    @Throws(KeyStoreException::class, NoSuchAlgorithmException::class, CertificateException::class, OperatorCreationException::class)
    suspend fun execute(storageManager: StorageManager, completion: AuthStepCompletion)

    fun isPassedStep(context: Context, storageManager: StorageManager): Boolean

    fun undoStep(context: Context, storageManager: StorageManager) { /* No undo action by default... */ }
}
