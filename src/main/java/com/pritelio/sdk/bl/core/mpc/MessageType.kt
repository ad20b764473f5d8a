package com.pritelio.sdk.bl.core.mpc

private const val DEFAULT_TIMEOUT_MILLIS = 60_000L

/**
 * Type of an incoming MPC message. The names are the wire values and match the [Phase] names, so
 * the phase of a sent response names the type of the message awaited next. Phases that are only
 * sent (GENERATE_SHARES_ACK, SIGNER_DISCOVERY_RESPONSE, MPC_ERROR_*) have no type and map to
 * UNKNOWN. Each type carries the time, in milliseconds, to wait for it.
 */
enum class MessageType(private val timeoutMillis: Long = DEFAULT_TIMEOUT_MILLIS) {
    UNKNOWN,
    MPC_START_DERIVED_SETUP,
    STORE_SETUP_COMMITMENTS,
    GET_SHARES,
    CREATE_SECRET,
    CANCEL_KEY_CREATION,
    STORE_CMP_SETUP_COMMITMENTS,
    GENERATE_SETUP_PROOFS,
    VERIFY_SETUP_PROOFS,
    CREATE_CMP_SECRET,
    CMP_ADD_USER,
    CANCEL_ADD_USER,
    // Waits for the approval on another device of the wallet.
    MPC_START_ADD_DEVICE(300_000L),
    MPC_START_SIGNERS_DISCOVERY,
    MPC_START_SIGNING,
    STORE_SIGNING_COMMITMENTS,
    STORE_EDDSA_SIGNING_COMMITMENTS,
    R_BROADCAST,
    S_BROADCAST,
    GAMMA_BROADCAST,
    MTA_REQUEST,
    MTA_RESPONSE,
    SIG_VALIDATION_STEP_1,
    SIG_VALIDATION_STEP_2,
    SIG_VALIDATION_STEP_3,
    SIG_VALIDATION_STEP_4,
    SIG_VALIDATION_STEP_5,
    GET_SIGNATURE,
    SIGNATURE,
    CMP_ONLINE_MTA_REQUEST,
    CMP_ONLINE_MTA_RESPONSE,
    CMP_ONLINE_MTA_VERIFY,
    GET_CMP_SIGNATURE,
    CANCEL_SINGING,
    MPC_STOP_SIGNING,
    KEYS_TAKEOVER_SHARES(30_000L);

    fun getTimeoutForMessage(): Long = timeoutMillis

    companion object {
        @JvmStatic
        fun from(phase: Phase): MessageType = values().firstOrNull { it.name == phase.name } ?: UNKNOWN
    }
}
