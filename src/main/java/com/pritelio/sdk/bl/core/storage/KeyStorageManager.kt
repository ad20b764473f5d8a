/*
 * Holds one key storage per device id in a process-wide map. Setting a device again replaces its
 * entry, and an unknown id returns null.
 */
package com.pritelio.sdk.bl.core.storage

import com.pritelio.sdk.keys.PritelioKeyStorage

object KeyStorageManager {
    private val keyStorages: HashMap<String, PritelioKeyStorage> = hashMapOf()

    fun getKeyStorage(deviceId: String): PritelioKeyStorage? = keyStorages[deviceId]
    fun setKeyStorage(deviceId: String, keyStorage: PritelioKeyStorage) {
        keyStorages[deviceId] = keyStorage
    }
}
