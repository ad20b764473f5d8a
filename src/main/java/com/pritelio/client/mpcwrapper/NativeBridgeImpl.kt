/*
 * Implements NativeBridge with real behaviour only for logging: logMessage forwards each message
 * to Logger at a matching severity. Every other member returns a fixed value without storing or
 * reading anything, and writes, deletes and existence checks all report false.
 */
package com.pritelio.client.mpcwrapper

import com.pritelio.logger.Logger

class NativeBridgeImpl : NativeBridge {
    override fun logMessage(level: Int, message: String) {
        // Any level that matches none of the listed branches reaches else, and its message is
        // dropped.
        when (CosignerLogLevel.logLevel(level)) {
            CosignerLogLevel.FATAL, CosignerLogLevel.ERROR -> Logger.e(message)
            CosignerLogLevel.WRAN -> Logger.w(message)
            CosignerLogLevel.INFO -> Logger.i(message)
            CosignerLogLevel.DEBUG, CosignerLogLevel.TRACE -> Logger.d(message)
            else -> {}
        }
    }

    override fun addExpectedKeyCount(id: String) {
        return
    }

    override fun deleteData(namespace: String, key: String): Boolean {
        return false
    }

    override fun destroyRefs() {
        return
    }

    override fun fillCMPECDSASigningInfo(metaData: String, keyIndex: Int): BooleanArray {
        return BooleanArray(0)
    }

    override fun fillEDDSASigningInfo(metaData: String, keyIndex: Int): BooleanArray {
        return BooleanArray(0)
    }

    override fun fillSigningInfo(metaData: String, keyIndex: Int): BooleanArray {
        return BooleanArray(0)
    }

    override fun getDBPath(): String {
        return ""
    }

    /**
     * Reports one expected key even though getExpectedKeysContent returns an empty string.
     */
    override fun getExpectedKeyCount(): Int {
        return 1
    }

    override fun getExpectedKeysContent(): String {
        return ""
    }

    /**
     * With this bridge as MPCWrapper's delegate, the wrapper's init calls initialize with 0L and
     * an empty tenant id.
     */
    override fun getPlayerId(): Long {
        return 0L
    }

    override fun getPrivateKey(): String {
        return ""
    }

    override fun getPublicKey(playerId: String): String? {
        return ""
    }

    override fun getSecureRandom(length: Int): ByteArray {
        return ByteArray(0)
    }

    override fun getTenantId(): String {
        return ""
    }

    override fun isKeyExists(namespace: String, key: String): Boolean {
        return false
    }

    override fun loadData(namespace: String, key: String): ByteArray? {
        return null
    }

    /**
     * Returns a non-null empty array, whereas loadData returns null.
     */
    override fun loadKey(key: String): ByteArray? {
        return ByteArray(0)
    }

    override fun storeData(namespace: String, key: String, data: ByteArray): Boolean {
        return false
    }

}
