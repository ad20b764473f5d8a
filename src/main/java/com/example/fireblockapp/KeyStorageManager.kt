/*
 * Keeps one PritelioKeyStorage per device id in a process-wide map, and a later set for the same
 * id replaces the earlier one.
 */
package com.example.fireblockapp

import com.pritelio.sdk.keys.PritelioKeyStorage

object KeyStorageManager {
    private val keyStorages = HashMap<String, PritelioKeyStorage>()

    /**
     * Returns null when nothing was set for that id.
     */
    fun getKeyStorage(deviceId: String): PritelioKeyStorage? {
        return keyStorages[deviceId]
    }

    fun setKeyStorage(deviceId: String, keyStorage: PritelioKeyStorage) {
        keyStorages[deviceId] = keyStorage
    }
}
