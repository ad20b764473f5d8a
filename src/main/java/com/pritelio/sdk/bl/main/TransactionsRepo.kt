/*
 * Signs the one transaction named by txId through an MPCService built from the device's stored
 * keys, and reports each outcome through a callback instead of a return value. approveTransaction
 * blocks its calling thread inside runBlocking while signing runs. Each signing result is logged
 * and mapped to an ApprovableItemCallback. The pending and started stages also send transaction
 * events through EventManager, and STARTED is the only result that invokes no callback.
 */
package com.pritelio.sdk.bl.main

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.KeychainItemProviderFactory
import com.pritelio.sdk.bl.core.mpc.MPCService
import com.pritelio.sdk.bl.core.mpc.TxSigningResult
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.event.EventManager
import com.pritelio.sdk.bl.logger.Logger
import com.pritelio.sdk.bl.main.base.ApprovableItemCallback
import com.pritelio.sdk.bl.main.base.ApprovableItemRepository
import com.pritelio.sdk.events.PritelioError
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.CoroutineContext

/**
 * Keeps no per-call state apart from storageManager and job, and each approveTransaction call
 * builds a fresh MPCService.
 */
internal class TransactionsRepo(
    private val context: Context,
    deviceId: String,
    private val txId: String
) : ApprovableItemRepository, CoroutineScope {


    /**
     * This is resolved once per repository, and its deviceId, not the constructor argument, is
     * what logs, MPCService and events use.
     */
    private val storageManager = StorageManager.get(context, deviceId)


    override fun approveTransaction(pinCode: CharArray, callback: (ApprovableItemCallback) -> Unit) =
        runBlocking {

            // This is built outside the try, so an exception from here or from
            // KeychainItemProviderFactory.create reaches the caller instead of a failure callback.
            val mpcService = MPCService(
                context, storageManager.deviceId, KeychainItemProviderFactory.create(),
                storageManager.keyedSignatureProvider
            )

            try {
                // The lambda receives each signing stage and logs it with storageManager.deviceId
                // and the txId carried by the result.
                mpcService.startTransactionSigning(
                    pinCode, txId
                ) { signingResult ->

                    when (signingResult) {
                        is TxSigningResult.SUCCESS -> {
                            Logger.i("${storageManager.deviceId} - transaction: ${signingResult.txId} succeeded")
                            callback(ApprovableItemCallback(approved = true))
                        }

                        is TxSigningResult.Timeout -> {
                            Logger.w("${storageManager.deviceId} - transaction: ${signingResult.txId} timed out")
                            // Timeouts get their own error, distinct from the
                            // FailedToSignTransaction used for failures.
                            callback(ApprovableItemCallback(approved = false, error = PritelioError.TransactionSigningTimeout))
                        }

                        is TxSigningResult.FAILURE -> {
                            Logger.e("${storageManager.deviceId} - transaction: ${signingResult.txId} failed to sign")
                            callback(ApprovableItemCallback(approved = false, error = PritelioError.FailedToSignTransaction))
                        }

                        is TxSigningResult.CANCELLED -> {
                            Logger.w(
                                "${storageManager.deviceId} - Error signing transaction: ${signingResult.txId} - ${signingResult.passwordError?.errorString}"
                            )
                            // passwordError is a PasswordError?, so this selects the converting
                            // constructor: MissingKeyIds becomes MissingPrivateKeys, and any other
                            // value, null included, becomes FailedToSignTransaction.
                            callback(ApprovableItemCallback(approved = false, cancelled = true, pending = false, error = signingResult.passwordError))
                        }

                        is TxSigningResult.PENDING -> {
                            Logger.i("${storageManager.deviceId} - transaction: ${signingResult.txId} is pending")
                            EventManager.sendTransactionEvent(
                                context,
                                storageManager.deviceId,
                                signingResult.txId,
                                TransactionSignatureStatus.PENDING
                            )
                            // Only pending is set, so approved stays false and error stays null.
                            callback(ApprovableItemCallback(pending = true))
                        }

                        is TxSigningResult.STARTED -> {
                            Logger.i("${storageManager.deviceId} - transaction: ${signingResult.txId} has started")
                            EventManager.sendTransactionEvent(
                                context,
                                storageManager.deviceId,
                                signingResult.txId,
                                TransactionSignatureStatus.STARTED
                            )
                        }
                    }
                }
            } catch (e: Exception) {
                // An exception while signing is logged with the constructor's txId and reported
                // the same way as a FAILURE result.
                Logger.w(
                    e,
                    "${storageManager.deviceId} - transaction:$txId failed to sign because of exception"
                )
                callback(ApprovableItemCallback(approved = false, error = PritelioError.FailedToSignTransaction))
            }
        }

    private val job = Job()

    /**
     * Coroutines launched in this scope run on the IO dispatcher as children of job, so cancelling
     * job cancels all of them.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job
}
