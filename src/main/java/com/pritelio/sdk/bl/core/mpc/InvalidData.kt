/*
 * Error for an MPC message whose text is "Invalid Data: " plus the detail passed in.
 */
package com.pritelio.sdk.bl.core.mpc

class InvalidData(extraData : String = "") : MPCMessageError("Invalid Data: $extraData")
