package com.pritelio.sdk.bl.welcome

/**
 * Sealed class holding different MPC takeover error descriptions.
 */
sealed class MPCTakeoverError(open val errorString: String, val errorCode: Int) {
    /**
     * Error value when MPC takeover can't load private keys
     */
    object FailedToLoadKeys: MPCTakeoverError("Failed to load private keys", 701)

    /**
     * Error value when the export operation failed
     */
    object FailedToExportKeys: MPCTakeoverError("Failed to export keys", 702)

    /**
     * Error value when data needed to export keys is missing
     */
    object MissingDataToExportKeys: MPCTakeoverError("Missing data to export keys", 703)

    /**
     * Error value when public keys are missing
     */
    object MissingPublicKeys: MPCTakeoverError("Missing public keys", 704)

    /**
     * Error value when private keys are missing
     */
    object MissingPrivateKeys: MPCTakeoverError("Missing private keys", 700)

    /**
     * Error value when derivation fails
     */
    object FailedToDeriveAssetKey: MPCTakeoverError("Failed to derive asset key", 705)

    /**
     * Error value when encoded key has invalid base58
     */
    object KeyEncodingInvalidBase58 : MPCTakeoverError("Key encoding invalid base58", 706)

    /**
     * Error value when encoded key has invalid length
     */
    object KeyEncodingInvalidLength : MPCTakeoverError("Key encoding invalid length", 707)

    /**
     * Error value when encoded key has invalid checksum
     */
    object KeyEncodingInvalidChecksum : MPCTakeoverError("Key encoding invalid Checksum", 708)

    /**
     * Error value when encoded key has invalid version bytes
     */
    object KeyEncodingInvalidVersionBytes : MPCTakeoverError("Key encoding invalid version bytes", 709)

    /**
     * Error value when unable to decode key due to unsupported algorithm
     */
    object KeyEncodingUnsupportedAlgorithm : MPCTakeoverError("Key encoding invalid Unsupported Algorithm", 710)

    /**
     * Error value when cloud private keys are missing
     */
    object MissingCloudPrivateKeys: MPCTakeoverError("Missing cloud private keys", 711)

    /**
     * Error value when chain code is missing
     */
    object MissingChainCode: MPCTakeoverError("Missing chain code", 712)

    /**
     * Error value when public key is missing
     */
    object MissingPublicKey: MPCTakeoverError("Missing public key", 713)
}
