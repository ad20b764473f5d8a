// Stand-in for the backend's end-user takeover: answers request_end_user_takeover and delivers the co-signer's key shares to the device.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.spongycastle.util.io.pem.PemReader
import standin.mpc.MpcEngine
import standin.mpc.Secp256k1
import java.io.StringReader
import java.security.KeyFactory
import java.security.PublicKey
import java.security.spec.X509EncodedKeySpec
import java.util.UUID
import javax.crypto.Cipher

/**
 * The takeover of a device's keys: checks the device's signed request, answers with a request id and
 * the keys, and queues for the device under that id a KEYS_TAKEOVER_SHARES message holding, per key,
 * the co-signer's share encrypted to the RSA key of the request and the wallet's chain code.
 */
object Takeover {
    private const val TYPE = "KEYS_TAKEOVER_SHARES"
    private val gson = Gson()
    private val chainCodes = HashMap<String, ByteArray>()
    private var delivered: Pair<String, Map<String, Set<String>>>? = null

    /** The device's wallet chain code (32 bytes), made once per device. */
    @Synchronized
    internal fun chainCode(device: String): ByteArray = chainCodes.getOrPut(device) { Secp256k1.randomBytes(32) }

    /** The chain code (hex) and the cloud shares (hex, by key id) of the last takeover, or null. */
    @JvmStatic
    @Synchronized
    fun delivered(): Pair<String, Map<String, Set<String>>>? = delivered

    /**
     * The answer to request_end_user_takeover of the device (player id) holding certificate, for its
     * confirmed keys (key id to algorithm name) that the co-signer holds a share of; queues the shares.
     */
    @Synchronized
    internal fun request(param: JsonObject, device: String, certificate: String?, keys: Map<String, String>,
                         cosigner: Cosigner, queue: (Outgoing) -> Unit): Map<String, Any> {
        val json = param.get("requestParamsJson")?.asString
        val signature = param.get("paramSignature")?.asString
        require(json != null && signature != null && certificate != null && verifySignature(certificate, json.toByteArray(), unhex(signature))) {
            "takeover request of $device does not check out"
        }
        val payload = JsonParser.parseString(json).asJsonObject
        require(payload.get("expirationTimestamp").asLong >= now()) { "takeover request of $device expired" }
        val rsaKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(
            PemReader(StringReader(payload.get("publicKeyPem").asString)).use { it.readPemObject() }.content))
        val shares = keys.keys.mapNotNull { keyId -> MpcEngine.instance.keyShare(cosigner.cloudPlayerId(keyId), keyId)?.let { keyId to it } }.toMap()
        require(shares.isNotEmpty()) { "no keys of $device to take over" }

        val requestId = UUID.randomUUID().toString()
        val chainCode = hex(chainCode(device))
        val plain = shares.mapValues { hex(Secp256k1.bytes32(it.value.share)) }
        val messages = plain.map { (keyId, share) ->
            val inner = gson.toJson(mapOf("playerShares" to mapOf(keyId to hex(encrypt(rsaKey, unhex(share)))), "chaincode" to chainCode))
            cosigner.cloudPlayerId(keyId) to cosigner.inner(inner)
        }.toMap()
        val claims = mapOf("payload" to mapOf("phase" to TYPE, "transaction" to requestId, "recipients" to listOf(device), "messages" to messages), "iat" to now())
        // the outer token is unsigned, as for every phase but the first: each inner message is signed by its cloud player
        queue(Outgoing(device, requestId, mpcMessage(requestId, TYPE, jwt(gson.toJson(claims), null))))
        delivered = chainCode to plain.mapValues { setOf(it.value) }
        return mapOf("requestId" to requestId, "keys" to shares.map { (keyId, share) ->
            mapOf("keyId" to keyId, "publicKey" to hex(share.publicKey), "algorithm" to keys[keyId], "confirmed" to true)
        })
    }

    /** RSA-OAEP with SHA-1 and MGF1, the padding the SDK decrypts with. */
    private fun encrypt(key: PublicKey, data: ByteArray): ByteArray =
        Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.ENCRYPT_MODE, key) }.doFinal(data)
}
