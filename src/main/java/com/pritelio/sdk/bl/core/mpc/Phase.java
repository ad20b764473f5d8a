/*
 * Labels the message phases exchanged in MPC setup, signing and device-add flows, each tied to a
 * wire string for Gson through @SerializedName; allPhases returns every constant in declaration
 * order.
 */
package com.pritelio.sdk.bl.core.mpc;

import com.google.gson.annotations.SerializedName;

/**
 * Gson matches incoming strings exactly against these serialized names, so a string not listed
 * here maps to no constant, and Gson yields null for such an enum field rather than failing.
 */
public enum Phase {
    @SerializedName("MPC_START_DERIVED_SETUP")
    MPC_START_DERIVED_SETUP,
    @SerializedName("STORE_SETUP_COMMITMENTS")
    STORE_SETUP_COMMITMENTS,
    @SerializedName("GET_SHARES")
    GET_SHARES,
    @SerializedName("CREATE_SECRET")
    CREATE_SECRET,
    /**
     * Unlike every other constant, the wire name here is lowercase, so the JSON string differs
     * from the constant name; changing it would stop matching payloads that use the lowercase
     * form.
     */
    @SerializedName("generate_shares_ack")
    GENERATE_SHARES_ACK,
    @SerializedName("MPC_START_SIGNING")
    MPC_START_SIGNING,
    @SerializedName("STORE_SIGNING_COMMITMENTS")
    STORE_SIGNING_COMMITMENTS,
    @SerializedName("STORE_EDDSA_SIGNING_COMMITMENTS")
    STORE_EDDSA_SIGNING_COMMITMENTS,
    @SerializedName("R_BROADCAST")
    R_BROADCAST,
    @SerializedName("S_BROADCAST")
    S_BROADCAST,
    @SerializedName("CANCEL_KEY_CREATION")
    CANCEL_KEY_CREATION,
    @SerializedName("GAMMA_BROADCAST")
    GAMMA_BROADCAST,
    @SerializedName("MTA_REQUEST")
    MTA_REQUEST,
    @SerializedName("MTA_RESPONSE")
    MTA_RESPONSE,
    @SerializedName("SIG_VALIDATION_STEP_1")
    SIG_VALIDATION_STEP_1,
    @SerializedName("SIG_VALIDATION_STEP_2")
    SIG_VALIDATION_STEP_2,
    @SerializedName("SIG_VALIDATION_STEP_3")
    SIG_VALIDATION_STEP_3,
    @SerializedName("SIG_VALIDATION_STEP_4")
    SIG_VALIDATION_STEP_4,
    @SerializedName("SIG_VALIDATION_STEP_5")
    SIG_VALIDATION_STEP_5,
    @SerializedName("GET_SIGNATURE")
    GET_SIGNATURE,
    @SerializedName("SIGNATURE")
    SIGNATURE,
    @SerializedName("MPC_ERROR_SIGNING")
    MPC_ERROR_SIGNING,
    @SerializedName("MPC_ERROR_SETUP")
    MPC_ERROR_SETUP,
    @SerializedName("STORE_CMP_SETUP_COMMITMENTS")
    STORE_CMP_SETUP_COMMITMENTS,
    @SerializedName("GENERATE_SETUP_PROOFS")
    GENERATE_SETUP_PROOFS,
    @SerializedName("VERIFY_SETUP_PROOFS")
    VERIFY_SETUP_PROOFS,
    @SerializedName("CREATE_CMP_SECRET")
    CREATE_CMP_SECRET,
    @SerializedName("CMP_ONLINE_MTA_REQUEST")
    CMP_ONLINE_MTA_REQUEST,
    @SerializedName("CMP_ONLINE_MTA_RESPONSE")
    CMP_ONLINE_MTA_RESPONSE,
    @SerializedName("CMP_ONLINE_MTA_VERIFY")
    CMP_ONLINE_MTA_VERIFY,
    @SerializedName("GET_CMP_SIGNATURE")
    GET_CMP_SIGNATURE,
    @SerializedName("MPC_STOP_SIGNING")
    MPC_STOP_SIGNING,
    @SerializedName("KEYS_TAKEOVER_SHARES")
    KEYS_TAKEOVER_SHARES,
    @SerializedName("CMP_ADD_USER")
    CMP_ADD_USER,
    @SerializedName("SIGNER_DISCOVERY_RESPONSE")
    SIGNER_DISCOVERY_RESPONSE,
    /**
     * The last constant ends with a semicolon, which is required because the enum declares a
     * method after its constants.
     */
    @SerializedName("MPC_START_ADD_DEVICE")
    MPC_START_ADD_DEVICE;

    /**
     * Builds a new array on each call, so a caller may change it without affecting others. The
     * list is kept by hand in declaration order and holds all 36 constants, so a new constant must
     * also be added here or it will be missing from the result, unlike values().
     */
    public static Phase[] allPhases() {
        return new Phase[]{
                MPC_START_DERIVED_SETUP, STORE_SETUP_COMMITMENTS, GET_SHARES, CREATE_SECRET,
                GENERATE_SHARES_ACK, MPC_START_SIGNING, STORE_SIGNING_COMMITMENTS,
                STORE_EDDSA_SIGNING_COMMITMENTS, R_BROADCAST, S_BROADCAST, CANCEL_KEY_CREATION,
                GAMMA_BROADCAST, MTA_REQUEST, MTA_RESPONSE, SIG_VALIDATION_STEP_1,
                SIG_VALIDATION_STEP_2, SIG_VALIDATION_STEP_3, SIG_VALIDATION_STEP_4,
                SIG_VALIDATION_STEP_5, GET_SIGNATURE, SIGNATURE, MPC_ERROR_SIGNING,
                MPC_ERROR_SETUP, STORE_CMP_SETUP_COMMITMENTS, GENERATE_SETUP_PROOFS,
                VERIFY_SETUP_PROOFS, CREATE_CMP_SECRET, CMP_ONLINE_MTA_REQUEST, CMP_ONLINE_MTA_RESPONSE,
                CMP_ONLINE_MTA_VERIFY, GET_CMP_SIGNATURE, MPC_STOP_SIGNING, KEYS_TAKEOVER_SHARES,
                CMP_ADD_USER, SIGNER_DISCOVERY_RESPONSE, MPC_START_ADD_DEVICE
        };
    }
}
