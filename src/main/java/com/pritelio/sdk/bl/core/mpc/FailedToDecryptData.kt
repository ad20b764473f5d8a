/*
 * An MPC message error whose message adds the given extra detail after a fixed prefix.
 */
package com.pritelio.sdk.bl.core.mpc

class FailedToDecryptData(extraData: String = "") : MPCMessageError("Failed to decrypt data: $extraData")
