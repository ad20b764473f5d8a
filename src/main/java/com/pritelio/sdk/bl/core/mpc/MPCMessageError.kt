package com.pritelio.sdk.bl.core.mpc

/**
 * Because the class is sealed, all subclasses must be declared in this package and module, so a
 * when over them can be exhaustive.
 */
sealed class MPCMessageError(message: String) : Exception(message)
