package com.pritelio.client.mpcwrapper

import java.io.StringReader
import java.io.StringWriter
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.spec.InvalidKeySpecException
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import java.util.concurrent.TimeUnit
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.OperatorCreationException
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import org.spongycastle.util.io.pem.PemObject
import org.spongycastle.util.io.pem.PemReader
import org.spongycastle.util.io.pem.PemWriter

private fun ByteArray.toPem(type: String): String {
    val writer = StringWriter()
    PemWriter(writer).use { it.writeObject(PemObject(type, this)) }
    return writer.toString()
}

/**
 * The DER bytes inside the first PEM block of the text, whatever its type.
 */
private fun String.fromPem(): ByteArray =
    PemReader(StringReader(this)).use { it.readPemObject() }?.content
        ?: throw IllegalArgumentException("no PEM block found")

/** PKCS#8 private key bytes as a "PRIVATE KEY" PEM block. */
fun ByteArray.toPem(): String = toPem("PRIVATE KEY")

/** X.509 SubjectPublicKeyInfo bytes as a "PUBLIC KEY" PEM block. */
fun ByteArray.toPemPublicKey(): String = toPem("PUBLIC KEY")

/** DER certificate bytes as a "CERTIFICATE" PEM block. */
fun ByteArray.toCertificate(): String = toPem("CERTIFICATE")

fun String.fromPrivateKeyPem(): ByteArray = fromPem()

/**
 * The DER content of a PEM certificate or public key, in the form Importable.importKey takes.
 */
fun String.pemToPublicKey(): ByteArray = fromPem()

fun fromCertificate(certificate: String): ByteArray = certificate.fromPem()

/** RSA public key from X.509 SubjectPublicKeyInfo bytes. */
@Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
fun ByteArray.toPublicKey(): PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(this))

/** RSA private key from PKCS#8 bytes, or null when the bytes are not one. */
fun ByteArray.toPrivateKey(): PrivateKey? =
    runCatching { KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(this)) }.getOrNull()

/**
 * A certificate for the pair's public key, issued to and by CN=cn and signed with its private key,
 * valid from now for ten years. Null when the pair lacks either key.
 */
@Throws(OperatorCreationException::class, CertificateException::class)
fun KeyPair.toSelfSignedCertificate(cn: String, sigAlgoName: String): X509Certificate? {
    val publicKey = public ?: return null
    val privateKey = private ?: return null
    val now = System.currentTimeMillis()
    val name = X500Name("CN=$cn")
    val builder = JcaX509v3CertificateBuilder(
        name,
        BigInteger.valueOf(now),
        Date(now),
        Date(now + TimeUnit.DAYS.toMillis(3650)),
        name,
        publicKey
    )
    val signer = JcaContentSignerBuilder(sigAlgoName).build(privateKey)
    return JcaX509CertificateConverter().getCertificate(builder.build(signer))
}
