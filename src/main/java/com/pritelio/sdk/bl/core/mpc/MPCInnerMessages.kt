/*
 * Wraps one inner protocol message as a JSON payload string, a signature string and two version
 * numbers, and offers typed views of that payload. Each view is a lazily computed property that
 * hands the same payload to a shared Gson instance with a different target type, then caches the
 * result. A caller picks the view that matches the message step it expects. Parse failures are
 * logged and become null instead of propagating. No view changes the stored fields, so views can
 * be read in any order and any number of times.
 */
package com.pritelio.sdk.bl.core.mpc

import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPCAck
import com.pritelio.client.mpcwrapper.models.MPCCommitments
import com.pritelio.client.mpcwrapper.models.MPCDeltas
import com.pritelio.client.mpcwrapper.models.MPCEDDSACommitment
import com.pritelio.client.mpcwrapper.models.MPCEDDSADecommitments
import com.pritelio.client.mpcwrapper.models.MPCEDDSASi
import com.pritelio.client.mpcwrapper.models.MPCMTARequest
import com.pritelio.client.mpcwrapper.models.MPCMTAResponse
import com.pritelio.client.mpcwrapper.models.MPCPoint
import com.pritelio.client.mpcwrapper.models.MPCShares
import com.pritelio.client.mpcwrapper.models.MPCSignatureCommitments
import com.pritelio.client.mpcwrapper.models.MPCSignatureDecommitments
import com.pritelio.client.mpcwrapper.models.MPCValidationCommitments
import com.pritelio.client.mpcwrapper.models.MPCValidationData
import com.pritelio.client.mpcwrapper.models.MPC_MIN_VERSION
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * Only the four constructor parameters take part in the generated equals, hashCode, copy and
 * toString. The Gson instance and every cached view are declared in the body and are left out, so
 * two messages with equal fields compare equal whether or not their views were read.
 */
data class MPCInnerMessages(
    @SerializedName("payload")
    val payload: String = "",
    @SerializedName("sig")
    val signature: String = "",
    @SerializedName("version")
    val version: Long = MPC_MIN_VERSION,
    @SerializedName("cosignerVersion")
    val cosignerVersion: Long = MPC_PROTOCOL_VERSION
) {
    /**
     * Marked transient so Gson skips it both when this message is serialized and when it is
     * deserialized, leaving the instance created by the initializer in place.
     */
    @Transient
    val gson = Gson()

    /**
     * Parses payload as MPCCommitments on first access and caches the outcome, null included, so
     * later reads never parse again. The default synchronized lazy means the first parse runs once
     * even across threads.
     */
    val commitments: MPCCommitments? by lazy {
        val type = object : TypeToken<MPCCommitments>() {}.type
        var required: MPCCommitments? = null
        try {
            // Gson returns null for an empty payload, so the default "" yields null here without
            // reaching the catch or the log. Gson also ignores JSON keys the target type lacks, so
            // a payload shaped for another message can still give a non-null object whose
            // unmatched fields are unset. Only malformed JSON, or a value of the wrong JSON kind,
            // lands in the catch.
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            // The failure is logged at info level and swallowed, so callers see it only as a null
            // result.
            Logger.i("tried to get ${MPCCommitments::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * Same parse-once-and-cache pattern as commitments, with CMPCommitments as the target. The two
     * views are independent, so reading both parses the payload twice.
     */
    val cmpCommitments: CMPCommitments? by lazy {
        val type = object : TypeToken<CMPCommitments>() {}.type
        var required: CMPCommitments? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPCommitments::class.java}, but it wasnt it")
        }
        required
    }

    val cmpDecommitments: CMPDecommitments? by lazy {
        val type = object : TypeToken<CMPDecommitments>() {}.type
        var required: CMPDecommitments? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPDecommitments::class.java}, but it wasnt it")
        }
        required
    }

    val cmpProofs: CMPProofs? by lazy {
        val type = object : TypeToken<CMPProofs>() {}.type
        var required: CMPProofs? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPProofs::class.java}, but it wasnt it")
        }
        required
    }

    val cmpShares: CMPShares? by lazy {
        val type = object : TypeToken<CMPShares>() {}.type
        var required: CMPShares? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPShares::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * The property name drops the cmp prefix its siblings use, but the target type is still
     * CMPLargeFactorsProofs.
     */
    val largeFactorsProofs: CMPLargeFactorsProofs? by lazy {
        val type = object : TypeToken<CMPLargeFactorsProofs>() {}.type
        var required: CMPLargeFactorsProofs? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPLargeFactorsProofs::class.java}, but it wasnt it")
        }
        required
    }

    val cmpMtaRequests: CMPMTARequests? by lazy {
        val type = object : TypeToken<CMPMTARequests>() {}.type
        var required: CMPMTARequests? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPMTARequests::class.java}, but it wasnt it")
        }
        required
    }

    val cmpMTAResponses: CMPMTAResponses? by lazy {
        val type = object : TypeToken<CMPMTAResponses>() {}.type
        var required: CMPMTAResponses? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPMTAResponses::class.java}, but it wasnt it")
        }
        required
    }

    val cmpDeltas: CMPDeltas? by lazy {
        val type = object : TypeToken<CMPDeltas>() {}.type
        var required: CMPDeltas? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPDeltas::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * The target type is CMPGetSignature although the property is named cmpSignatures, and callers
     * must use this property name to read it.
     */
    val cmpSignatures: CMPGetSignature? by lazy {
        val type = object : TypeToken<CMPGetSignature>() {}.type
        var required: CMPGetSignature? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${CMPGetSignature::class.java}, but it wasnt it")
        }
        required
    }

    val eddsaCommitments: MPCEDDSACommitment? by lazy {
        val type = object : TypeToken<MPCEDDSACommitment>() {}.type
        var required: MPCEDDSACommitment? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCEDDSACommitment::class.java}, but it wasnt it")
        }
        required
    }

    val mpcEDDSADecommitments: MPCEDDSADecommitments? by lazy {
        val type = object : TypeToken<MPCEDDSADecommitments>() {}.type
        var required: MPCEDDSADecommitments? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCEDDSADecommitments::class.java}, but it wasnt it")
        }
        required
    }

    val mpcEDDSASi: MPCEDDSASi? by lazy {
        val type = object : TypeToken<MPCEDDSASi>() {}.type
        var required: MPCEDDSASi? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCEDDSASi::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * An acknowledgement is read through the same try-and-null path. For example, a payload of "{"
     * makes Gson throw, the message is logged, and ack stays null for the life of this instance.
     */
    val ack: MPCAck? by lazy {
        val type = object : TypeToken<MPCAck>() {}.type
        var required: MPCAck? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCAck::class.java}, but it wasnt it")
        }
        required
    }

    val shares: MPCShares? by lazy {
        val type = object : TypeToken<MPCShares>() {}.type
        var required: MPCShares? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCShares::class.java}, but it wasnt it")
        }
        required
    }

    val signatureCommitments: MPCSignatureCommitments? by lazy {
        val type = object : TypeToken<MPCSignatureCommitments>() {}.type
        var required: MPCSignatureCommitments? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCSignatureCommitments::class.java}, but it wasnt it")
        }
        required
    }

    val signatureDecommitments: MPCSignatureDecommitments? by lazy {
        val type = object : TypeToken<MPCSignatureDecommitments>() {}.type
        var required: MPCSignatureDecommitments? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCSignatureDecommitments::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * Which of the many views is meaningful is decided by the caller's protocol step, not by this
     * class. Nothing here checks version or cosignerVersion before parsing.
     */
    val mtaRequest: MPCMTARequest? by lazy {
        val type = object : TypeToken<MPCMTARequest>() {}.type
        var required: MPCMTARequest? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCMTARequest::class.java}, but it wasnt it")
        }
        required
    }

    val mtaResponse: MPCMTAResponse? by lazy {
        val type = object : TypeToken<MPCMTAResponse>() {}.type
        var required: MPCMTAResponse? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCMTAResponse::class.java}, but it wasnt it")
        }
        required
    }

    val deltas: MPCDeltas? by lazy {
        val type = object : TypeToken<MPCDeltas>() {}.type
        var required: MPCDeltas? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCDeltas::class.java}, but it wasnt it")
        }
        required
    }

    val validationCommitments: MPCValidationCommitments? by lazy {
        val type = object : TypeToken<MPCValidationCommitments>() {}.type
        var required: MPCValidationCommitments? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCValidationCommitments::class.java}, but it wasnt it")
        }
        required
    }

    val validationData: MPCValidationData? by lazy {
        val type = object : TypeToken<MPCValidationData>() {}.type
        var required: MPCValidationData? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCValidationData::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * Returns a single MPCPoint view of the payload despite the plural property name.
     */
    val points: MPCPoint? by lazy {
        val type = object : TypeToken<MPCPoint>() {}.type
        var required: MPCPoint? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCPoint::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * MPCPlayerShares and MPCChainCode are resolved from this class's own package rather than the
     * wrapper models package, but are parsed exactly like the other views.
     */
    val playerShares: MPCPlayerShares? by lazy {
        val type = object : TypeToken<MPCPlayerShares>() {}.type
        var required: MPCPlayerShares? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCPlayerShares::class.java}, but it wasnt it")
        }
        required
    }

    /**
     * Like every other view, this one never lets an Exception reach the caller. A null here can
     * therefore mean an empty payload, unparsable JSON or a JSON null literal, and the caller
     * cannot tell these apart.
     */
    val chaincode: MPCChainCode? by lazy {
        val type = object : TypeToken<MPCChainCode>() {}.type
        var required: MPCChainCode? = null
        try {
            required = gson.fromJson(payload, type)
        } catch (e: Exception) {
            Logger.i("tried to get ${MPCChainCode::class.java}, but it wasnt it")
        }
        required
    }
}
