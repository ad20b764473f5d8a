// Stand-in for the maker's native library mpc_wrapper: a Robolectric shadow of MPCWrapper's external functions.
package standin.mpc

import com.google.gson.Gson
import com.pritelio.client.mpcwrapper.NativeBridge
import com.pritelio.client.mpcwrapper.models.Bip44DerivationParams
import com.pritelio.client.mpcwrapper.models.CMPCommitments
import com.pritelio.client.mpcwrapper.models.CMPDecommitments
import com.pritelio.client.mpcwrapper.models.CMPDeltas
import com.pritelio.client.mpcwrapper.models.CMPGetSignature
import com.pritelio.client.mpcwrapper.models.CMPLargeFactorsProofs
import com.pritelio.client.mpcwrapper.models.CMPMTARequests
import com.pritelio.client.mpcwrapper.models.CMPMTAResponses
import com.pritelio.client.mpcwrapper.models.CMPProofs
import com.pritelio.client.mpcwrapper.models.CMPShares
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder
import org.spongycastle.util.io.pem.PemObject
import org.spongycastle.util.io.pem.PemReader
import org.spongycastle.util.io.pem.PemWriter
import java.io.StringReader
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyFactory
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec

/**
 * Plays this device's player with [MpcEngine.instance]. Like the native library, it keeps the key
 * through the wrapper's NativeBridge: key info, metadata, auxiliary keys and the share (algorithm
 * prefix + 32 bytes) under the key id, and reads them back to sign or to add a device.
 */
@Implements(className = "com.pritelio.client.mpcwrapper.MPCWrapper", isInAndroidSdk = false)
class ShadowMPCWrapper {
    private data class MetaData(val publicKey: String = "", val version: Int = 0, val mode: Int = 0,
                                val players: List<String> = listOf(), val flags: Int = 0)

    companion object {
        // the native library's storage namespaces and the secp256k1 (CMP) algorithm index and key prefix
        private const val MAIN = "android_cloud_cosigner"
        private const val AUXILIARY_KEYS = "auxiliary keys"
        private const val META_DATA = "metadata"
        private const val KEY_INFO = "key info"
        private const val CMP = MpcEngine.CMP_ALGORITHM
        private val PREFIX = ByteArray(4)
        private const val MOBILE_ID_BITS = 48

        private fun metaData(publicKey: ByteArray, version: Int, mode: Int, players: List<String>, flags: Int) =
            Gson().toJson(MetaData(hex(publicKey), version, mode, players, flags)).toByteArray()
    }

    @field:RealObject
    private lateinit var bridge: NativeBridge
    private var player = ""
    private var tenant = ""
    private val engine get() = MpcEngine.instance

    @Implementation
    fun initialize(playerId: Long, tenantId: String) { player = playerId.toString(); tenant = tenantId }

    @Implementation
    fun destroy() { player = "" }

    /** Mobile player ids are 48-bit device id prefixes; a cloud player id holds its cosigner's id in the high 32 bits. */
    @Implementation
    fun isMobilePlayerId(playerId: String): Boolean = playerId.toLong().let { it >= 0 && it ushr MOBILE_ID_BITS == 0L }

    @Implementation
    fun getCosignerId(playerId: String): String =
        if (isMobilePlayerId(playerId)) playerId else (playerId.toLong() ushr 32).toString()

    @Implementation
    fun cancelKeyCreation(keyId: String) = engine.cancelSetup(player, keyId)

    @Implementation
    fun cancelSigning(txId: String) = engine.cancelSigning(player, txId)

    @Implementation
    fun generateSetupCommitments(keyId: String, tenantId: String, playerIds: Array<String>, t: Long, ttl: Long, algorithm: Int): HashMap<String, Any>? =
        if (algorithm == CMP) engine.setupCommitments(player, keyId, playerIds.toList(), t) else null

    @Implementation
    fun storeSetupCommitments(keyId: String, commitments: Array<CMPCommitments>) = engine.storeSetupCommitments(player, keyId, commitments)

    @Implementation
    fun generateSetupProofs(keyId: String, decommitments: Array<CMPDecommitments>) = engine.setupProofs(player, keyId, decommitments)

    @Implementation
    fun verifySetupProofs(keyId: String, proofs: Array<CMPProofs>) = engine.verifySetupProofs(player, keyId, proofs)

    @Implementation
    fun createCMPSecret(keyId: String, proofs: Array<CMPLargeFactorsProofs>): HashMap<String, Any>? {
        val key = engine.createSecret(player, keyId, proofs) ?: return null
        val share = PREFIX + Secp256k1.bytes32(key.share)
        val auxiliary = Gson().toJson(mapOf("publicShare" to hex(Secp256k1.encode(Secp256k1.mul(key.share))))).toByteArray()
        val stored = bridge.storeData(KEY_INFO, keyId, tenant.toByteArray()) &&
            bridge.storeData(META_DATA, keyId, metaData(key.publicKey, key.t.toInt(), key.players.size, key.players, CMP)) &&
            bridge.storeData(AUXILIARY_KEYS, keyId, auxiliary) &&
            bridge.storeData(MAIN, keyId, share)
        return if (stored) hashMapOf("pubkey" to hex(key.publicKey), "privkey" to hex(share), "algorithm" to CMP) else null
    }

    @Implementation
    fun cmpAddUser(txId: String, tenantId: String, userShares: Array<CMPShares>, t: Long, ttl: Long, algorithm: Int): HashMap<String, Any>? =
        if (algorithm == CMP) engine.addUser(player, txId, userShares, t) else null

    @Implementation
    fun addDeviceRequest(keyId: String, tenantId: String, newKeyId: String, playerIds: Array<String>, t: Long, ttl: Long,
                         algorithm: Int, cppAlgorithm: Int): HashMap<String, Any>? {
        if (cppAlgorithm != CMP) return null
        return engine.addDeviceShares(newKeyId, storedKey(keyId) ?: return null, playerIds.toList(), t, ttl, algorithm)
    }

    @Implementation
    fun generateSignatureCommitment(keyId: String, txId: String, metaData: String, payloads: Array<ByteArray>, chainCode: ByteArray,
                                    paths: Array<Array<Int>>, playerIds: Array<String>, isCmp: Boolean, isEddsa: Boolean): HashMap<String, Any>? {
        if (!isCmp || isEddsa) return null
        val key = storedKey(keyId) ?: return null
        return engine.startSigning(player, txId, key, chainCode, payloads.toList(), paths.map { it.toList() }, playerIds.toList())
    }

    @Implementation
    fun onCMPMTAMessage(txId: String, requests: Array<CMPMTARequests>) = engine.mtaResponses(player, txId, requests)

    @Implementation
    fun onCMPMTAMessageReply(txId: String, responses: Array<CMPMTAResponses>) = engine.deltas(player, txId, responses)

    @Implementation
    fun getSis(txId: String, deltas: Array<CMPDeltas>) = engine.sis(player, txId, deltas)

    @Implementation
    fun getCMPSignature(txId: String, sis: Array<CMPGetSignature>) = engine.signatures(player, txId, sis)

    @Implementation
    fun buildMetaData(publicKey: ByteArray, version: Int, mode: Int, playerIds: Array<String>, flags: Int): ByteArray? =
        metaData(publicKey, version, mode, playerIds.toList(), flags)

    /** A PKCS#10 request for CN=userId, signed with the given PKCS#8 PEM RSA key. */
    @Implementation
    fun csr_request(userId: String, pemPrivateKey: String): String {
        val der = PemReader(StringReader(pemPrivateKey)).use { it.readPemObject() }.content
        val factory = KeyFactory.getInstance("RSA")
        val privateKey = factory.generatePrivate(PKCS8EncodedKeySpec(der)) as RSAPrivateCrtKey
        val publicKey = factory.generatePublic(RSAPublicKeySpec(privateKey.modulus, privateKey.publicExponent))
        val request = JcaPKCS10CertificationRequestBuilder(X500Name("CN=$userId"), publicKey)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(privateKey))
        return StringWriter().also { writer -> PemWriter(writer).use { it.writeObject(PemObject("CERTIFICATE REQUEST", request.encoded)) } }.toString()
    }

    /** The full key from the device share and the cloud shares (each 32 bytes, after any algorithm prefix). */
    @Implementation
    fun recoverAdditiveMpcKey(index: Int, mobileKeyShareData: ByteArray, cloudKeyShares: Array<ByteArray>): HashMap<String, Any>? {
        if (index != CMP || cloudKeyShares.isEmpty()) return null
        val key = (cloudKeyShares.toList() + listOf(mobileKeyShareData))
            .fold(BigInteger.ZERO) { sum, share -> sum.add(BigInteger(1, share.takeLast(32).toByteArray())) }.mod(Secp256k1.n)
        return hashMapOf("privateKey" to Secp256k1.bytes32(key), "publicKey" to Secp256k1.encode(Secp256k1.mul(key)))
    }

    @Implementation
    fun encodeExtendedPrivateKey(privateKey: ByteArray, chainCode: ByteArray, index: Int): String? =
        if (index == CMP) runCatching { Secp256k1.encodeExtended(privateKey, chainCode, true) }.getOrNull() else null

    @Implementation
    fun encodeExtendedPublicKey(publicKey: ByteArray, chainCode: ByteArray, index: Int): String? =
        if (index == CMP) runCatching { Secp256k1.encodeExtended(publicKey, chainCode, false) }.getOrNull() else null

    @Implementation
    fun decodeExtendedPrivateKey(extendedPrivateKey: String): HashMap<String, Any>? = runCatching {
        val (privateKey, chainCode) = Secp256k1.decodeExtendedPrivate(extendedPrivateKey)
        hashMapOf<String, Any>("privateKey" to privateKey, "chainCode" to chainCode, "algorithm" to CMP)
    }.getOrNull()

    /** The private key at m/44/coinType/account/change/index (non-hardened, as the MPC signing paths derive). */
    @Implementation
    fun deriveAssetKey(privateKey: ByteArray, chainCode: ByteArray, index: Int, bip44DerivationParams: Bip44DerivationParams): ByteArray? {
        if (index != CMP) return null
        val key = BigInteger(1, privateKey)
        val path = with(bip44DerivationParams) { listOf(44, coinType, account, change, this.index) }
        return runCatching { Secp256k1.bytes32(key.add(Secp256k1.derive(Secp256k1.mul(key), chainCode, path).first)) }.getOrNull()
    }

    private fun storedKey(keyId: String): MpcEngine.KeyShare? {
        val share = bridge.loadData(MAIN, keyId) ?: return null
        val meta = Gson().fromJson(String(bridge.loadData(META_DATA, keyId) ?: return null), MetaData::class.java)
        return MpcEngine.KeyShare(BigInteger(1, share.takeLast(32).toByteArray()), unhex(meta.publicKey), meta.players, meta.version.toLong())
    }
}
