// Stand-in for the MPC protocol engine inside the maker's native library mpc_wrapper (CMP ECDSA secp256k1, additive shares).
package standin.mpc

import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitment
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import org.spongycastle.math.ec.ECPoint
import org.spongycastle.util.encoders.Hex
import java.math.BigInteger
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap

/**
 * One player's part of each MPC phase, state in memory per player id. Every call takes the calling
 * player's id and the other players' messages (model objects whose keyId is the sender's player id)
 * and returns the map that the player sends on (the JSON shape of the next phase's model), or null
 * when the inputs do not check out. No zero-knowledge proofs: the messages carry in the clear what
 * the players need for the real end results (additive key shares summing to the key, a real ECDSA
 * signature).
 */
class MpcEngine {
    companion object {
        /** The one engine of the process: the native stand-in plays the device with it, the backend stand-in the cloud. */
        @JvmStatic val instance = MpcEngine()
        const val CMP_ALGORITHM = 0
    }

    /** A finished key share of one player. */
    class KeyShare(val share: BigInteger, val publicKey: ByteArray, val players: List<String>, val t: Long)

    private class Setup(val players: List<String>, val x: BigInteger, val expected: ByteArray?, val t: Long) {
        val a = Secp256k1.randomScalar()
        val seed = Secp256k1.randomBytes(32)
        val salt = Secp256k1.randomBytes(32)
        val own = decommitment(Secp256k1.mul(x), Secp256k1.mul(a), seed)
        val commitment = hash(salt, own)
        val commitments = HashMap<String, Pair<String, String>>()
        val decommitments = HashMap<String, CMPDecommitment>()
        var ack = ByteArray(0)
    }

    private class Signing(val players: List<String>, val messages: List<ByteArray>, val x: List<BigInteger>, val publicKeys: List<ECPoint>) {
        val k = messages.map { Secp256k1.randomScalar() }
        val gamma = messages.map { Secp256k1.randomScalar() }
        val betas = messages.map { BigInteger.ZERO }.toMutableList()
        val nus = messages.map { BigInteger.ZERO }.toMutableList()
        var bigGamma = listOf<ECPoint>()
        var deltas = listOf<BigInteger>()
        var sigmas = listOf<BigInteger>()
        var rs = listOf<ECPoint>()
        var sis = listOf<BigInteger>()
    }

    private val setups = ConcurrentHashMap<String, Setup>()
    private val signings = ConcurrentHashMap<String, Signing>()
    private val keys = ConcurrentHashMap<String, KeyShare>()

    /** The finished share of a player's key (for the backend stand-in, which keeps no native storage). */
    fun keyShare(player: String, keyId: String): KeyShare? = keys["$player|$keyId"]

    fun cancelSetup(player: String, keyId: String) { setups.remove("$player|$keyId") }

    fun cancelSigning(player: String, txId: String) { signings.remove("$player|$txId") }

    // ---- key setup: generateSetupCommitments, storeSetupCommitments, generateSetupProofs, verifySetupProofs, createCMPSecret

    /** Phase 1: a fresh random share (or the one given by add-user); returns the CMPCommitments shape. */
    fun setupCommitments(player: String, keyId: String, players: List<String>, t: Long,
                         share: BigInteger = Secp256k1.randomScalar(), expectedPublicKey: ByteArray? = null): HashMap<String, Any> {
        val setup = Setup(players, share, expectedPublicKey, t)
        setups["$player|$keyId"] = setup
        return hashMapOf("commitment" to hashMapOf("commitment" to hex(setup.commitment), "salt" to hex(setup.salt)), "keyid" to keyId)
    }

    /** Phase 2: keeps the others' commitments; returns the CMPDecommitments shape with the ack over all commitments. */
    fun storeSetupCommitments(player: String, keyId: String, commitments: Array<CMPCommitments>): HashMap<String, Any>? {
        val setup = setups["$player|$keyId"] ?: return null
        commitments.filter { it.keyId != player }.forEach { setup.commitments[it.keyId] = it.commitment.commitment to it.commitment.salt }
        if (setup.commitments.isEmpty()) return null
        val all = setup.commitments.mapValues { it.value.first } + (player to hex(setup.commitment))
        setup.ack = Secp256k1.sha256(all.toSortedMap().entries.joinToString(";") { "${it.key}=${it.value}" }.toByteArray())
        return hashMapOf("decommitment" to setup.own, "ack" to hex(setup.ack), "keyid" to keyId)
    }

    /** Phase 3: checks each decommitment against its commitment and the common ack; returns the CMPProofs shape (Schnorr proof of the share). */
    fun setupProofs(player: String, keyId: String, decommitments: Array<CMPDecommitments>): HashMap<String, Any>? {
        val setup = setups["$player|$keyId"] ?: return null
        for (d in decommitments.filter { it.keyId != player }) {
            val (commitment, salt) = setup.commitments[d.keyId] ?: return null
            if (hex(hash(unhex(salt), d.decommitment)) != commitment || d.ack != hex(setup.ack)) return null
            setup.decommitments[d.keyId] = d.decommitment
        }
        if (setup.decommitments.keys != setup.commitments.keys) return null
        val s = setup.a.add(challenge(setup, player, setup.own).multiply(setup.x)).mod(Secp256k1.n)
        val proof = hashMapOf("paillier_blum_zkp" to hex(setup.seed), "ring_pedersen_param_zkp" to hex(setup.ack), "schnorr_s" to hex(Secp256k1.bytes32(s)))
        return hashMapOf("proofs" to proof, "keyid" to keyId)
    }

    /** Phase 4: verifies the others' Schnorr proofs; returns the CMPLargeFactorsProofs shape (one entry per other player). */
    fun verifySetupProofs(player: String, keyId: String, proofs: Array<CMPProofs>): HashMap<String, Any>? {
        val setup = setups["$player|$keyId"] ?: return null
        for (p in proofs.filter { it.keyId != player }) {
            val d = setup.decommitments[p.keyId] ?: return null
            val s = BigInteger(1, unhex(p.proofs.schnorr_s))
            val expected = Secp256k1.point(unhex(d.R)).add(Secp256k1.point(unhex(d.X)).multiply(challenge(setup, p.keyId, d))).normalize()
            if (Secp256k1.mul(s) != expected) return null
        }
        if (proofs.count { it.keyId != player } != setup.decommitments.size) return null
        val acks = setup.decommitments.keys.associateWith { hex(Secp256k1.sha256(setup.ack, it.toByteArray())) }
        return hashMapOf("large_factors_proofs" to HashMap(acks), "keyid" to keyId)
    }

    /** Phase 5: the key: this player's share and the public key, the sum of all players' public shares. */
    fun createSecret(player: String, keyId: String, proofs: Array<CMPLargeFactorsProofs>): KeyShare? {
        val setup = setups["$player|$keyId"] ?: return null
        val others = proofs.filter { it.keyId != player }
        if (others.map { it.keyId }.toSet() != setup.decommitments.keys ||
            others.any { it.large_factors_proofs[player] != hex(Secp256k1.sha256(setup.ack, player.toByteArray())) }) return null
        val publicKey = setup.decommitments.values.fold(Secp256k1.mul(setup.x)) { sum, d -> sum.add(Secp256k1.point(unhex(d.X))) }
        val encoded = Secp256k1.encode(publicKey)
        if (setup.expected != null && !setup.expected.contentEquals(encoded)) return null
        setups.remove("$player|$keyId")
        return KeyShare(setup.x, encoded, setup.players, setup.t).also { keys["$player|$keyId"] = it }
    }

    // ---- add device: addDeviceRequest (a holder of the key), cmpAddUser (each new player), then the key setup above

    /** Splits the holder's share additively among the new players; returns the CMPShares shape. */
    fun addDeviceShares(keyId: String, key: KeyShare, newPlayers: List<String>, t: Long, ttl: Long, algorithm: Int): HashMap<String, Any> {
        val parts = newPlayers.drop(1).map { Secp256k1.randomScalar() }
        val first = parts.fold(key.share) { rest, part -> rest.subtract(part) }.mod(Secp256k1.n)
        val shares = newPlayers.zip(listOf(first) + parts).associate { (p, s) -> p to hex(Secp256k1.bytes32(s)) }
        return hashMapOf("keyid" to keyId, "algorithm" to algorithm, "public_key" to hex(key.publicKey), "shares" to HashMap(shares), "t" to t, "ttl" to ttl)
    }

    /** A new player's share is the sum of the parts sent to it; starts the key setup that must end at the same public key. */
    fun addUser(player: String, keyId: String, userShares: Array<CMPShares>, t: Long): HashMap<String, Any>? {
        val publicKey = userShares.map { it.publicKey }.distinct().singleOrNull() ?: return null
        val parts = userShares.map { it.shares[player] ?: return null }
        val share = parts.fold(BigInteger.ZERO) { sum, part -> sum.add(BigInteger(1, unhex(part))) }.mod(Secp256k1.n)
        val players = userShares.flatMap { it.shares.keys }.distinct()
        return setupCommitments(player, keyId, players, t, share, unhex(publicKey))
    }

    // ---- signing: generateSignatureCommitment, onCMPMTAMessage, onCMPMTAMessageReply, getSis, getCMPSignature

    /**
     * Round 1 for each message: random k and gamma; the key of message i is the BIP32 child at paths[i]
     * (the first of the sorted players adds the derivation tweak to its share). Returns the CMPMTARequests shape.
     */
    fun startSigning(player: String, txId: String, key: KeyShare, chainCode: ByteArray, messages: List<ByteArray>,
                     paths: List<List<Int>>, players: List<String>): HashMap<String, Any>? {
        if (messages.isEmpty() || messages.size != paths.size) return null
        val derived = paths.map { Secp256k1.derive(Secp256k1.point(key.publicKey), chainCode, it) }
        val adds = players.minOrNull() == player
        val x = derived.map { if (adds) key.share.add(it.first).mod(Secp256k1.n) else key.share }
        val signing = Signing(players, messages, x, derived.map { it.second })
        signings["$player|$txId"] = signing
        val requests = signing.k.map { k -> hashMapOf("message" to b64(Secp256k1.bytes32(k)), "commitment" to b64(Secp256k1.encode(Secp256k1.mul(k)))) }
        return hashMapOf("mta_requests" to requests, "txid" to txId)
    }

    /** Round 2: the multiplicative-to-additive answers to each other player's k (k*gamma - beta, k*x - nu); returns the CMPMTAResponses shape. */
    fun mtaResponses(player: String, txId: String, requests: Array<CMPMTARequests>): HashMap<String, Any>? {
        val s = signings["$player|$txId"] ?: return null
        val others = requests.filter { it.keyId != player }
        if (others.isEmpty() || others.any { it.mta_requests.size != s.messages.size }) return null
        val responses = s.messages.indices.map { i ->
            val kGamma = HashMap<String, Any>()
            val kX = HashMap<String, Any>()
            for (r in others) {
                val k = Secp256k1.scalar(Base64.getDecoder().decode(r.mta_requests[i].message))
                val beta = Secp256k1.randomScalar()
                val nu = Secp256k1.randomScalar()
                s.betas[i] = s.betas[i].add(beta)
                s.nus[i] = s.nus[i].add(nu)
                kGamma[r.keyId] = hashMapOf("message" to b64(Secp256k1.bytes32(k.multiply(s.gamma[i]).subtract(beta))))
                kX[r.keyId] = hashMapOf("message" to b64(Secp256k1.bytes32(k.multiply(s.x[i]).subtract(nu))))
            }
            hashMapOf("GAMMA" to b64(Secp256k1.encode(Secp256k1.mul(s.gamma[i]))), "k_gamma" to kGamma, "k_x" to kX)
        }
        val ack = Secp256k1.sha256(*others.sortedBy { it.keyId }.flatMap { r -> r.mta_requests.map { it.message.toByteArray() } }.toTypedArray())
        return hashMapOf("mta_responses" to responses, "ack" to b64(ack), "txid" to txId)
    }

    /** Round 3: this player's additive shares of k*gamma (delta) and k*x (sigma); returns the CMPDeltas shape. */
    fun deltas(player: String, txId: String, responses: Array<CMPMTAResponses>): HashMap<String, Any>? {
        val s = signings["$player|$txId"] ?: return null
        val others = responses.filter { it.keyId != player }
        if (others.isEmpty() || others.any { it.mta_responses.size != s.messages.size }) return null
        val d = Base64.getDecoder()
        s.bigGamma = s.messages.indices.map { i ->
            others.fold(Secp256k1.mul(s.gamma[i])) { sum, r -> sum.add(Secp256k1.point(d.decode(r.mta_responses[i].GAMMA))) }.normalize()
        }
        s.deltas = s.messages.indices.map { i ->
            others.fold(s.k[i].multiply(s.gamma[i]).add(s.betas[i])) { sum, r ->
                sum.add(Secp256k1.scalar(d.decode(r.mta_responses[i].k_gamma[player]?.message ?: return null)))
            }.mod(Secp256k1.n)
        }
        s.sigmas = s.messages.indices.map { i ->
            others.fold(s.k[i].multiply(s.x[i]).add(s.nus[i])) { sum, r ->
                sum.add(Secp256k1.scalar(d.decode(r.mta_responses[i].k_x[player]?.message ?: return null)))
            }.mod(Secp256k1.n)
        }
        val deltas = s.messages.indices.map { i ->
            hashMapOf("DELTA" to b64(Secp256k1.encode(s.bigGamma[i].multiply(s.k[i]))), "delta" to b64(Secp256k1.bytes32(s.deltas[i])))
        }
        return hashMapOf("deltas" to deltas, "txid" to txId)
    }

    /** Round 4: checks delta*G against the sum of k_j*Gamma, computes R = Gamma/delta and this player's part of s; returns the CMPGetSignature shape. */
    fun sis(player: String, txId: String, deltas: Array<CMPDeltas>): HashMap<String, Any>? {
        val s = signings["$player|$txId"] ?: return null
        val others = deltas.filter { it.keyId != player }
        if (others.isEmpty() || others.any { it.deltas.size != s.messages.size }) return null
        s.rs = s.messages.indices.map { i ->
            val delta = others.fold(s.deltas[i]) { sum, o -> sum.add(Secp256k1.scalar(o.serializedDelta(i))) }.mod(Secp256k1.n)
            val bigDelta = others.fold(s.bigGamma[i].multiply(s.k[i])) { sum, o -> sum.add(Secp256k1.point(o.serializedDELTA(i))) }.normalize()
            if (delta.signum() == 0 || Secp256k1.mul(delta) != bigDelta) return null
            s.bigGamma[i].multiply(delta.modInverse(Secp256k1.n)).normalize()
        }
        s.sis = s.messages.indices.map { i ->
            val r = s.rs[i].affineXCoord.toBigInteger().mod(Secp256k1.n)
            s.k[i].multiply(Secp256k1.e(s.messages[i])).add(r.multiply(s.sigmas[i])).mod(Secp256k1.n)
        }
        return hashMapOf("sis" to s.sis.map { b64(Secp256k1.bytes32(it)) }, "txid" to txId)
    }

    /** Round 5: s is the sum of the parts (low-s form); each signature is checked against its key. Returns the final signatures. */
    fun signatures(player: String, txId: String, sis: Array<CMPGetSignature>): HashMap<String, Any>? {
        val s = signings["$player|$txId"] ?: return null
        val others = sis.filter { it.keyId != player }
        if (others.isEmpty() || others.any { it.sis.size != s.messages.size }) return null
        val signatures = s.messages.indices.map { i ->
            var sum = others.fold(s.sis[i]) { acc, o -> acc.add(Secp256k1.scalar(o.serializedSis(i))) }.mod(Secp256k1.n)
            val r = s.rs[i].affineXCoord.toBigInteger().mod(Secp256k1.n)
            var v = if (s.rs[i].affineYCoord.toBigInteger().testBit(0)) 1 else 0
            if (sum > Secp256k1.n.shiftRight(1)) { sum = Secp256k1.n.subtract(sum); v = v xor 1 }
            if (!Secp256k1.verify(s.publicKeys[i], s.messages[i], r, sum)) return null
            hashMapOf("r" to hex(Secp256k1.bytes32(r)), "s" to hex(Secp256k1.bytes32(sum)), "v" to v,
                "publicKey" to hex(Secp256k1.encode(s.publicKeys[i])), "message" to hex(s.messages[i]))
        }
        signings.remove("$player|$txId")
        return hashMapOf("signatures" to signatures, "txid" to txId)
    }

    private fun challenge(setup: Setup, player: String, d: CMPDecommitment): BigInteger =
        Secp256k1.scalar(Secp256k1.sha256(setup.ack, player.toByteArray(), unhex(d.X), unhex(d.R)))
}

private fun decommitment(x: ECPoint, r: ECPoint, seed: ByteArray) = CMPDecommitment(
    R = hex(Secp256k1.encode(r)), X = hex(Secp256k1.encode(x)), seed = hex(seed),
    // no Paillier or ring-Pedersen keys here: the two fields carry digests of the share's public point
    paillier_public_key = hex(Secp256k1.sha256("paillier".toByteArray(), Secp256k1.encode(x))),
    ring_pedersen_public_key = hex(Secp256k1.sha256("ring-pedersen".toByteArray(), Secp256k1.encode(x))))

private fun hash(salt: ByteArray, d: CMPDecommitment) =
    Secp256k1.sha256(salt, unhex(d.X), unhex(d.R), unhex(d.seed), unhex(d.paillier_public_key), unhex(d.ring_pedersen_public_key))

internal fun hex(b: ByteArray): String = Hex.toHexString(b)
internal fun unhex(s: String): ByteArray = Hex.decode(s)
private fun b64(b: ByteArray): String = Base64.getEncoder().encodeToString(b)
