// Stand-in for the key math of the maker's native library mpc_wrapper: secp256k1, BIP32 and Base58Check, on SpongyCastle.
package standin.mpc

import com.pritelio.lib.kbase58.encodeToBase58String
import org.spongycastle.asn1.sec.SECNamedCurves
import org.spongycastle.crypto.digests.SHA256Digest
import org.spongycastle.crypto.digests.SHA512Digest
import org.spongycastle.crypto.macs.HMac
import org.spongycastle.crypto.params.ECDomainParameters
import org.spongycastle.crypto.params.ECPublicKeyParameters
import org.spongycastle.crypto.params.KeyParameter
import org.spongycastle.crypto.signers.ECDSASigner
import org.spongycastle.math.ec.ECPoint
import java.math.BigInteger
import java.nio.ByteBuffer
import java.security.SecureRandom

object Secp256k1 {
    private val params = SECNamedCurves.getByName("secp256k1")
    val n: BigInteger = params.n
    private val random = SecureRandom()
    private const val ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"
    private const val XPRV = 0x0488ADE4
    private const val XPUB = 0x0488B21E

    fun randomScalar(): BigInteger {
        var k: BigInteger
        do k = BigInteger(256, random) while (k.signum() == 0 || k >= n)
        return k
    }

    fun randomBytes(size: Int) = ByteArray(size).also { random.nextBytes(it) }

    fun mul(k: BigInteger): ECPoint = params.g.multiply(k.mod(n)).normalize()

    fun point(encoded: ByteArray): ECPoint = params.curve.decodePoint(encoded).normalize()

    fun encode(p: ECPoint): ByteArray = p.normalize().getEncoded(true)

    /** The scalar as 32 big-endian bytes. */
    fun bytes32(v: BigInteger): ByteArray {
        val b = v.mod(n).toByteArray()
        return if (b.size >= 32) b.copyOfRange(b.size - 32, b.size) else ByteArray(32 - b.size) + b
    }

    fun scalar(b: ByteArray): BigInteger = BigInteger(1, b).mod(n)

    /** The message as ECDSA reads it: its leftmost 256 bits. */
    fun e(message: ByteArray): BigInteger =
        BigInteger(1, message).let { if (message.size > 32) it.shiftRight(message.size * 8 - 256) else it }

    fun sha256(vararg parts: ByteArray): ByteArray {
        val d = SHA256Digest()
        parts.forEach { d.update(it, 0, it.size) }
        return ByteArray(32).also { d.doFinal(it, 0) }
    }

    fun verify(publicKey: ECPoint, message: ByteArray, r: BigInteger, s: BigInteger): Boolean =
        ECDSASigner().apply { init(false, ECPublicKeyParameters(publicKey, ECDomainParameters(params.curve, params.g, n, params.h))) }
            .verifySignature(message, r, s)

    /**
     * BIP32 public (non-hardened) derivation from a parent public key and chain code along a path:
     * the summed tweak (child private key = parent private key + tweak), the child public key and chain code.
     */
    fun derive(publicKey: ECPoint, chainCode: ByteArray, path: List<Int>): Triple<BigInteger, ECPoint, ByteArray> {
        var tweak = BigInteger.ZERO
        var pub = publicKey
        var chain = chainCode
        for (index in path) {
            require(index >= 0) { "hardened index $index needs the full private key" }
            val mac = HMac(SHA512Digest()).apply { init(KeyParameter(chain)) }
            val data = encode(pub) + ByteBuffer.allocate(4).putInt(index).array()
            mac.update(data, 0, data.size)
            val out = ByteArray(64).also { mac.doFinal(it, 0) }
            val il = BigInteger(1, out.copyOfRange(0, 32))
            require(il < n) { "invalid child $index" }
            tweak = tweak.add(il).mod(n)
            pub = pub.add(mul(il)).normalize()
            chain = out.copyOfRange(32, 64)
        }
        return Triple(tweak, pub, chain)
    }

    /** Base58Check master extended key (depth 0, no parent, child 0): xprv for a 32-byte key, xpub for a 33-byte point. */
    fun encodeExtended(key: ByteArray, chainCode: ByteArray, isPrivate: Boolean): String {
        require(chainCode.size == 32) { "chain code must be 32 bytes" }
        val keyData = if (isPrivate) byteArrayOf(0) + bytes32(BigInteger(1, key)) else encode(point(key))
        val payload = ByteBuffer.allocate(78).putInt(if (isPrivate) XPRV else XPUB).put(0).putInt(0).putInt(0)
            .put(chainCode).put(keyData).array()
        return (payload + sha256(sha256(payload)).copyOfRange(0, 4)).encodeToBase58String()
    }

    /** The private key and chain code of a Base58Check xprv. */
    fun decodeExtendedPrivate(encoded: String): Pair<ByteArray, ByteArray> {
        var v = BigInteger.ZERO
        for (c in encoded) {
            val digit = ALPHABET.indexOf(c)
            require(digit >= 0) { "not Base58" }
            v = v.multiply(BigInteger.valueOf(58)).add(BigInteger.valueOf(digit.toLong()))
        }
        val raw = if (v.signum() == 0) ByteArray(0) else v.toByteArray().let { if (it[0].toInt() == 0) it.copyOfRange(1, it.size) else it }
        val data = ByteArray(encoded.takeWhile { it == '1' }.length) + raw
        require(data.size == 82) { "wrong length" }
        val payload = data.copyOfRange(0, 78)
        require(sha256(sha256(payload)).copyOfRange(0, 4).contentEquals(data.copyOfRange(78, 82))) { "bad checksum" }
        require(ByteBuffer.wrap(payload).int == XPRV && payload[45].toInt() == 0) { "not an xprv" }
        return payload.copyOfRange(46, 78) to payload.copyOfRange(13, 45)
    }
}
