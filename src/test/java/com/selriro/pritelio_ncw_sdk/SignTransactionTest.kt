package com.selriro.pritelio_ncw_sdk

import com.google.gson.JsonParser
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.transactions.TransactionSignature
import com.pritelio.sdk.transactions.TransactionSignatureStatus
import com.pritelio.sdk.transactions.TransactionSignatureStatus.COMPLETED
import com.pritelio.sdk.transactions.TransactionSignatureStatus.ERROR
import com.selriro.android.DartSide
import com.selriro.android.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.Authority
import standin.backend.BackendSettings
import standin.backend.addTransaction
import standin.backend.handle
import standin.backend.jwt
import standin.backend.signatureOf
import java.security.MessageDigest
import java.util.Base64

/** signTransaction after generateMpcKeys, through the app start: signed, refused, and the error ends. */
@RunWith(RobolectricTestRunner::class)
class SignTransactionTest {
    /**
     * Null leaves every backend answer as it is.
     */
    private var spoiled: String? = null // the start message's signature that does not verify: outer, inner or metadata
    private val dart = BackendSettings.install().let { DartSide { json -> backend(json) } }
    /**
     * A cast fails the test at construction unless getDeviceId answers a string.
     */
    private val sdkId = (dart.call(CHANNEL, "getDeviceId") as Reply.Success).value as String

    // the backend, or with one signature of the start message spoiled (the others made again by their services)
    private fun backend(json: String): String = handle(json).let { answer ->
        if (spoiled == null || "MPC_START_SIGNING" !in answer) return answer
        val root = JsonParser.parseString(answer).asJsonObject
        val message = root.getAsJsonObject("result")
        // Reverses the last 8 characters: "abcd12345678" becomes "abcd87654321".
        val spoil = { s: String -> s.dropLast(8) + s.takeLast(8).reversed() }
        val raw = message.get("rawMessage").asString
        // For "outer" the whole raw JWT is spoiled at its end; the other cases decode the payload,
        // the second dot-separated part.
        if (spoiled == "outer") message.addProperty("rawMessage", spoil(raw)) else {
            val claims = JsonParser.parseString(String(Base64.getUrlDecoder().decode(raw.split(".")[1]))).asJsonObject
            if (spoiled == "metadata") claims.getAsJsonObject("payload").getAsJsonObject("metadata").getAsJsonArray("txMetaDataSignatures")[0]
                .asJsonObject.let { it.addProperty("signature", spoil(it["signature"].asString)) }
            // Made after any metadata change, over the payload as it then stands, so in the
            // metadata case only the metadata signature fails to verify.
            val inner = Authority.services.getValue("signing_service").signHex(claims["payload"].toString().toByteArray())
            claims.addProperty("signature", if (spoiled == "inner") spoil(inner) else inner)
            // The claims are packed again with jwt and the zona_service entry of
            // Authority.services.
            message.addProperty("rawMessage", jwt(claims.toString(), Authority.services.getValue("zona_service")))
        }
        root.toString()
    }

    private fun withKey() {
        assertEquals(Reply.Success(true), dart.call(CHANNEL, "initilizePritelioSDK", sdkId))
        assert("READY" in ((dart.call(CHANNEL, "generateMpcKeys") as Reply.Success).value as String))
    }

    /**
     * The plug-in answers the TransactionSignature's toString, so the expected reply is built the
     * same way.
     */
    private fun reply(txId: String, status: TransactionSignatureStatus) = Reply.Success(TransactionSignature(txId, status).toString())

    /**
     * Hex SHA-256 of text: 32 bytes as 64 hex digits, the message the transaction carries.
     */
    private fun message(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun signsTheTransactionTheBackendHolds() {
        withKey()
        val txId = addTransaction("BTC", message("pay 1 BTC"))
        assertEquals(reply(txId, COMPLETED), dart.call(CHANNEL, "signTransaction", txId))
        // The SDK's own status for the transaction agrees, and the backend holds a signature for
        // it.
        assertEquals(TransactionSignature(txId, COMPLETED), Pritelio.getInstance(sdkId).getTransactionSignatureStatus(txId))
        assertNotNull(signatureOf(txId))
    }

    @Test
    fun unknownTransactionAndStartWithAnyUnverifiedSignatureEndInErrorAndASecondSigningIsRefused() {
        withKey()
        // An unknown transaction is still a Success reply, carrying the ERROR status.
        assertEquals(reply("no-such-tx", ERROR), dart.call(CHANNEL, "signTransaction", "no-such-tx"))

        spoiled = "outer"
        val txId = addTransaction("ETH", message("pay 1 ETH"))
        // The first signing is started directly on the SDK; while it runs, a channel call for the
        // same transaction must answer an error with code txFailed.
        val first = DartSide.await<TransactionSignature> {
            Pritelio.getInstance(sdkId).signTransaction(txId, it)
            assertEquals("txFailed", (dart.call(CHANNEL, "signTransaction", txId) as Reply.Error).code)
        }
        assertEquals(TransactionSignature(txId, ERROR), first)
        for (signature in listOf("inner", "metadata")) {
            spoiled = signature
            val spoiledTx = addTransaction("BTC", message("pay with $signature"))
            // The spoiled signature's name is the failure message, showing which case failed.
            assertEquals(signature, reply(spoiledTx, ERROR), dart.call(CHANNEL, "signTransaction", spoiledTx))
        }
    }

    private companion object {
        const val CHANNEL = "pritelio_ncw_sdk"
    }
}
