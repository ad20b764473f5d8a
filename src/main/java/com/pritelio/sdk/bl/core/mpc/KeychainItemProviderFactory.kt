package com.pritelio.sdk.bl.core.mpc

import com.pritelio.sdk.bl.core.mpc.keychainprovider.ExistingKeysKeychainItemProvider
import com.pritelio.sdk.bl.core.mpc.keychainprovider.KeychainItemsProvider

/**
 * Creates the keychain items provider for work on the keys already stored on the device.
 */
internal object KeychainItemProviderFactory {
    fun create(): KeychainItemsProvider = ExistingKeysKeychainItemProvider()
}
