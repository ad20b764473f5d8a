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
import standin.backend.BackendSettings
import standin.backend.addTransaction
import standin.backend.handle
import standin.backend.signatureOf
import java.security.MessageDigest

/** signTransaction after generateMpcKeys, through the app start: signed, refused, and the error ends. */
@RunWith(RobolectricTestRunner::class)
class SignTransactionTest {
    private var corruptStart = false
    private val dart = BackendSettings.install().let { DartSide { json -> backend(json) } }
    private val sdkId = (dart.call(CHANNEL, "getDeviceId") as Reply.Success).value as String

    // the backend, or with the outer signature of the start message spoiled
    private fun backend(json: String): String = handle(json).let { answer ->
        if (!corruptStart || "MPC_START_SIGNING" !in answer) return answer
        val root = JsonParser.parseString(answer).asJsonObject
        val message = root.getAsJsonObject("result")
        message.addProperty("rawMessage", message.get("rawMessage").asString.let { it.dropLast(8) + it.takeLast(8).reversed() })
        root.toString()
    }

    private fun withKey() {
        assertEquals(Reply.Success(true), dart.call(CHANNEL, "initilizePritelioSDK", sdkId))
        assert("READY" in ((dart.call(CHANNEL, "generateMpcKeys") as Reply.Success).value as String))
    }

    private fun reply(txId: String, status: TransactionSignatureStatus) = Reply.Success(TransactionSignature(txId, status).toString())

    private fun message(text: String) = MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun signsTheTransactionTheBackendHolds() {
        withKey()
        val txId = addTransaction("BTC", message("pay 1 BTC"))
        assertEquals(reply(txId, COMPLETED), dart.call(CHANNEL, "signTransaction", txId))
        assertEquals(TransactionSignature(txId, COMPLETED), Pritelio.getInstance(sdkId).getTransactionSignatureStatus(txId))
        assertNotNull(signatureOf(txId))
    }

    @Test
    fun unknownTransactionAndUnverifiedStartEndInErrorAndASecondSigningIsRefused() {
        withKey()
        assertEquals(reply("no-such-tx", ERROR), dart.call(CHANNEL, "signTransaction", "no-such-tx"))

        corruptStart = true
        val txId = addTransaction("ETH", message("pay 1 ETH"))
        val first = DartSide.await<TransactionSignature> {
            Pritelio.getInstance(sdkId).signTransaction(txId, it)
            assertEquals("txFailed", (dart.call(CHANNEL, "signTransaction", txId) as Reply.Error).code)
        }
        assertEquals(TransactionSignature(txId, ERROR), first)
    }

    private companion object {
        const val CHANNEL = "pritelio_ncw_sdk"
    }
}
