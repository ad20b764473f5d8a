// Stand-in for the backend's part in a new device joining the wallet: the join request carried from the new
// device to the approving one, and the co-signer's side of the add-device MPC phases.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pritelio.client.mpcwrapper.models.CMPShares
import com.pritelio.client.mpcwrapper.models.MPC_PROTOCOL_VERSION
import standin.mpc.MpcEngine
import standin.mpc.ShadowJsonC
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.Condition

/**
 * The join requests (by request id) and the add-device setups (by new key id). A request goes
 * PENDING_PROVISIONER -> PROVISIONER_FOUND (approved) -> MPC_SETUP_REQUESTED (new keys made) -> COMPLETED
 * (the approver's shares arrived), or STOPPED. A poll of the new device answers at PROVISIONER_FOUND, one of
 * the approver at MPC_SETUP_REQUESTED; both at STOPPED; else it waits a while and answers null.
 */
internal class JoinWallet(
    private val cosigner: Cosigner,
    private val players: Map<String, String>,
    private val arrived: Condition,
    /** The approver's confirmed key of the algorithm. */
    private val keyOf: (device: String, algorithm: String) -> String?,
    /** Records a key being made for the device (its public key comes with the setup). */
    private val addKey: (keyId: String, algorithm: String, device: String) -> Unit,
    private val queue: (Outgoing) -> Unit,
) {
    private val gson = Gson()
    private val engine get() = MpcEngine.instance

    private class Join(val requestId: String, val device: String) {
        var status = "PENDING_PROVISIONER"
        var source: String? = null
        var algorithms = listOf<String>()
        val newKeys = LinkedHashMap<String, String>()

        fun message() = mapOf("id" to requestId, "status" to status, "dstDevice" to device, "srcDevice" to source,
            "algorithms" to algorithms, "newKeys" to newKeys)
    }

    private class AddDevice(val join: Join, val keyId: String, val newKeyId: String, val algorithm: Int)

    private val joins = LinkedHashMap<String, Join>()
    private val adds = HashMap<String, AddDevice>()

    fun answer(method: String, param: JsonObject?, device: String): Any? = when (method) {
        "request_add_device_setup" -> mapOf("requestId" to UUID.randomUUID().toString().also { joins[it] = Join(it, device) })
        "get_add_device_setup_requests" -> joins.values.filter { it.status == "PENDING_PROVISIONER" }
            .filter { param?.get("requestId")?.asString.let { id -> id == null || id == it.requestId } }.map { it.message() }
        "poll_add_device_msg" -> poll(join(param, "txId"), device)
        "request_provision_add_device_setup" -> success.also { provision(join(param), device, param!!.getAsJsonArray("algorithms").map { it.asString }) }
        "request_mpc_add_device" -> mapOf("status" to addDevice(join(param), device, param!!.get("srcDeviceId").asString))
        "stop_add_device_setup" -> success.also { update(join(param).takeIf { device == it.device || device == it.source } ?: refuse("not a party of the request"), "STOPPED") }
        "stop_mpc_device_setup" -> success.also { joins.values.filter { it.device == device && it.status != "COMPLETED" }.forEach { update(it, "STOPPED") } }
        else -> refuse("unknown join method $method")
    }

    /** The approver's CMP_ADD_USER answer to MPC_START_ADD_DEVICE, else null (the new device's phases go on as a key setup). */
    fun broadcast(param: JsonObject): Map<String, Any?>? {
        val response = param.getAsJsonObject("msg")?.getAsJsonObject("payload") ?: return null
        val sender = response.get("sender")?.asString
        val add = adds[response.get("transaction")?.asString]?.takeIf { sender == it.join.source } ?: return null
        if (response.get("phase")?.asString?.startsWith("MPC_ERROR") == true) {
            update(add.join, "STOPPED")
            return success
        }
        val payload = response.get("payload")?.asString
        val signature = response.get("sig")?.asString
        if (response.get("phase")?.asString != ADD_USER || payload == null || signature == null ||
            !verifySignature(players[sender] ?: refuse("no certificate of $sender"), payload.toByteArray(), unhex(signature))) {
            refuse("add-device message of $sender for ${add.newKeyId} does not check out")
        }
        // the old cloud player splits its share among the new players too; the new cloud player adds up its parts
        val newPlayers = listOf(add.join.device, cosigner.cloudPlayerId(add.newKeyId))
        val oldCloud = cosigner.cloudPlayerId(add.keyId)
        val key = engine.keyShare(oldCloud, add.keyId) ?: refuse("no co-signer share of ${add.keyId}")
        val own = gson.toJson(engine.addDeviceShares(add.newKeyId, key, newPlayers, key.t, TTL, add.algorithm))
        val shares = arrayOf(gson.fromJson(payload, CMPShares::class.java), gson.fromJson(own, CMPShares::class.java))
        val commitments = engine.addUser(newPlayers[1], add.newKeyId, shares, key.t) ?: refuse("shares of ${add.newKeyId} do not check out")
        cosigner.setups[add.newKeyId] = Cosigner.Setup(add.newKeyId, add.join.device, newPlayers[1]).apply { outputs[STORE] = commitments }
        val versions = mapOf("version" to MPC_PROTOCOL_VERSION, "cosignerVersion" to MPC_PROTOCOL_VERSION)
        val messages = mapOf(sender to mapOf("payload" to payload, "sig" to signature) + versions,
            oldCloud to mapOf("payload" to own, "sig" to cosigner.holder.signHex(own.toByteArray())) + versions)
        val claims = mapOf("payload" to mapOf("phase" to ADD_USER, "keyId" to add.newKeyId, "transaction" to add.newKeyId,
            "recipients" to listOf(add.join.device), "messages" to messages), "iat" to now())
        queue(message(add.join.device, add.newKeyId, ADD_USER, jwt(gson.toJson(claims), null)))
        update(add.join, "COMPLETED")
        return mapOf("success" to true, "response" to null)
    }

    private fun poll(join: Join, device: String): Map<String, Any?>? {
        fun ready() = join.status == "STOPPED" || (device == join.device && join.status == "PROVISIONER_FOUND") ||
            (device == join.source && join.status == "MPC_SETUP_REQUESTED")
        if (!ready()) arrived.await(POLL_WAIT_MILLIS, TimeUnit.MILLISECONDS)
        return join.message().takeIf { ready() }
    }

    private fun provision(join: Join, device: String, algorithms: List<String>) {
        if (join.status != "PENDING_PROVISIONER" || device == join.device) refuse("request ${join.requestId} is ${join.status}")
        join.source = device
        join.algorithms = algorithms
        update(join, "PROVISIONER_FOUND")
    }

    /** The new device's keys, one per algorithm of the approver's; the approver gets MPC_START_ADD_DEVICE for each. */
    private fun addDevice(join: Join, device: String, source: String): Map<String, String> {
        if (join.status != "PROVISIONER_FOUND" || device != join.device || source != join.source) refuse("request ${join.requestId} is ${join.status}")
        for (name in join.algorithms) {
            val algorithm = ALGORITHMS[name] ?: continue
            val keyId = keyOf(source, name) ?: continue
            val newKeyId = UUID.randomUUID().toString()
            addKey(newKeyId, name, device)
            adds[newKeyId] = AddDevice(join, keyId, newKeyId, algorithm)
            join.newKeys[name] = newKeyId
            queue(startAddDevice(adds.getValue(newKeyId)))
        }
        if (join.newKeys.isEmpty()) refuse("no key to add for ${join.algorithms}")
        update(join, "MPC_SETUP_REQUESTED")
        return join.newKeys
    }

    /** MPC_START_ADD_DEVICE for the approver, signed as the key setup's first message (zona, nckms, policy metadata). */
    private fun startAddDevice(add: AddDevice): Outgoing {
        val source = add.join.source!!
        val newPlayers = listOf(mapOf("id" to add.join.device.toLong().toString(16).padStart(12, '0'), "type" to "MOBILE"),
            mapOf("id" to cosigner.id, "type" to "CLOUD"))
        val metaData = gson.toJson(mapOf("keyId" to add.keyId, "newKeyId" to add.newKeyId, "algorithm" to add.algorithm,
            "newPlayers" to newPlayers, "t" to newPlayers.size))
        val payload = gson.toJsonTree(mapOf("phase" to START, "keyId" to add.keyId, "newKeyId" to add.newKeyId,
            "transaction" to add.newKeyId, "t" to newPlayers.size, "ttl" to TTL, "algorithm" to add.algorithm,
            "newPlayers" to newPlayers, "recipients" to listOf(source), "metaData" to metaData,
            "metaDataSignatures" to listOf(mapOf("id" to POLICY, "type" to "RSA_SHA_256",
                "signature" to Authority.services.getValue(POLICY).signHex(metaData.toByteArray())))))
        val claims = JsonObject().apply { add("payload", payload); addProperty("iat", now()) }
        val inner = ShadowJsonC.payloadOf(gson.toJson(claims).toByteArray())
        claims.addProperty("signature", Authority.services.getValue(NCKMS).signHex(inner.toByteArray()))
        return message(source, add.newKeyId, START, jwt(gson.toJson(claims), Authority.services.getValue(ZONA)))
    }

    private fun update(join: Join, status: String) {
        join.status = status
        arrived.signalAll()
    }

    private fun join(param: JsonObject?, name: String = "requestId"): Join =
        joins[param?.get(name)?.asString] ?: refuse("unknown join request ${param?.get(name)}")

    private fun refuse(message: String): Nothing = throw IllegalArgumentException(message)

    private fun message(recipient: String, id: String, type: String, rawMessage: String) =
        Outgoing(recipient, id, mpcMessage("SETUP_TYPES", type, rawMessage))

    private companion object {
        const val POLL_WAIT_MILLIS = 1000L
        const val TTL = 300L
        const val START = "MPC_START_ADD_DEVICE"
        const val ADD_USER = "CMP_ADD_USER"
        const val STORE = "STORE_CMP_SETUP_COMMITMENTS"
        const val ZONA = "zona_service"
        const val POLICY = "policy_service"
        const val NCKMS = "nckms"
        val success = mapOf("success" to true)
        val ALGORITHMS = mapOf("MPC_CMP_ECDSA_SECP256K1" to 201)
    }
}
