package com.pritelio.client.mpcwrapper.models

/**
 * The MPC protocol version this client speaks, sent to the backend and put in outgoing inner
 * messages.
 */
const val MPC_PROTOCOL_VERSION: Long = 1L

/**
 * The lowest protocol version accepted in an incoming inner message.
 */
const val MPC_MIN_VERSION: Long = 1L
