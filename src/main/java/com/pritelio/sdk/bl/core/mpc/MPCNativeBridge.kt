/*
 * Bridges storage, key, logging and randomness requests from a NativeBridge caller onto Android
 * storage, a shared in-memory map and the per-instance keychain cache passed in as
 * loadedKeychainItems. Each storage call is first checked by validRequest, then dispatched by
 * MPCNameSpace: AuxiliaryKeys and Main go to the cached MPCSecretKeys entry under
 * storageManager.keyId, Memory goes to the process-wide memoryItems map, and every other namespace
 * goes to a ByteArrayPreference named "namespace-key". Main writes are held in the cache until the
 * number of new keys reaches expectedKeyCount, which grows through addExpectedKeyCount, and are
 * then persisted together with the enroll player key and auxiliary keys. The fill methods turn
 * JSON metadata into one flag per signature, and destroyRefs wipes the cache and the expected-ID
 * set.
 */
package com.pritelio.sdk.bl.core.mpc

import android.content.Context
import androidx.annotation.Keep
import androidx.annotation.VisibleForTesting
import com.pritelio.client.extensions.getPrefix
import com.pritelio.client.mpcwrapper.CosignerLogLevel
import com.pritelio.client.mpcwrapper.NativeBridge
import com.pritelio.client.mpcwrapper.fromPrivateKeyPem
import com.pritelio.client.mpcwrapper.models.SignInfo
import com.pritelio.client.mpcwrapper.toPem
import com.pritelio.client.preferences.base.PasswordError
import com.pritelio.client.preferences.base.isNotZeroBytes
import com.pritelio.client.preferences.base.isZeroBytes
import com.pritelio.client.preferences.preferences.ByteArrayPreference
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.core.storage.models.MPCSecretKeys
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

@Keep
open class MPCNativeBridge(
        private val context: Context,
        private val deviceId: String,
        private val pinCode: CharArray,
        private val loadedKeychainItems: HashMap<String, MPCSecretKeys>,
) : NativeBridge {

    companion object {
        /**
         * Lives in the companion object, so every bridge instance in the process reads and writes
         * the same map, whatever its deviceId; clearAllData empties it for all of them.
         */
        private val memoryItems = HashMap<String, ByteArray>()
    }

    private val storageManager = StorageManager.get(context, deviceId)
    /**
     * Being a set, adding the same message ID twice counts once, so getExpectedKeyCount reports
     * distinct IDs only.
     */
    private val expectedKeysMessageIds = HashSet<String>()
    /**
     * Captured once at construction; storeData subtracts it so keys already in the cache before
     * this bridge existed do not count toward the expected total. Later changes to the cache,
     * including destroyRefs, do not update it.
     */
    private val preloadedKeychainItemsCount =
            loadedKeychainItems[storageManager.keyId]?.mpcSecretKeys?.keys?.size ?: 0
    /**
     * Recomputed on each read: yields "" when there is no cache entry, no enroll key, or
     * isNotZeroBytes reports false, and storeData treats "" as a missing key.
     */
    private val enrollPlayerKeyAsPem: String
        get() =
                loadedKeychainItems[storageManager.keyId]?.enrollPlayerKey?.let {
                    if (it.isNotZeroBytes()) {
                        it.toPem()
                    } else {
                        ""
                    }
                }
                        ?: ""

    /**
     * A request passes only if the namespace maps to a known MPCNameSpace and the key is
     * non-empty; the result is logged with the calling method's name.
     */
    private fun validRequest(namespace: String, key: String, methodName: String): Boolean {
        val isValidRequest =
                MPCNameSpace.from(namespace) != MPCNameSpace.Unknown &&
                        key.isNotEmpty()
        Logger.d({ "$deviceId - Making request from: $methodName for $namespace:$key, isValid:$isValidRequest" })
        return isValidRequest
    }

    override fun addExpectedKeyCount(id: String) {
        expectedKeysMessageIds.add(id)
        Logger.i("$deviceId added key: $id to count: ${expectedKeysMessageIds.size}")
    }

    /**
     * Removes the shared memory items and, through ByteArrayPreference for this deviceId, stored
     * entries whose keys contain the KeyInfo or MetaData namespace strings.
     */
    @VisibleForTesting
    fun clearAllData() {
        memoryItems.clear()
        val preference = ByteArrayPreference(context, deviceId, "")
        preference.clearAllDataThatContainsKey(MPCNameSpace.KeyInfo.namespace)
        preference.clearAllDataThatContainsKey(MPCNameSpace.MetaData.namespace)
    }

    override fun deleteData(namespace: String, key: String): Boolean {
        if (!validRequest(namespace, key, "deleteData")) {
            return false
        }
        when (MPCNameSpace.from(namespace)) {
            // Main data is not removed here; the request is only logged, yet the method still
            // reports true.
            MPCNameSpace.Main -> {
                Logger.w("$deviceId - Received deleteData for key: $key for main")
            }
            MPCNameSpace.Memory -> {
                memoryItems.remove(key)
                Logger.d({ "$deviceId - deleted $key in memory" })
            }
            else -> {
                // Disk entries are keyed as namespace, dash, key, e.g. namespace "a" with key "b"
                // gives "a-b", matching the names used by loadData, storeData and isKeyExists.
                ByteArrayPreference(context, deviceId, "$namespace-$key").remove()
                Logger.d({ "$deviceId - deleted $key on $namespace disk" })
            }
        }
        return true
    }

    override fun destroyRefs() {
        // Each entry is nullified before the map is cleared. The map is the caller's own HashMap,
        // so the caller also sees it empty afterwards.
        loadedKeychainItems.forEach { it.value.nullify() }
        loadedKeychainItems.clear()
        expectedKeysMessageIds.clear()
    }

    /**
     * Parses metaData as a JSON object, re-serializes its "signInfo" value and reads it back as a
     * SignInfo list, returning each entry's positiveR. If the list length differs from sigOutSize
     * the result is an empty array: two entries [true, false] with sigOutSize 2 give [true,
     * false], with sigOutSize 3 they give [].
     */
    override fun fillCMPECDSASigningInfo(metaData: String, sigOutSize: Int): BooleanArray {
        val gson = Gson()
        var map = HashMap<String, Any>()
        map =
                gson.fromJson(
                        metaData,
                        object : TypeToken<HashMap<String?, Any?>?>() {}.type
                )

        val selectedOptions = ArrayList<Boolean>()

        val signInfoJson = gson.toJson(map["signInfo"])
        var items = ArrayList<SignInfo>()
        items =
                gson.fromJson(
                        signInfoJson,
                        object : TypeToken<ArrayList<SignInfo>?>() {}.type
                )

        if (items.size == sigOutSize) {
            for (signInfo in items) {
                selectedOptions.add(signInfo.positiveR)
                if (signInfo.positiveR) {
                    Logger.i("$deviceId - found a positive value")
                } else {
                    Logger.i("$deviceId - didn't find a positive value")
                }
            }
        }

        return selectedOptions.toBooleanArray()
    }

    /**
     * Same parsing as fillCMPECDSASigningInfo, but each flag is the entry's useKeccak, again only
     * when the entry count equals sigOutSize and otherwise an empty array.
     */
    override fun fillEDDSASigningInfo(metaData: String, sigOutSize: Int): BooleanArray {
        val gson = Gson()
        var map = HashMap<String, Any>()
        map =
                gson.fromJson(
                        metaData,
                        object : TypeToken<HashMap<String?, Any>>() {}.type
                )

        val selectedOptions = ArrayList<Boolean>()

        val signInfoJson = gson.toJson(map["signInfo"])
        var items = ArrayList<SignInfo>()
        items =
                gson.fromJson(
                        signInfoJson,
                        object : TypeToken<ArrayList<SignInfo>?>() {}.type
                )

        if (items.size == sigOutSize) {
            for (signInfo in items) {
                selectedOptions.add(signInfo.useKeccak)
                if (signInfo.useKeccak) {
                    Logger.i("$deviceId - useKeccak ")
                } else {
                    Logger.i("$deviceId - didnt useKeccak")
                }
            }
        }

        return selectedOptions.toBooleanArray()
    }

    /**
     * Same result as fillCMPECDSASigningInfo: the positiveR of each SignInfo when their count
     * equals signInfoSize, else an empty array.
     */
    override fun fillSigningInfo(metaData: String, signInfoSize: Int): BooleanArray {
        val gson = Gson()
        var map = HashMap<String, Any>()
        map =
                gson.fromJson(
                        metaData,
                        object : TypeToken<HashMap<String?, Any>?>() {}.type
                )

        val selectedOptions = ArrayList<Boolean>()

        val signInfoJson = gson.toJson(map["signInfo"])
        var items = ArrayList<SignInfo>()
        items =
                gson.fromJson(
                        signInfoJson,
                        object : TypeToken<ArrayList<SignInfo>?>() {}.type
                )

        if (items.size == signInfoSize) {
            for (signInfo in items) {
                selectedOptions.add(signInfo.positiveR)
                if (signInfo.positiveR) {
                    Logger.i("$deviceId - found a positive value")
                } else {
                    Logger.i("$deviceId - didn't find a positive value")
                }
            }
        }

        return selectedOptions.toBooleanArray()
    }

    override fun getDBPath(): String {
        // Android's no-backup directory, which the platform leaves out of automatic backups.
        return context.noBackupFilesDir.absolutePath
    }

    override fun getExpectedKeyCount(): Int {
        return expectedKeysMessageIds.size
    }

    override fun getExpectedKeysContent(): String {
        return expectedKeysMessageIds.toString()
    }

    /**
     * The prefix returned by getPrefix(12) is parsed as base-16, e.g. "00000000001a" gives 26; a
     * non-hex prefix makes toLong throw NumberFormatException.
     */
    override fun getPlayerId(): Long {
        return deviceId.getPrefix(12).toLong(16)
    }

    override fun getPrivateKey(): String {

        // Returns the enroll key as PEM when it is present, without the zero-byte check used by
        // enrollPlayerKeyAsPem, and "" otherwise.
        loadedKeychainItems[storageManager.keyId]?.let {
            it.enrollPlayerKey?.let { enrollPlayerKey -> return enrollPlayerKey.toPem() }
        }
        return ""
    }

    override fun getPublicKey(playerId: String): String? {
        var publicKey : String ?= null
        // Blocks the calling thread until the certificate lookup finishes; null is returned when
        // no verifier is found for playerId.
        runBlocking {
             publicKey = CertificateRepo(context, deviceId).playerMessageVerifier(playerId)?.publicKey
        }
        return publicKey
    }

    override fun getSecureRandom(numOfBytes: Int): ByteArray {
        // A fresh SecureRandom per call fills exactly numOfBytes bytes; a negative count makes the
        // array allocation throw.
        val random = SecureRandom()
        val bytesRandom = ByteArray(numOfBytes)
        random.nextBytes(bytesRandom)
        return bytesRandom
    }

    override fun getTenantId(): String {
        return "DEFAULT_TENANT_ID"
    }

    override fun isKeyExists(namespace: String, key: String): Boolean {
        if (!validRequest(namespace, key, "isKeyExists")) {
            return false
        }
        return when (MPCNameSpace.from(namespace)) {
            MPCNameSpace.AuxiliaryKeys -> {
                // A true result ends the check; false or null (no cache entry) falls through to a
                // second lookup of the same map, which defaults to false.
                when (val exists = loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.containsKey(key)) {
                    true -> {
                        Logger.d({ "$deviceId - auxiliaryKey $key exists in loaded keychain items" })
                        true
                    }
                    false, null -> {
                        val existsForAuxi =
                            loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.containsKey(key)
                                ?: false
                        Logger.i("$deviceId - auxiliaryKey $key exists: $existsForAuxi")
                        existsForAuxi
                    }
                }
            }
            MPCNameSpace.Main -> {
                // Only the in-memory cache is consulted, so a key persisted in mpcSecret but
                // absent from the cache is reported as missing.
                val exists =
                    loadedKeychainItems[storageManager.keyId]?.mpcSecretKeys?.containsKey(key)
                Logger.d({ "$deviceId - $key exists in loaded keychain items: $exists" })
                exists == true
            }
            MPCNameSpace.Memory -> {
                val inMemory = memoryItems.containsKey(key)
                Logger.i("$deviceId - $key exists in memory: $inMemory")
                inMemory
            }
            else -> {
                // Opens the preference entry named "namespace-key" and reports whether it holds a
                // value.
                val preference = ByteArrayPreference(context, deviceId, "$namespace-$key")
                val hasData = preference.containsKey()
                Logger.i("$deviceId - $key exists in $namespace: $hasData")
                hasData
            }
        }
    }

    override fun loadData(namespace: String, key: String): ByteArray? {
        if (!validRequest(namespace, key, "loadData")) {
            return null
        }
        return when (MPCNameSpace.from(namespace)) {
            MPCNameSpace.AuxiliaryKeys -> {
                loadedKeychainItems[storageManager.keyId]?.auxiliaryKeys?.get(key)
            }
            MPCNameSpace.Main -> {
                val dataFromKeyChain = loadedKeychainItems[storageManager.keyId]?.mpcSecretKeys?.get(key)
                // A missing or zero-length cached value triggers a blocking read on the IO
                // dispatcher; the bytes read are returned but not put back into the cache, so the
                // next call reads storage again.
                if (dataFromKeyChain == null || dataFromKeyChain.isEmpty()) {
                    // Not cached in memory, read it from the secured main storage
                    runBlocking {
                        withContext(Dispatchers.IO) {
                            val loadResult = storageManager.mpcSecret.getKeyOrNull(key)
                            val secretKeys = loadResult.result
                            if (secretKeys != null) {
                                Logger.d({ "$deviceId - loaded $key from mpcSecret" })
                                // Returns the requested key from the loaded set, which may itself
                                // be null if the stored set lacks it.
                                secretKeys.mpcSecretKeys[key]
                            } else {
                                Logger.d({ "$deviceId - no $key to load from main" })
                                Logger.w("$deviceId - failed to load key: $key error:${loadResult.error}")
                                null
                            }
                        }
                    }
                } else {
                    Logger.d({ "$deviceId - loaded $key from loadedKeyChainItems" })
                    dataFromKeyChain
                }
            }
            MPCNameSpace.Memory -> {
                Logger.d({ "$deviceId - Memory Items:$memoryItems" })
                val dataFromMemory = memoryItems[key]
                Logger.d({ "$deviceId - loaded $key from memory: ${dataFromMemory != null}" })
                dataFromMemory
            }
            else -> {
                val dataFromDisk =
                        ByteArrayPreference(context, deviceId, "$namespace-$key").valueOrNull()
                Logger.d({ "$deviceId - loaded $key from $namespace from disk: ${dataFromDisk != null}" })
                dataFromDisk
            }
        }
    }

    override fun loadKey(key: String): ByteArray? {
        throw RuntimeException("AAAAH")
    }

    override fun logMessage(level: Int, message: String) {
        // Maps the numeric level through CosignerLogLevel: FATAL and ERROR both log as errors,
        // WRAN as warnings, and DEBUG and TRACE both as lazily built debug messages.
        when (CosignerLogLevel.logLevel(level)) {
            CosignerLogLevel.FATAL, CosignerLogLevel.ERROR -> Logger.e(message)
            CosignerLogLevel.WRAN -> Logger.w(message)
            CosignerLogLevel.INFO -> Logger.i(message)
            CosignerLogLevel.DEBUG, CosignerLogLevel.TRACE -> Logger.d({ message })
        }
    }

    override fun storeData(namespace: String, key: String, data: ByteArray): Boolean {
        // Data for which isZeroBytes is true is refused before any namespace handling.
        if (data.isZeroBytes()) {
            return false
        }
        // An invalid request is rejected only when data is non-empty.
        if (!validRequest(namespace, key, "storeData") && data.isNotEmpty()) {
            return false
        }
        return when (MPCNameSpace.from(namespace)) {
            MPCNameSpace.AuxiliaryKeys -> {
                // Creates the cache entry on first use so later writes under storageManager.keyId
                // have a target; auxiliary keys stay in memory only until a Main write persists
                // them.
                if (!loadedKeychainItems.containsKey(storageManager.keyId)) {
                    loadedKeychainItems[storageManager.keyId] = MPCSecretKeys()
                }
                loadedKeychainItems[storageManager.keyId]!!.auxiliaryKeys[key] = data
                true
            }
            MPCNameSpace.Main -> {
                // Blocks the caller while the IO dispatcher runs the write; the Boolean of the
                // inner block becomes storeData's result.
                runBlocking {
                    withContext(Dispatchers.IO) {
                        if (!loadedKeychainItems.containsKey(storageManager.keyId)) {
                            loadedKeychainItems[storageManager.keyId] = MPCSecretKeys()
                        }
                        val keyChainItem = loadedKeychainItems[storageManager.keyId]!!
                        val mpcSecretKeys = keyChainItem.mpcSecretKeys
                        mpcSecretKeys[key] = data
                        // Counts only keys added since construction: with 3 preloaded keys and
                        // expectedKeyCount 2, the first new key gives 4 − 3 = 1 and is just
                        // cached, the second gives 2 and starts the persistent store.
                        val count = mpcSecretKeys.keys.size - preloadedKeychainItemsCount
                        Logger.i("$deviceId - added KeyId: $key count:$count expectedCount:$expectedKeyCount")

                        // Keys are cached until all expected keys arrived, then stored together
                        if (count < expectedKeyCount) {
                            Logger.i("$deviceId - cache:$key, count:$count, expectedCount:$expectedKeyCount")
                            true
                        } else {
                            Logger.i("$deviceId - begin store data")
                            val enrollPlayerKey = enrollPlayerKeyAsPem
                            // Without an enroll player key nothing is persisted and false is
                            // returned, while the new key stays in the cache.
                            if (enrollPlayerKey.isEmpty()) {
                                Logger.e("$deviceId - Could not find enroll player key")
                                false
                            } else {
                                // The PEM is converted back to bytes, and the full mpcSecretKeys
                                // map, including preloaded keys, is bundled with the auxiliary
                                // keys into one MPCSecretKeys for storage.
                                val enrollByteArray = enrollPlayerKey.fromPrivateKeyPem()
                                val auxKeys = loadedKeychainItems[storageManager.keyId]!!
                                                .auxiliaryKeys
                                val keysToStore =
                                        MPCSecretKeys(
                                                mpcSecretKeys,
                                                enrollByteArray,
                                                auxKeys,
                                        )
                                storeKeysInMain(keysToStore, key)
                            }
                        }
                    }
                }
            }
            MPCNameSpace.Memory -> {
                // Returns whether the key is present right after the put, read from the shared
                // map.
                memoryItems[key] = data
                Logger.d({ "$deviceId - Stored $key in memory" })
                Logger.d({ "$deviceId - Memory Items:$memoryItems" })
                memoryItems.containsKey(key)
            }
            else -> {
                // Writes to the "namespace-key" preference and reports success by whether the
                // entry now exists.
                ByteArrayPreference(context, deviceId, "$namespace-$key").let {
                    it.set(data)
                    Logger.d({ "$deviceId - Stored $key in $namespace disk" })
                    it.containsKey()
                }
            }
        }
    }

    /**
     * Succeeds only when setKeys reports result true and PasswordError.NoError; every other
     * outcome returns false, with a user cancellation logged separately. The cached keys are left
     * in place on failure.
     */
    private suspend fun storeKeysInMain(keysToStore: MPCSecretKeys, key: String): Boolean {
        Logger.i("$deviceId - start store")
        val mpcSecretResult = storageManager.mpcSecret.setKeys(keysToStore)
        return if (mpcSecretResult.result == true &&
                        mpcSecretResult.error == PasswordError.NoError
        ) {
            Logger.i("$deviceId - Stored $key in main")
            true
        } else {
            Logger.i("$deviceId - failed to store $key in main")
            if (mpcSecretResult.error == PasswordError.UserCancelled) {
                Logger.i("$deviceId - user cancelled, try again")
            }
            false
        }
    }
}
