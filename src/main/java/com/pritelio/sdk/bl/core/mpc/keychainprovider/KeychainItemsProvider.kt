/*
 * Contract for supplying MPC secret keys keyed by id, with errors passed to onPasswordError rather
 * than thrown.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys

interface KeychainItemsProvider {
    fun get(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        additionalData: HashMap<String, out Any>? = null,
        onPasswordError: (error: PasswordError) -> Unit
    ): HashMap<String, MPCSecretKeys>?

    fun nullify(hashMap: HashMap<String, MPCSecretKeys>) {
        // Calls nullify on every value, while the map keeps its entries.
        hashMap.forEach {
            it.value.nullify()
        }
    }
}
