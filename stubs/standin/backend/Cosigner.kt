// Stand-in for the backend's MPC co-signer: the cloud player of each MPC phase, played against standin.mpc.MpcEngine.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.MPCPlayer
import com.pritelio.client.mpcwrapper.models.MPCPlayerType
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import standin.mpc.MpcEngine
import standin.mpc.ShadowJsonC
import java.util.UUID

/** An MPC message for a device, queued under the id it polls with: the poll answer's shape, with the phase's claims in rawMessage. */
internal class Outgoing(val recipient: String, val pollId: String, val json: JsonObject)

/**
 * The co-signer: an RSA key with a certificate under the CA, and its part of each key setup.
 * Setup messages carry txId SETUP_TYPES, the listener under which the SDK awaits them.
 */
internal class Cosigner {
    private val gson = Gson()
    private val engine get() = MpcEngine.instance

    /** Its id as a CLOUD player entry carries it, and the id of its certificate: the high 32 bits of its player ids. */
    val id: String = UUID.randomUUID().toString().replace("-", "")
    private val player = MPCPlayer(id, MPCPlayerType.CLOUD)
    val cosignerId: String = (Integer.reverseBytes(id.substring(0, 8).toLong(16).toInt()).toLong() and 0xffffffffL).toString()
    val holder = KeyHolder(cosignerId)

    internal class Setup(val keyId: String, val device: String, val cloud: String) {
        val outputs = HashMap<String, Map<String, Any>>()
        var key: MpcEngine.KeyShare? = null
    }

    internal val setups = HashMap<String, Setup>()

    /** A key's players as its messages list them: the device (its player id in hex) and the co-signer. */
    fun players(devicePlayer: String) = listOf(mapOf("id" to devicePlayer.toLong().toString(16).padStart(12, '0'), "type" to "MOBILE"),
        mapOf("id" to id, "type" to "CLOUD"))

    fun cloudPlayerId(keyId: String): String = player.getCloudPlayerId(keyId).toString()

    /** The key's public key once the co-signer's share is made, else null. */
    fun publicKey(keyId: String): String? = setups[keyId]?.key?.publicKey?.let { hex(it) }

    /** Starts the key setup for the device player (its id as hex, as a MOBILE entry carries it): the signed first message. */
    fun startSetup(keyId: String, algorithm: Int, devicePlayer: String): Outgoing {
        val setup = Setup(keyId, devicePlayer, cloudPlayerId(keyId))
        val ids = listOf(setup.device, setup.cloud)
        setups[keyId] = setup
        setup.outputs[STORE] = engine.setupCommitments(setup.cloud, keyId, ids, ids.size.toLong())
        val metaData = gson.toJson(mapOf("keyId" to keyId, "algorithm" to algorithm, "players" to ids, "t" to ids.size))
        val policy = Authority.services.getValue(POLICY)
        val payload = gson.toJsonTree(mapOf("phase" to START, "keyId" to keyId, "transaction" to keyId, "t" to ids.size,
            "algorithm" to algorithm, "players" to players(devicePlayer), "recipients" to listOf(devicePlayer), "metaData" to metaData,
            "metaDataSignatures" to listOf(mapOf("id" to POLICY, "type" to "RSA_SHA_256", "signature" to policy.signHex(metaData.toByteArray())))))
        val claims = JsonObject().apply { add("payload", payload); addProperty("iat", now()) }
        val inner = ShadowJsonC.payloadOf(gson.toJson(claims).toByteArray())
        claims.addProperty("signature", Authority.services.getValue(NCKMS).signHex(inner.toByteArray()))
        return message(setup.device, keyId, START, jwt(gson.toJson(claims), Authority.services.getValue(ZONA)))
    }

    /**
     * A device's signed answer to a setup phase (an MPCResponse): the co-signer checks it, makes its
     * own next part and answers the device with its part of that phase. Null when it does not check out.
     */
    fun onSetupMessage(response: JsonObject, senderCertificate: String?): Outgoing? {
        val phase = response.get("phase")?.asString ?: return null
        val setup = setups[response.get("transaction")?.asString] ?: return null
        val sender = response.get("sender")?.asString
        val payload = response.get("payload")?.asString ?: return null
        val signature = response.get("sig")?.asString ?: return null
        if (sender != setup.device || senderCertificate == null || !verifySignature(senderCertificate, payload.toByteArray(), unhex(signature))) return null
        val keyId = setup.keyId
        when (phase) {
            STORE -> setup.outputs[PROOFS] = engine.storeSetupCommitments(setup.cloud, keyId,
                arrayOf(gson.fromJson(payload, CMPCommitments::class.java).apply { this.keyId = sender })) ?: return null
            PROOFS -> setup.outputs[VERIFY] = engine.setupProofs(setup.cloud, keyId,
                arrayOf(gson.fromJson(payload, CMPDecommitments::class.java).apply { this.keyId = sender })) ?: return null
            VERIFY -> setup.outputs[SECRET] = engine.verifySetupProofs(setup.cloud, keyId,
                arrayOf(gson.fromJson(payload, CMPProofs::class.java).apply { this.keyId = sender })) ?: return null
            SECRET -> setup.key = engine.createSecret(setup.cloud, keyId,
                arrayOf(gson.fromJson(payload, CMPLargeFactorsProofs::class.java).apply { this.keyId = sender })) ?: return null
            else -> return null
        }
        val own = gson.toJson(setup.outputs[phase] ?: return null)
        val claims = mapOf("payload" to mapOf("phase" to phase, "keyId" to keyId, "transaction" to keyId, "recipients" to listOf(sender),
            "messages" to mapOf(setup.cloud to inner(own))), "iat" to now())
        // the phases after the first are exempt from the outer signature: each inner message is signed by its player
        return message(sender, keyId, phase, jwt(gson.toJson(claims), null))
    }

    /** Ends the key's setup (the device stopped it or reported an error). */
    fun cancelSetup(keyId: String) {
        setups.remove(keyId)?.let { engine.cancelSetup(it.cloud, keyId) }
    }

    /** The co-signer's part of a phase as an inner message: its payload, signed by its key. */
    fun inner(payload: String) = mapOf("payload" to payload, "sig" to holder.signHex(payload.toByteArray()),
        "version" to MPC_PROTOCOL_VERSION, "cosignerVersion" to MPC_PROTOCOL_VERSION)

    private fun message(recipient: String, id: String, type: String, rawMessage: String, txId: String = SETUP_TYPES) =
        Outgoing(recipient, id, mpcMessage(txId, type, rawMessage))

    private companion object {
        const val SETUP_TYPES = "SETUP_TYPES"
        const val START = "MPC_START_DERIVED_SETUP"
        const val STORE = "STORE_CMP_SETUP_COMMITMENTS"
        const val PROOFS = "GENERATE_SETUP_PROOFS"
        const val VERIFY = "VERIFY_SETUP_PROOFS"
        const val SECRET = "CREATE_CMP_SECRET"
        const val ZONA = "zona_service"
        const val POLICY = "policy_service"
        const val NCKMS = "nckms"
    }
}
