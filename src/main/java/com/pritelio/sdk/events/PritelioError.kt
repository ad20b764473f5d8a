/*
 * Defines a closed set of SDK failures, each a singleton object with a fixed readable message and
 * a numeric code. Because the base class is sealed, a when over PritelioError can cover every
 * case. Since each case is an object, instances can be compared directly and need no allocation.
 * The objects are grouped by the operation that fails: key export, key creation, adding a device,
 * transaction signing, takeover and backup. Every code shown is distinct, so the integer alone
 * identifies the case.
 */
package com.pritelio.sdk.events

import androidx.annotation.Keep

@Keep
sealed class PritelioError(
    open val errorString: String,
    val errorCode: Int,
) {

    /**
     * Uses the runtime class name, so MissingPublicKey prints as
     * MissingPublicKey(errorString='Missing public key', errorCode=402); errorString is read
     * through its open getter, so a subclass override would show here.
     */
    override fun toString(): String = "${javaClass.simpleName}(errorString='$errorString', errorCode=$errorCode)"

    // key errors
    @Keep
    object FailedToExportKeys : PritelioError("Failed to export keys", 400)

    @Keep
    object MissingPublicKeys : PritelioError("Missing public keys", 401)

    @Keep
    object MissingPublicKey : PritelioError("Missing public key", 402)

    @Keep
    object FailedToDeriveAssetKey : PritelioError("Failed to derive asset key", 403)

    @Keep
    object MissingCloudPrivateKeys : PritelioError("Missing cloud private keys", 404)

    @Keep
    object MissingChainCode : PritelioError("Missing chain code", 405)

    @Keep
    object MissingPrivateKey : PritelioError("Missing private key", 406)

    @Keep
    object PublicKeysDiscrepancyError : PritelioError("Failed to export key, recovered PublicKey is not equal to original PublicKey", 407)

    @Keep
    object FailedToExportKey : PritelioError("Failed to export key", 408)

    @Keep
    object MissingPrivateKeys : PritelioError("Missing private keys", 107)

    @Keep
    object MissingAlgorithms : PritelioError("Missing algorithms", 106)

    // create key errors
    @Keep
    object NoKeysToProvision : PritelioError("No keys to provision", 1002)

    /**
     * Its message sets it apart from KeyCreationTimeout (203): here the start setup message never
     * arrived, while 203 covers a timeout during creation.
     */
    @Keep
    object NoFirstMessageTimeout : PritelioError("Timeout during key creation, didn't get start setup message", 200)

    @Keep
    object FailedToSendPublicKey : PritelioError("Failed to send public key", 204)

    @Keep
    object FailedToCreateKey : PritelioError("Failed to create key", 207)

    @Keep
    object KeyCreationTimeout : PritelioError("Timeout during key creation", 203)

    @Keep
    object UnknownAlgorithm : PritelioError("Unknown algorithm", 201)

    @Keep
    object MissingKeyOnDevice : PritelioError("Failed to generate key, key exists in server but not on the device", 202)

    @Keep
    object FailedToEnrollPlayer : PritelioError("Failed to enroll player", 206)

    @Keep
    object FailedToRequestKey : PritelioError("Failed to request key", 205)

    // add device errors
    @Keep
    object ApproveJoinWalletTimeout : PritelioError("Timeout during approve join wallet", 1001)

    /**
     * The Stopped cases (1003, 902) are kept apart from the Timeout cases (1001, 901) of the same
     * flows, so callers can tell an explicit stop from an expired wait.
     */
    @Keep
    object ApproveJoinWalletStopped : PritelioError("Approve join wallet was stopped", 1003)

    @Keep
    object FailedToApproveJoinWallet : PritelioError("Failed to approve join wallet", 1000)

    @Keep
    object FailedToJoinWallet : PritelioError("Failed to join wallet", 900)

    @Keep
    object JoinWalletStopped : PritelioError("Join wallet was stopped", 902)

    @Keep
    object JoinWalletTimeout : PritelioError("Timeout during join wallet", 901)

    @Keep
    object InvalidAddDeviceSetupData : PritelioError("Invalid add device setup data", 800)

    // transaction signing errors
    @Keep
    object NoFirstTxSigningMessage : PritelioError("Error during transaction signing creation, didn't get start signing message", 501)

    @Keep
    object FailedToSignTransaction : PritelioError("Failed to sign transaction", 502)

    @Keep
    object TransactionSigningTimeout : PritelioError("Timeout during transaction signing", 503)

    @Keep
    object UnknownTxId : PritelioError("Failed to sign transaction, Unknown TxId", 500)

    // take over errors
    @Keep
    object FailedToRequestEndUserTakeover : PritelioError("Failed to request end user takeover", 300)

    @Keep
    object FailedToTakeoverKeys : PritelioError("Failed to takeover keys", 301)

    @Keep
    object KeyTakeoverTimeout : PritelioError("Timeout during key takeover", 302)

    // backup errors
    @Keep
    object BackupNotAvailableError : PritelioError("backup not available", 600)

    @Keep
    object FailedToRecoverKeys : PritelioError("Failed to recover keys", 601)

    /**
     * Its message describes server and client disagreeing on which key ids are valid; it shares
     * the 7xx block with the other key-id backup failures.
     */
    @Keep
    object KeysDiscrepancyBackupError : PritelioError("We have a discrepancy between valid key ids between server and client", 702)

    @Keep
    object FailedToGetKeyIds : PritelioError("Failed to get key ids", 700)

    @Keep
    object MissingKeyIdsForBackup : PritelioError("Missing key ids in server for backup", 701)

    @Keep
    object FailedToBackupKey : PritelioError("Failed to backup key", 704)

    @Keep
    object InvalidPassphraseError : PritelioError("invalid passphrase error", 705)

    @Keep
    object MissingKeysBackupError : PritelioError("Failed to backup keys, missing keys", 703)
}
