/*
 * Sealed set of recovery failures, each pairing a message with a numeric code in the 300s; most
 * are singleton objects, while UnexpectedError and FailedDecryptKey are classes that take their
 * message when constructed.
 */
package com.pritelio.sdk.bl.welcome

sealed class MPCRecoveryError(open val errorString: String, val errorCode: Int) {
    // *****************
    // Errors
    // *****************
    object MissingDeviceId : MPCRecoveryError ("Missing DeviceId", 301)
    object BackupNotAvailableError : MPCRecoveryError ("backup not available", 315)
    object MissingEncryptionAlgorithm : MPCRecoveryError ("Missing Encryption Algorithm", 315)
    object MissingTenantId : MPCRecoveryError ("Missing TenantId", 310)
    object MissingPlayerKey : MPCRecoveryError ("Missing Enroll Player Key", 311)
    object MissingBackupKey : MPCRecoveryError ("Could not download backup key", 303)
    object MissingPlayerIds : MPCRecoveryError ("Could not parse playerIds", 304)
    /**
     * Passes the given error text through as errorString, with the fixed code 309.
     */
    class UnexpectedError(error: String) : MPCRecoveryError(error, 309)
    /**
     * Overrides errorString with the constructor value, which is also passed to the base
     * constructor.
     */
    class FailedDecryptKey(override val errorString: String) : MPCRecoveryError(errorString, 305)
    object WrongSizeDecryptKey : MPCRecoveryError ("Wrong size decrypted key", 306)
    object BuildMetaDataError : MPCRecoveryError ("Exception in build meta data", 307)
    object EmptyMetaData : MPCRecoveryError ("Failed to build meta data", 308)
    object MissingAuxiliaryKeysError : MPCRecoveryError("Missing Auxiliary keys", 313)
    object UnknownAlgorithm: MPCRecoveryError("Unknown algorithm", 312)
    object NetworkError: MPCRecoveryError("Network Error", 314)
}
