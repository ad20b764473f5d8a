// Stand-in for the backend (MPC co-signer and wallet service) that the SDK reaches through PritelioMessageHandler: request dispatch and in-memory state.
@file:JvmName("Backend")

package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Answers one request of the SDK, {"method","headers","params":[…]}, with {"result":…} or
 * {"error":{"code","message"}}. The calling device is the one named by deviceId, else the device
 * that enrolled last. A poll for MPC messages waits up to a second for one: call this off the
 * main thread.
 */
@JvmOverloads
fun handle(requestJson: String, deviceId: String? = null): String = Wallet.handle(requestJson, deviceId)

private object Wallet {
    private const val POLL_WAIT_MILLIS = 1000L
    private const val INVALID_PARAMS = -32602
    private const val UNKNOWN_METHOD = -32601
    private const val NOT_FOUND = 404

    private val gson = Gson()
    private val lock = ReentrantLock()
    private val arrived = lock.newCondition()
    private val cosigner by lazy { Cosigner() }

    // the algorithms whose keys the co-signer makes, by the name the SDK asks with, to the index in its messages
    private val algorithms = mapOf("MPC_CMP_ECDSA_SECP256K1" to 201)
    private val joinWallet by lazy { JoinWallet(cosigner, players, arrived, { device, algorithm -> keys.values.lastOrNull { it.device == device && it.algorithm == algorithm && it.confirmed }?.keyId },
        { keyId, algorithm, device -> keys[keyId] = Key(keyId, algorithm, device) }, ::queue) }
    private val signing by lazy { Signing(cosigner, players) { device -> keys.values.lastOrNull { it.device == device && it.publicKey.isNotEmpty() }?.keyId } }

    private class Key(val keyId: String, val algorithm: String, val device: String) {
        var publicKey = ""
        var confirmed = false
    }

    private class Fault(val code: Int, message: String) : Exception(message)

    // enrolled players (player id -> certificate), the last one enrolled, keys, queued MPC messages, backups (id, body) by device, logs
    private val players = HashMap<String, String>()
    private var lastPlayer: String? = null
    private val keys = LinkedHashMap<String, Key>()
    private val queues = HashMap<String, ArrayDeque<JsonObject>>()
    private val backups = HashMap<String, Pair<String, JsonObject>>()
    private val versions = HashMap<String, JsonObject>()
    private val logs = ArrayList<String>()

    fun handle(requestJson: String, deviceId: String?): String = try {
        val request = JsonParser.parseString(requestJson).asJsonObject
        val params = request.get("params")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
        val caller = deviceId?.let { it.replace("-", "").take(12).toLong(16).toString() }
        val result = lock.withLock { answer(request.get("method")?.asString.orEmpty(), params, caller) }
        gson.toJson(JsonObject().apply { add("result", gson.toJsonTree(result)) })
    } catch (fault: Fault) {
        error(fault.code, fault.message.orEmpty())
    } catch (t: RuntimeException) {
        error(INVALID_PARAMS, "invalid request: ${t.message}")
    }

    private fun error(code: Int, message: String) =
        gson.toJson(mapOf("error" to mapOf("code" to code, "message" to message)))

    private fun answer(method: String, params: JsonArray, caller: String?): Any? {
        val param = params.firstOrNull()
        val success = mapOf("success" to true)
        return when (method) {
            "get_service_certificates" -> serviceCertificates(param?.asJsonObject)
            "enroll_player" -> enroll(obj(param))
            "get_player_certificate" -> playerCertificate(param?.asString ?: throw Fault(INVALID_PARAMS, "missing player id"))
            "get_cloud_cosigner_certificate" -> mapOf("playerId" to cosigner.cosignerId, "cert" to cosigner.holder.certificate)
            "send_client_version" -> success.also { versions[device(caller)] = obj(param) }
            "request_mpc_setup" -> requestSetup(obj(param), device(caller))
            "poll_mpc_msg" -> string(obj(param), "txId").let { id -> signing.poll(device(caller), id, id in keys || "${device(caller)}|$id" in queues) ?: poll(device(caller), id) }
            "ack_mpc_msg" -> success.also { string(obj(param), "txId") }
            "broadcast_mpc_msg" -> joinWallet.broadcast(obj(param)) ?: signing.broadcast(obj(param)) ?: broadcast(obj(param))
            "stop_mpc_key_setup" -> success.also { stopSetup(string(obj(param), "keyId")) }
            "send_mpc_public_keys" -> success.also { confirmKeys(obj(param)) }
            "get_all_keys" -> keysOf(device(caller)).map { mapOf("keyId" to it.keyId, "publicKey" to it.publicKey, "algorithm" to it.algorithm, "confirmed" to it.confirmed) }
            "backup_keys" -> success.also { backups[device(caller)] = UUID.randomUUID().toString() to obj(param) }
            "get_backup" -> getBackup(device(caller))
            "get_backed_up_keys" -> getBackup(device(caller))["keys"]
            "enter_recovery_state" -> success.also { device(caller) }
            "upload_logs" -> success.also { logs.add(string(obj(param), "data")) }
            "request_end_user_takeover" -> device(caller).let { device -> Takeover.request(obj(param), device, players[device],
                keysOf(device).filter { it.confirmed }.associate { it.keyId to it.algorithm }, cosigner, ::queue) }
            "request_add_device_setup", "get_add_device_setup_requests", "poll_add_device_msg", "request_provision_add_device_setup",
            "request_mpc_add_device", "stop_add_device_setup", "stop_mpc_device_setup" -> joinWallet.answer(method, param?.takeIf { it.isJsonObject }?.asJsonObject, device(caller))
            else -> throw Fault(UNKNOWN_METHOD, "unknown method: $method")
        }
    }

    private fun obj(param: JsonElement?): JsonObject =
        param?.takeIf { it.isJsonObject }?.asJsonObject ?: throw Fault(INVALID_PARAMS, "missing params")

    private fun string(param: JsonObject, name: String): String =
        param.get(name)?.takeIf { !it.isJsonNull }?.asString ?: throw Fault(INVALID_PARAMS, "missing $name")

    private fun device(caller: String?): String = caller ?: lastPlayer ?: throw Fault(NOT_FOUND, "no enrolled player")

    /** The certificates of the services asked for, under the response's short names. */
    private fun serviceCertificates(param: JsonObject?): Map<String, String> {
        val names = param?.getAsJsonArray("names")?.map { it.asString } ?: Authority.services.keys
        val short = mapOf("zona_service" to "zs", "signing_service" to "ss", "policy_service" to "ps", "nckms" to "nckms")
        return names.filter { it in short }.associate { short.getValue(it) to Authority.services.getValue(it).certificate }
    }

    /** Issues the player's certificate from its CSR (subject CN=playerId). */
    private fun enroll(param: JsonObject): Map<String, Any> {
        val playerId = string(param, "playerId")
        val certificate = Authority.signRequest(string(param, "csr"), playerId) ?: throw Fault(INVALID_PARAMS, "invalid csr for player $playerId")
        players[playerId] = certificate
        lastPlayer = playerId
        return mapOf("success" to true, "cert" to certificate)
    }

    /** A mobile player's certificate, or the co-signer's for its id. */
    private fun playerCertificate(playerId: String): String =
        players[playerId] ?: cosigner.holder.certificate.takeIf { playerId == cosigner.cosignerId }
            ?: throw Fault(NOT_FOUND, "no certificate for player $playerId")

    /** A key id per algorithm the co-signer supports ("" for the others), and the first setup message queued for the device. */
    private fun requestSetup(param: JsonObject, device: String): Map<String, Any> {
        val status = param.getAsJsonArray("algorithms").associate { element ->
            val name = element.asString
            val index = algorithms[name] ?: return@associate name to ""
            val keyId = UUID.randomUUID().toString()
            keys[keyId] = Key(keyId, name, device)
            queue(cosigner.startSetup(keyId, index, device))
            name to keyId
        }
        return mapOf("status" to status)
    }

    /** The next message for the device under the id, waiting a while for one to come. */
    private fun poll(device: String, txId: String): JsonObject? {
        val queue = queues.getOrPut("$device|$txId") { ArrayDeque() }
        if (queue.isEmpty()) arrived.await(POLL_WAIT_MILLIS, TimeUnit.MILLISECONDS)
        return queue.removeFirstOrNull()
    }

    /** A device's answer in an MPC phase: the co-signer plays its part; with poll, the device's next message comes back at once. */
    private fun broadcast(param: JsonObject): Map<String, Any?> {
        val response = obj(obj(param.get("msg")).get("payload"))
        val sender = string(response, "sender")
        val keyId = string(response, "transaction")
        if (string(response, "phase").startsWith("MPC_ERROR")) {
            stopSetup(keyId)
            return mapOf("success" to true)
        }
        val next = cosigner.onSetupMessage(response, players[sender]) ?: throw Fault(INVALID_PARAMS, "message of $sender for $keyId does not check out")
        cosigner.publicKey(keyId)?.let { keys[keyId]?.publicKey = it }
        queue(next)
        val poll = param.get("poll")?.asBoolean == true
        return mapOf("success" to true, "response" to if (poll) queues["$sender|$keyId"]?.removeFirstOrNull() else null)
    }

    private fun queue(message: Outgoing) {
        queues.getOrPut("${message.recipient}|${message.pollId}") { ArrayDeque() }.addLast(message.json)
        arrived.signalAll()
    }

    private fun stopSetup(keyId: String) {
        cosigner.cancelSetup(keyId)
        keys[keyId]?.takeIf { !it.confirmed }?.let { keys.remove(keyId) }
    }

    /** Confirms each key whose public key is the one the co-signer computed. */
    private fun confirmKeys(param: JsonObject) {
        for (body in param.getAsJsonArray("keys").map { it.asJsonObject }) {
            val key = keys[string(body, "keyId")] ?: throw Fault(NOT_FOUND, "unknown key ${body.get("keyId")}")
            if (key.publicKey.isEmpty() || !key.publicKey.equals(string(body, "publicKey"), true)) {
                throw Fault(INVALID_PARAMS, "public key of ${key.keyId} does not match")
            }
            key.confirmed = true
        }
    }

    /** The keys made with the device (each has the device and the co-signer as players). */
    private fun keysOf(device: String) = keys.values.filter { it.device == device }

    /** The device's stored backup: each key's first encrypted share, with the key's public key and players. */
    private fun getBackup(device: String): Map<String, Any?> {
        val (backupId, stored) = backups[device] ?: throw Fault(NOT_FOUND, "no backup")
        val backedUp = stored.getAsJsonArray("keys").map { it.asJsonObject }.mapNotNull { body ->
            val key = keys[body.get("keyId")?.asString] ?: return@mapNotNull null
            val encrypted = body.getAsJsonArray("encryptedKeys")?.firstOrNull()?.asJsonObject
            val players = cosigner.players(key.device)
            mapOf("keyId" to key.keyId, "publicKey" to key.publicKey, "algorithm" to key.algorithm, "confirmed" to key.confirmed,
                "t" to players.size, "n" to players.size, "players" to players,
                "encryptedKey" to encrypted?.get("encryptedKey")?.asString, "iv" to encrypted?.get("iv")?.asString,
                "encryptionAlgorithm" to encrypted?.get("encryptionAlgorithm")?.asString)
        }
        return mapOf("backupId" to backupId, "passphraseId" to stored.get("passphraseId")?.asString, "keys" to backedUp)
    }

}
