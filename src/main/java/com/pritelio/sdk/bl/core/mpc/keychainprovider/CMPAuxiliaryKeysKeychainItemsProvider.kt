/*
 * Builds and reads the JSON payload (CMPBody) that carries a hex-encoded private key, auxiliary
 * key and metadata, encoded as ISO-8859-1 bytes. One getCMPData overload takes all three values
 * from an MPCKey. The other loads metadata through MPCNativeBridge and the auxiliary key from
 * loadedKeychainItems. Both overloads return null when no auxiliary key is found, and missing
 * metadata becomes an empty string. getCMPDataIfPossible reverses the encoding and returns null
 * when parsing fails.
 */
package com.pritelio.sdk.bl.core.mpc.keychainprovider

import android.content.Context
import com.pritelio.client.preferences.base.toHexString
import com.pritelio.client.preferences.preferences.validJsonString
import com.pritelio.sdk.bl.core.mpc.MPCKey
import com.pritelio.sdk.bl.core.mpc.MPCNameSpace
import com.pritelio.sdk.bl.core.mpc.MPCNativeBridge
import com.pritelio.sdk.bl.core.server.models.CMPBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

interface CMPAuxiliaryKeysKeychainItemsProvider {

    /**
     * The getter makes a new Gson on each access, so calls share no Gson state.
     */
    private val gson get() = Gson()

    fun getCMPData(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        backupPair: MPCKey
    ): ByteArray? {
        // Missing metadata becomes an empty string, so the payload is still built; a missing
        // auxiliary key instead makes the result null.
        val metaData = backupPair.metaData?.toHexString() ?: ""
        val auxiliaryKey = backupPair.auxiliaryKey?.toHexString()
        val privateKeyData = backupPair.privateKeyData.toHexString()

        return auxiliaryKey?.let {
            // The JSON is encoded as ISO-8859-1, the same charset getCMPDataIfPossible decodes
            // with, so the bytes round-trip.
            gson.toJson(
                CMPBody(
                    privateKeyData,
                    it,
                    metaData
                )
            ).toByteArray(Charsets.ISO_8859_1).also {
                Logger.i("${storageManager.deviceId} - retrieved cmp data")
            }
        }
    }

    fun getCMPData(
        context: Context,
        pinCode: CharArray,
        storageManager: StorageManager,
        keyId: String,
        privateKeyData: ByteArray,
        loadedKeychainItems: HashMap<String, MPCSecretKeys>
    ): ByteArray? {
        // A bridge is built for this call from the device id, PIN and loaded items; if loadData
        // finds nothing, metadata falls back to an empty string.
        val metaData =
            MPCNativeBridge(
                context = context,
                deviceId = storageManager.deviceId,
                pinCode = pinCode,
                loadedKeychainItems = loadedKeychainItems
            ).loadData(namespace = MPCNameSpace.MetaData.namespace, key = keyId)?.toHexString() ?: ""

        // The lookup has two levels: the outer map is keyed by storageManager.keyId and
        // auxiliaryKeys by the keyId parameter. A miss at either level makes the whole result
        // null.
        return loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.get(keyId)?.toHexString()?.let {
            gson.toJson(
                CMPBody(
                    privateKeyData.toHexString(),
                    it,
                    metaData
                )
            ).toByteArray(Charsets.ISO_8859_1).also {
                Logger.i("${storageManager.deviceId} - retrieved cmp data")
            }
        }
    }

    @Suppress("KDocUnresolvedReference")
    /**
     * Parse a [CMPBody] object from the given raw JSON data.
     * @param storageManager - An instance of [StorageManager].
     * @param data - A raw JSON byte array.
     * @return The parsed [CMPBody], or null if the data could not be parsed
     */
    fun getCMPDataIfPossible(context: Context, storageManager: StorageManager, data: ByteArray): CMPBody? {
        // The bytes are decoded with the charset used when building and passed through
        // validJsonString before parsing.
        val raw = data.toString(Charsets.ISO_8859_1).validJsonString()
        // runCatching turns any Gson exception into a logged warning and a null result.
        return kotlin.runCatching {
          gson.fromJson<CMPBody>(raw, object : TypeToken<CMPBody>() {}.type)
        }.onFailure {
            Logger.w(it, "${storageManager.deviceId} - Unable to retrieve cmp data for given data")
        }.getOrNull()
    }
}
