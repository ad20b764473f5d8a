/*
 * Keeps MPC key material for the Pritelio SDK on the Flutter side, and reaches it only through the
 * method channel calls getMPCKeys and storeMPCKeys. load fetches the whole stored map from Dart
 * and turns each byte list into a ByteArray. contains and remove are built on load, and remove
 * writes the surviving keys back through store. store first pulls in any READY keys the SDK
 * reports that are absent from the batch, so Dart receives those as well, then waits for the reply
 * through storeKeys. Channel calls are posted on the main thread, while the coroutine launched by
 * remove runs on the IO dispatcher under the shared Job.
 */
package com.example.fireblockapp

import android.content.Context
import android.util.Log
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.keys.PritelioKeyStorage
import com.pritelio.sdk.keys.KeyStatus
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import timber.log.Timber
import kotlin.coroutines.CoroutineContext

class PritelioKeyStorageImpl(val context: Context, val deviceId: String, private val channel: MethodChannel) :
    PritelioKeyStorage, CoroutineScope {
    /**
     * Parent of the coroutine that remove starts with launch, which runs on the IO dispatcher
     * through coroutineContext.
     */
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Presence is judged from a full load. For example, keyIds {k1,k2} against stored {k1,k3}
     * gives {k1:true,k2:false}, and an empty or failed load marks every requested id false.
     */
    override fun contains(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        val result = HashMap<String, Boolean>()
        load(keyIds) { loadedKeys ->
            for (keyId in keyIds) {
                result[keyId] = loadedKeys.containsKey(keyId)
            }
            callback(result)
        }
    }

    override fun load(keyIds: Set<String>, callback: (Map<String, ByteArray>) -> Unit) {
        Log.d("fireblock","keys "+ keyIds+" - begin load data ")

        try {
            Log.d("pritelio","=== loading keys")
            // The calling thread blocks only until the channel call is posted on the main thread,
            // not until Dart replies, so the callback usually fires after load has returned.
            runBlocking {
                withContext(Dispatchers.Main) {
                    channel.invokeMethod("getMPCKeys" , null, object : MethodChannel.Result {
                        override fun success(result: Any?) {
                            // The Flutter side returns each key as a list of bytes
                            val keysMap = HashMap<String, ByteArray>()
                            // getMPCKeys is sent with no arguments, so every stored key is kept
                            // here, not just keyIds. The callers pick out what they need.
                            for ((key, value) in result as Map<String, ArrayList<Byte>>) {
                                keysMap[key] = value.toByteArray()
                            }
                            callback(keysMap)
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            Log.e("error", "errorCode: $errorCode, errorMessage: $errorMessage")
                            // The caller still gets an answer: no keys could be loaded.
                            callback(HashMap())
                        }

                        override fun notImplemented() {
                            callback(HashMap())
                        }

                    })
                }

            }

        }catch (e : Exception){
            // Only failures while posting the call land here. The reply callbacks run later,
            // outside this try.
            Log.d("fireblock","exepction load() ==== $e")
            callback(HashMap())
        }

    }

    private suspend fun storeKeys(
        mpcSecretKeys: HashMap<String, ByteArray>,
        storageManager: StorageManager,
        pinCode: CharArray,
        pritelioKeyStorageImpl: PritelioKeyStorageImpl,
        keys: Map<String, ByteArray>
    ): Boolean {


        Log.d("fireblockSdk","mpcSecretKeys " + mpcSecretKeys.keys + " getKeyId() " + storageManager.keyId)
        // Completed by the Dart side's reply: true only when it stored the keys.
        val stored = CompletableDeferred<Boolean>()
        try{

            // This waits only for the call to be posted. The reply arrives later on the main
            // thread and completes stored.
            runBlocking {
                withContext(Dispatchers.Main) {
                    channel.invokeMethod("storeMPCKeys" ,mpcSecretKeys, object : MethodChannel.Result {
                        override fun success(result: Any?) {
                            stored.complete(true)
                        }

                        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                            Log.e("error", "errorCode: $errorCode, errorMessage: $errorMessage")
                            stored.complete(false)
                        }

                        override fun notImplemented() {
                            stored.complete(false)
                        }

                    })
                }

            }

        }catch (e : Exception){
            Log.d("fireblock",deviceId+" - exepction ==== $e")
            // Completing here lets the await below return false instead of waiting for a reply to
            // a call that was never sent.
            stored.complete(false)

        }


        // Suspends with no timeout until one of the three reply paths or the catch completes the
        // deferred.
        return  stored.await()
    }


    override fun remove(keyIds: Set<String>, callback: (Map<String, Boolean>) -> Unit) {
        val updatedKeys = HashMap<String, ByteArray>()
        val keysToRemoveFromCache = HashMap<String, ByteArray>()
        // The loaded map is split in two. For example, with stored {a,b,c} and a request to remove
        // {b}, b goes to keysToRemoveFromCache and {a,c} is stored back. The callback receives the
        // map that store produces, which is keyed by a and c.
        load(keyIds) { loadedKeys ->
            for ((key, value) in loadedKeys) {
                if (key in keyIds) {
                    keysToRemoveFromCache[key] = value
                } else {
                    updatedKeys[key] = value
                }
            }
            // Store back only the keys that were not asked to be removed, none when all were. The
            // reply came on the main thread, where store could not wait for the Dart side.
            launch {
                store(updatedKeys) { result ->
                    callback(result)
                }
            }

        }

    }
    override fun store(keys: Map<String, ByteArray>, callback: (Map<String, Boolean>) -> Unit) {
        Timber.i("$deviceId === - begin store data ${keys.keys}")

        val manager = StorageManager.get(context, deviceId)

        // The device id doubles as the PIN passed on to storeKeys.
        val pinCode = deviceId.toCharArray()

        val mpcSecretKeys = HashMap<String, ByteArray>()
        Timber.i("$deviceId - start store")

        for ((key, value) in keys) {
            mpcSecretKeys[key] = value
        }

        // Asks the SDK instance for this device which keys are READY. Entries with a null key id
        // are dropped.
        val readyKeys = Pritelio.getInstance(deviceId).getKeysStatus()
                .filter {
                    it.keyStatus == KeyStatus.READY
                }
                .mapNotNull {
                    it.keyId
                }

        // Ready keys missing from this batch are loaded first so the whole set gets stored
        val missingKeys = readyKeys.filterNot {
            it in mpcSecretKeys
        }

        if (missingKeys.isNotEmpty()) {
            Timber.i("$deviceId - need to load keys $missingKeys before we store")
            // The Dart side replies later on the main thread, so the store waits for the loaded keys.
            val loaded = CompletableDeferred<Map<String, ByteArray>>()
            load(missingKeys.toSet()) { firstKeysLoadResult ->
                loaded.complete(firstKeysLoadResult)
            }
            // The reply holds every stored key; only the missing ready ones join the batch.
            for ((key, value) in runBlocking { loaded.await() }) {
                if (key in missingKeys) mpcSecretKeys[key] = value
            }
        }

        runBlocking {
            withContext(this.coroutineContext) {
                // One Boolean from the Dart reply covers the whole batch, loaded keys included.
                val result = storeKeys(mpcSecretKeys ,manager , pinCode , this@PritelioKeyStorageImpl , keys)
                val resultKeysMap = HashMap<String, Boolean>()
                // Only the caller's own keys are reported. For example, with keys {a,b} and READY
                // {a,c}, c is loaded and sent as well, but the callback gets just {a:true,b:true}
                // when Dart succeeds.
                for (key in keys.keys) {
                    resultKeysMap[key] = result
                }

                callback(resultKeysMap)
            }
        }

    }

}
