// Stand-in for the backend's transaction signing: the transactions it holds, the signed start of each and the co-signer's part of each signing phase.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import standin.mpc.MpcEngine
import standin.mpc.Secp256k1
import standin.mpc.ShadowJsonC
import java.math.BigInteger
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * For the host: puts a transaction in the backend, to be signed with the wallet's ECDSA secp256k1 key
 * at the asset's BIP44 path (m/44/coin/0/0/0) from the wallet's chain code (the one takeover hands over). The message is the 32-byte hash to sign, in hex.
 * Returns the transaction id that signTransaction takes.
 */
fun addTransaction(asset: String, message: String): String =
    UUID.randomUUID().toString().also { Signing.path(asset); Signing.transactions[it] = Signing.Tx(it, asset, message) }

/** The signature (r, s, v, publicKey, message) the co-signer ended the transaction with, or null. */
fun signatureOf(txId: String): Map<String, Any?>? = Signing.transactions[txId]?.signature

/**
 * The co-signer's part in signing a transaction the backend holds. The device asks for the start by
 * polling with the transaction id; each of its answers is checked, the co-signer makes its own next
 * part and answers with its part of the phase the device is in (as the key setup does).
 */
internal class Signing(private val cosigner: Cosigner, private val certificates: Map<String, String>,
                       private val keyOf: (device: String) -> String?) {
    internal class Tx(val id: String, val asset: String, val message: String) {
        var keyId = ""
        var cloud = ""
        var device = ""
        var signature: Map<String, Any?>? = null
        val outputs = HashMap<String, Map<String, Any>>()
    }

    private val gson = Gson()
    private val engine get() = MpcEngine.instance

    /**
     * The answer to a device's poll for id: the signed start of a transaction held here (once), or,
     * when id is neither one of these nor known to the rest of the backend, a signed stop.
     * Null: the poll is not for signing, or there is nothing new.
     */
    fun poll(device: String, id: String, knownElsewhere: Boolean): JsonObject? {
        val tx = transactions[id] ?: return if (knownElsewhere) null else stop(id)
        if (tx.device.isNotEmpty()) return null
        val keyId = keyOf(device) ?: return stop(id)
        val key = engine.keyShare(cosigner.cloudPlayerId(keyId), keyId) ?: return stop(id)
        tx.keyId = keyId
        tx.device = device
        tx.cloud = cosigner.cloudPlayerId(keyId)
        val chainCode = Takeover.chainCode(device)
        tx.outputs[MTA_REQUEST] = engine.startSigning(tx.cloud, id, key, chainCode, listOf(unhex(tx.message)), listOf(path(tx.asset)),
            listOf(device, tx.cloud)) ?: return stop(id)
        return start(tx, chainCode)
    }

    /**
     * A device's signed answer in a signing phase (the broadcast's msg.payload); null when it is not
     * for a transaction held here. The answer carries the co-signer's part of that phase, or, after
     * the device's signature, none.
     */
    fun broadcast(param: JsonObject): Map<String, Any?>? {
        val response = param.getAsJsonObject("msg")?.getAsJsonObject("payload") ?: return null
        val tx = transactions[response.get("transaction")?.asString] ?: return null
        val phase = response.get("phase")?.asString
        val sender = response.get("sender")?.asString
        val payload = response.get("payload")?.asString
        val signature = response.get("sig")?.asString
        if (phase == ERROR) {
            engine.cancelSigning(tx.cloud, tx.id)
            return mapOf("success" to true)
        }
        if (sender != tx.device || payload == null || signature == null ||
            !verifySignature(certificates[sender] ?: "", payload.toByteArray(), unhex(signature))) return null
        when (phase) {
            MTA_REQUEST -> tx.outputs[MTA_RESPONSE] = engine.mtaResponses(tx.cloud, tx.id,
                arrayOf(gson.fromJson(payload, CMPMTARequests::class.java).apply { keyId = sender })) ?: return null
            MTA_RESPONSE -> tx.outputs[MTA_VERIFY] = engine.deltas(tx.cloud, tx.id,
                arrayOf(gson.fromJson(payload, CMPMTAResponses::class.java).apply { keyId = sender })) ?: return null
            MTA_VERIFY -> tx.outputs[GET_SIGNATURE] = engine.sis(tx.cloud, tx.id,
                arrayOf(gson.fromJson(payload, CMPDeltas::class.java).apply { keyId = sender })) ?: return null
            GET_SIGNATURE -> tx.outputs[SIGNATURE] = engine.signatures(tx.cloud, tx.id,
                arrayOf(gson.fromJson(payload, CMPGetSignature::class.java).apply { keyId = sender })) ?: return null
            SIGNATURE -> {
                // the device's signature must be the co-signer's, and verify against the key's public key at the path
                val own = gson.toJsonTree(tx.outputs[SIGNATURE]).asJsonObject.getAsJsonArray("signatures")?.firstOrNull()?.asJsonObject ?: return null
                val theirs = gson.fromJson(payload, JsonObject::class.java).getAsJsonArray("signatures")?.firstOrNull()?.asJsonObject
                if (own != theirs || !verifies(tx, own)) return null
                @Suppress("UNCHECKED_CAST")
                tx.signature = gson.fromJson(own, Map::class.java) as Map<String, Any?>
                return mapOf("success" to true)
            }
            else -> return null
        }
        val own = gson.toJson(tx.outputs[phase] ?: return null)
        val inner = mapOf("payload" to own, "sig" to cosigner.holder.signHex(own.toByteArray()), "version" to MPC_PROTOCOL_VERSION,
            "cosignerVersion" to MPC_PROTOCOL_VERSION)
        val claims = mapOf("payload" to mapOf("phase" to phase, "keyId" to tx.keyId, "transaction" to tx.id, "recipients" to listOf(sender),
            "messages" to mapOf(tx.cloud to inner)), "iat" to now())
        // as in the key setup, the phases after the start carry each inner message signed by its player
        val next = mpcMessage(tx.id, phase!!, jwt(gson.toJson(claims), null))
        return mapOf("success" to true, "response" to if (param.get("poll")?.asBoolean == true) next else null)
    }

    private fun verifies(tx: Tx, signature: JsonObject): Boolean {
        val key = engine.keyShare(tx.cloud, tx.keyId) ?: return false
        val publicKey = Secp256k1.derive(Secp256k1.point(key.publicKey), Takeover.chainCode(tx.device), path(tx.asset)).second
        return Secp256k1.verify(publicKey, unhex(tx.message), BigInteger(signature.get("r").asString, 16), BigInteger(signature.get("s").asString, 16))
    }

    /** MPC_START_SIGNING: the transaction signed by the signing service, its metadata by the policy service, all in the zone service's JWT. */
    private fun start(tx: Tx, chainCode: ByteArray): JsonObject {
        val txMetaData = gson.toJson(mapOf("asset" to tx.asset, "txId" to tx.id, "tenantId" to TENANT, "transactionType" to "TRANSFER"))
        val metadata = mapOf("transactionType" to "TRANSFER", "chaincode" to hex(chainCode), "txMetaData" to txMetaData,
            "signInfo" to listOf(mapOf("path" to path(tx.asset), "payload" to tx.message)),
            "txMetaDataSignatures" to listOf(mapOf("id" to POLICY, "type" to "RSA_SHA_256",
                "signature" to Authority.services.getValue(POLICY).signHex(txMetaData.toByteArray()))))
        val players = listOf(mapOf("id" to tx.device.toLong().toString(16).padStart(12, '0'), "type" to "MOBILE"), mapOf("id" to cosigner.id, "type" to "CLOUD"))
        val payload = gson.toJsonTree(mapOf("phase" to START, "txId" to tx.id, "transaction" to tx.id, "keyId" to tx.keyId, "algorithm" to ALGORITHM,
            "players" to players, "isMpc" to true, "metadata" to metadata))
        val claims = JsonObject().apply { add("payload", payload); addProperty("iat", now()) }
        val inner = ShadowJsonC.payloadOf(gson.toJson(claims).toByteArray())
        claims.addProperty("signature", Authority.services.getValue(SIGNING).signHex(inner.toByteArray()))
        return mpcMessage(tx.id, START, jwt(gson.toJson(claims), Authority.services.getValue(ZONA)))
    }

    /** MPC_STOP_SIGNING for an id the backend cannot sign. */
    private fun stop(id: String): JsonObject {
        val claims = mapOf("payload" to mapOf("phase" to STOP, "transaction" to id), "iat" to now())
        return mpcMessage(id, STOP, jwt(gson.toJson(claims), Authority.services.getValue(ZONA)))
    }


    internal companion object {
        val transactions = ConcurrentHashMap<String, Tx>()
        private val TENANT = UUID.randomUUID().toString()
        // BIP44 coin types of the assets (testnets share 1)
        private val COIN_TYPES = mapOf("BTC" to 0, "ETH" to 60, "BTC_TEST" to 1, "ETH_TEST" to 1)

        fun path(asset: String) = listOf(44, COIN_TYPES[asset] ?: error("unknown asset $asset"), 0, 0, 0)

        const val ALGORITHM = 201
        const val START = "MPC_START_SIGNING"
        const val STOP = "MPC_STOP_SIGNING"
        const val ERROR = "MPC_ERROR_SIGNING"
        const val MTA_REQUEST = "CMP_ONLINE_MTA_REQUEST"
        const val MTA_RESPONSE = "CMP_ONLINE_MTA_RESPONSE"
        const val MTA_VERIFY = "CMP_ONLINE_MTA_VERIFY"
        const val GET_SIGNATURE = "GET_CMP_SIGNATURE"
        const val SIGNATURE = "SIGNATURE"
        const val ZONA = "zona_service"
        const val SIGNING = "signing_service"
        const val POLICY = "policy_service"
    }
}
