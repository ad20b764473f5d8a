package com.selriro.pritelio_ncw_sdk

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.keys.Algorithm
import com.selriro.android.DartSide
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.spongycastle.asn1.x500.X500Name
import org.spongycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder
import standin.backend.BackendSettings
import standin.backend.jwt
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class GenerateMpcKeysTest {
    /**
     * Name of a backend method to answer with a 500 error; null refuses nothing.
     */
    private var refused: String? = null
    private var allKeys: String? = null // the keys that get_all_keys lists, in place of the backend's
    private var spoiled: String? = null // the setup phase whose co-signer message is handed on with its inner signature spoiled
    private val dart = BackendSettings.install().let {
        DartSide { json ->
            if (refused != null && json.contains("\"method\":\"$refused\"")) """{"error":{"code":500,"message":"refused"}}"""
            else if (allKeys != null && json.contains("\"method\":\"get_all_keys\"")) """{"result":$allKeys}"""
            else standin.backend.handle(json).let { if (spoiled != null && spoiled!! in it) spoil(it) else it }
        }
    }

    /**
     * Takes result.response when the result has one, else result itself, and decodes the
     * rawMessage payload (the second dot-separated part, base64url). Each entry under
     * payload.messages gets its sig's last 8 characters reversed, so "...12345678" becomes
     * "...87654321", and the claims are packed again with jwt.
     */
    private fun spoil(answer: String): String {
        val root = JsonParser.parseString(answer).asJsonObject
        val message = root.getAsJsonObject("result").let { it["response"] as? JsonObject ?: it }
        val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(message["rawMessage"].asString.split(".")[1]))).asJsonObject
        claims.getAsJsonObject("payload").getAsJsonObject("messages").entrySet().forEach { (_, inner) ->
            inner.asJsonObject.let { it.addProperty("sig", it["sig"].asString.let { s -> s.dropLast(8) + s.takeLast(8).reversed() }) }
        }
        message.addProperty("rawMessage", jwt(claims.toString(), null))
        return root.toString()
    }

    private fun sdk(method: String, arguments: Any? = null) = dart.sdk(method, arguments)

    /**
     * Returns the device id after asserting that initialization answered true.
     */
    private fun initialize() = (sdk("getDeviceId") as String).also { assertEquals(true, sdk("initilizePritelioSDK", it)) }

    /**
     * Passes only when the descriptor for the one requested algorithm reports keyStatus=ERROR.
     */
    private fun assertGeneratedInError() {
        val descriptors = sdk("generateMpcKeys") as String
        assertTrue(descriptors, descriptors.contains("algorithm=MPC_ECDSA_SECP256K1, keyStatus=ERROR"))
    }

    @Test
    fun generatesOneReadyKey() {
        initialize()
        val descriptors = sdk("generateMpcKeys") as String
        // The regex requires READY in the same descriptor as the key id; without a match the whole
        // descriptor text is the failure message.
        val keyId = Regex("keyId=([^,]+), algorithm=MPC_ECDSA_SECP256K1, keyStatus=READY").find(descriptors)?.groupValues?.get(1) ?: throw AssertionError(descriptors)
        assertEquals("[$keyId, READY]", sdk("getKeyStatus"))
    }

    @Test
    fun aSecondGenerationWhileOneRunsIsRefused() {
        // The SDK instance is driven directly here, not through the channel.
        val sdk = Pritelio.getInstance(initialize())
        DartSide.await<Any> { done -> // the first runs to its end: the onboarding flow's one listener is the next test's otherwise
            sdk.generateMPCKeys(setOf(Algorithm.MPC_ECDSA_SECP256K1), done)
            // This runs inside the start block, before await idles the main looper where the Dart
            // side's replies land, so the first generation is still running and the second must
            // throw.
            assertTrue(runCatching { sdk.generateMPCKeys(setOf(Algorithm.MPC_ECDSA_SECP256K1)) { } }.isFailure)
        }
    }

    @Test
    @Config(instrumentedPackages = ["com.pritelio.sdk.bl.core.environment"]) // own sandbox: the SDK reads its settings once per sandbox
    fun aCosignerCertificateNotUnderTheTrustedCaEndsInError() {
        // another CA under the stand-in CA's name, trusted in place of it
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        // Subject and issuer carry the same name, so the certificate is self-signed.
        val name = X500Name("CN=Backend stand-in CA")
        // Serial 1, valid from now for 86,400,000 ms, one day.
        val other = JcaX509v3CertificateBuilder(name, BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000), name, keys.public)
            .build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private)).encoded
        // The MIME encoder breaks the base64 into lines, as PEM expects.
        val pem = "-----BEGIN CERTIFICATE-----\n${Base64.getMimeEncoder().encodeToString(other)}\n-----END CERTIFICATE-----\n"
        // The path comes from the pritelio.settings system property; every entry of the file's
        // JSON array gets both certificate fields set to this one PEM.
        val settings = File(System.getProperty("pritelio.settings"))
        settings.writeText(JsonParser.parseString(settings.readText()).asJsonArray.onEach {
            it.asJsonObject.addProperty("trustedCertificate", pem); it.asJsonObject.addProperty("untrustedCertificate", pem)
        }.toString())

        initialize()
        assertGeneratedInError()
    }

    @Test
    fun aRefusedSetupOrACosignerMessageWhoseInnerSignatureDoesNotVerifyEndsInErrorAndStillAnswers() {
        // Both failures run on one initialized SDK, so the second generation also checks that the
        // SDK still answers after an error.
        initialize()
        refused = "request_mpc_setup"
        assertGeneratedInError()
        // Cleared so that the second generation reaches the spoiled setup message rather than the
        // refusal.
        refused = null
        spoiled = "STORE_CMP_SETUP_COMMITMENTS"
        assertGeneratedInError()
    }

    @Test
    fun twoServerKeysForTheOneRequestedAlgorithmEndInError() {
        initialize()
        // Yields "[{...k1...},{...k2...}]": two confirmed keys with the same algorithm, where one
        // is expected.
        allKeys = listOf("k1", "k2").joinToString(",", "[", "]") { """{"keyId":"$it","publicKey":"02ab","algorithm":"MPC_CMP_ECDSA_SECP256K1","confirmed":true}""" }
        assertGeneratedInError()
    }
}
