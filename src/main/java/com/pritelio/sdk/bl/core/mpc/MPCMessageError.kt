package com.pritelio.sdk.bl.core.mpc

/**
 * Base of the MPC message errors. It is abstract rather than sealed because some subclasses in
 * this package are Java classes, which cannot extend a Kotlin sealed class.
 */
abstract class MPCMessageError(message: String) : Exception(message)
