// Stand-in for the backend's certificate authority: its CA, the certificates it issues and the signatures (JWT, inner, metadata) its services make.
package standin.backend

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.asn1.x500.style.BCStyle
import org.spongycastle.asn1.x500.style.IETFUtils
import org.spongycastle.asn1.x509.BasicConstraints
import org.spongycastle.asn1.x509.Extension
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.operator.jcajce.JcaContentVerifierProviderBuilder
import org.spongycastle.pkcs.jcajce.JcaPKCS10CertificationRequest
import org.spongycastle.util.encoders.Hex
import org.spongycastle.util.io.pem.PemObject
import org.spongycastle.util.io.pem.PemReader
import org.spongycastle.util.io.pem.PemWriter
import java.io.File
import java.io.StringReader
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

/** An RSA key with its certificate under the CA: signs as one service or player (SHA256withRSA). */
internal class KeyHolder(val name: String, val keys: KeyPair = rsaKeyPair()) {
    val certificate: String = Authority.issue(name, keys.public)

    fun sign(data: ByteArray): ByteArray = rsaSign(keys.private, data)

    fun signHex(data: ByteArray): String = hex(sign(data))
}

/** The CA, generated once per process: the SDK's environment is initialized once with its PEM. */
internal object Authority {
    private const val CA_NAME = "CN=Backend stand-in CA"
    private val caKeys = rsaKeyPair()
    private val caCertificate: X509Certificate = certificate(X500Name(CA_NAME), caKeys.public, true)
    val caPem: String = pem("CERTIFICATE", caCertificate.encoded)

    // The services whose certificates the SDK downloads, keyed by the names it asks for.
    val services = mapOf(
        "zona_service" to KeyHolder("zona_service"),
        "signing_service" to KeyHolder("signing_service"),
        "policy_service" to KeyHolder("policy_service"),
        "nckms" to KeyHolder("nckms"),
    )

    /** A certificate PEM for CN=commonName over the given key, signed by the CA. */
    fun issue(commonName: String, publicKey: PublicKey): String =
        pem("CERTIFICATE", certificate(X500Name("CN=$commonName"), publicKey, false).encoded)

    /** Checks the PKCS#10 request's own signature and its CN; returns the certificate PEM, or null when it does not check out. */
    fun signRequest(csrPem: String, expectedCn: String): String? = runCatching {
        val request = JcaPKCS10CertificationRequest(unpem(csrPem))
        val verified = request.isSignatureValid(JcaContentVerifierProviderBuilder().build(request.subjectPublicKeyInfo))
        val cn = request.subject.getRDNs(BCStyle.CN).firstOrNull()?.first?.value?.let { IETFUtils.valueToString(it) }
        if (verified && cn == expectedCn) issue(cn, request.publicKey) else null
    }.getOrNull()

    private fun certificate(subject: X500Name, publicKey: PublicKey, ca: Boolean): X509Certificate {
        val now = System.currentTimeMillis()
        val builder = JcaX509v3CertificateBuilder(X500Name(CA_NAME), BigInteger.valueOf(now).shiftLeft(16).add(BigInteger(16, random)),
            Date(now - TimeUnit.DAYS.toMillis(1)), Date(now + TimeUnit.DAYS.toMillis(365)), subject, publicKey)
            .addExtension(Extension.basicConstraints, true, BasicConstraints(ca))
        val holder = builder.build(JcaContentSignerBuilder("SHA256withRSA").build(caKeys.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }
}

/**
 * For the host, before Pritelio.initialize: writes the shipped environment settings with the
 * stand-in CA as the trusted and untrusted certificate of every environment to a file, and points
 * the SDK at it through the system property pritelio.settings. Returns the file.
 */
object BackendSettings {
    private const val SETTINGS_FILE = "pritelio.json"
    private const val SETTINGS_PROPERTY = "pritelio.settings"

    @JvmStatic
    fun install(): File {
        val shipped = requireNotNull(javaClass.classLoader?.getResourceAsStream(SETTINGS_FILE)) { "missing $SETTINGS_FILE" }
        val settings = shipped.bufferedReader().use { JsonParser.parseReader(it).asJsonArray }
        settings.forEach { it.asJsonObject.addProperty("trustedCertificate", Authority.caPem); it.asJsonObject.addProperty("untrustedCertificate", Authority.caPem) }
        val file = File.createTempFile("pritelio-settings", ".json").apply { deleteOnExit() }
        file.writeText(Gson().toJson(settings as JsonArray))
        System.setProperty(SETTINGS_PROPERTY, file.path)
        return file
    }
}

/** A JWT over the claims: RS256 by the signer, or unsigned (alg none, empty signature) when there is none. */
internal fun jwt(claims: String, signer: KeyHolder?): String {
    val header = if (signer == null) """{"alg":"none","typ":"JWT"}""" else """{"alg":"RS256","typ":"JWT"}"""
    val content = b64url(header.toByteArray()) + "." + b64url(claims.toByteArray())
    return content + "." + (signer?.let { b64url(it.sign(content.toByteArray())) } ?: "")
}

/** True when the certificate PEM's key made the signature (SHA256withRSA) over the data. */
internal fun verifySignature(certificatePem: String, data: ByteArray, signature: ByteArray): Boolean = runCatching {
    val certificate = CertificateFactory.getInstance("X.509").generateCertificate(certificatePem.byteInputStream())
    Signature.getInstance("SHA256withRSA").run { initVerify(certificate.publicKey); update(data); verify(signature) }
}.getOrDefault(false)

private val random = java.security.SecureRandom()

private fun rsaKeyPair(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

private fun rsaSign(key: PrivateKey, data: ByteArray): ByteArray =
    Signature.getInstance("SHA256withRSA").run { initSign(key); update(data); sign() }

private fun pem(type: String, der: ByteArray): String =
    StringWriter().also { writer -> PemWriter(writer).use { it.writeObject(PemObject(type, der)) } }.toString()

private fun unpem(pem: String): ByteArray = PemReader(StringReader(pem)).use { it.readPemObject() }.content

internal fun b64url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

internal fun hex(bytes: ByteArray): String = Hex.toHexString(bytes)

internal fun unhex(s: String): ByteArray = Hex.decode(s)

/** An MPC message as the device polls it: the raw JWT, its type and its transaction id. */
internal fun mpcMessage(txId: String, type: String, rawMessage: String) = JsonObject().apply {
    addProperty("id", UUID.randomUUID().toString())
    addProperty("rawMessage", rawMessage)
    addProperty("iat", now())
    addProperty("type", type)
    addProperty("txId", txId)
}

internal fun now() = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
