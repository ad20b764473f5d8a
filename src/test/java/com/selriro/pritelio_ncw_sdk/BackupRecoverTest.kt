package com.selriro.pritelio_ncw_sdk

import com.selriro.android.DartSide
import com.selriro.android.DartSide.Reply
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.backend.BackendSettings
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class BackupRecoverTest {
    /**
     * Both app starts of a test share this id, so the second start finds the backup that the first
     * made.
     */
    private val deviceId = UUID.randomUUID().toString()

    /** An app start for the device: the Dart side with an empty key store, the SDK initialized. */
    private fun start(): DartSide = DartSide { standin.backend.handle(it) }.also {
        BackendSettings.install()
        assertEquals(Reply.Success(true), it.call(CHANNEL, "initilizePritelioSDK", deviceId))
    }

    /**
     * sdk throws an AssertionError unless the reply is a Success, so any other reply fails the
     * test here.
     */
    private fun DartSide.answer(method: String, arguments: Any? = null) = sdk(method, arguments) as String?

    private fun DartSide.share(keyId: String) = keys.getValue(keyId).joinToString("") { "%02x".format(it) }

    @Test
    fun backedUpKeyIsRecoveredOnAFreshApp() {
        val first = start()
        // The capture stops at the first comma, so "[(keyId=abc, ...)]" yields "abc".
        val keyId = Regex("keyId=([^,]+)").find(first.answer("generateMpcKeys")!!)!!.groupValues[1]
        val passphrase = first.answer("generatePhrase")!!
        // backupKeys takes a two-element list: the passphrase first, then an id from
        // generatePhraseId.
        assertEquals("[(keyId=$keyId, keyBackupStatus=SUCCESS)]", first.answer("backupKeys", listOf(passphrase, first.answer("generatePhraseId"))))
        // the backend holds the backup, not the key share (its last 32 bytes)
        val share = first.share(keyId)
        // share holds two hex digits per byte, so takeLast(64) is those 32 bytes.
        assertFalse(standin.backend.handle("""{"method":"get_backup","params":[]}""", deviceId).contains(share.takeLast(64)))

        // The second start therefore has an empty Dart key store and only the backend's backup to
        // recover from.
        DartSide.reinstallApp(deviceId)
        val second = start()
        // The reversed passphrase serves as a wrong one; the failed recovery must store nothing,
        // as the next line checks.
        assertEquals("[(keyId=$keyId, algorithm=MPC_ECDSA_SECP256K1, keyRecoveryStatus=ERROR)]", second.answer("recoverKeys", passphrase.reversed()))
        assertTrue(second.keys.isEmpty())
        assertEquals("[(keyId=$keyId, algorithm=MPC_ECDSA_SECP256K1, keyRecoveryStatus=SUCCESS)]", second.answer("recoverKeys", passphrase))
        assertEquals(share, second.share(keyId))
        assertEquals("[$keyId, READY]", second.answer("getKeyStatus"))
    }

    @Test
    fun backupIsRefusedWithoutPassphraseOrId() {
        val dart = start()
        // An empty passphrase and an empty id each get this same error code and message.
        assertEquals(Reply.Error("recoverKeys", "failed to backup"), dart.call(CHANNEL, "backupKeys", listOf("", "id")))
        assertEquals(Reply.Error("recoverKeys", "failed to backup"), dart.call(CHANNEL, "backupKeys", listOf("phrase", "")))
    }

    private companion object {
        const val CHANNEL = "pritelio_ncw_sdk"
    }
}
