/*
 * Connects a Flutter method channel to a native wallet SDK. onMethodCall routes each call by name
 * to a helper, and that helper answers through the Result, either directly or from an SDK
 * callback. The "initilizePritelioSDK" call must come first: it builds key storage, a message
 * handler and options for the given sdkId, then initializes the SDK and stores the instance. Key
 * generation, backup, recovery and status use that stored instance, while signing looks the
 * instance up again by sdkId. The log call copies the SDK's log content into a temp file and
 * returns it base64-encoded.
 */
package com.selriro.pritelio_ncw_sdk

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Base64OutputStream
import android.util.Log
import com.example.fireblockapp.PritelioKeyStorageImpl
import com.example.fireblockapp.PritelioMessageHandlerImpl
import com.example.fireblockapp.KeyStorageManager
import com.example.fireblockapp.StorageManager
import com.pritelio.sdk.Environment
import com.pritelio.sdk.Pritelio
import com.pritelio.sdk.PritelioOptions
import com.pritelio.sdk.events.Event
import com.pritelio.sdk.events.PritelioEventHandler
import com.pritelio.sdk.keys.Algorithm
import com.pritelio.sdk.keys.KeyDescriptor
import com.pritelio.sdk.logger.Level
import com.pritelio.sdk.recover.PritelioPassphraseResolver
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.copyTo
import kotlin.io.createTempFile
import kotlin.io.use

/** PritelioNcwSdkPlugin */
class PritelioNcwSdkPlugin : FlutterPlugin, MethodCallHandler {
    // / The MethodChannel that will the communication between Flutter and native Android
    // /
    // / This local reference serves to register the plugin with the Flutter Engine and unregister it
    // / when the Flutter Engine is detached from the Activity
    private lateinit var channel: MethodChannel
    /**
     * Assigned only by a successful initializePritelio, so calling a key method before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var pritelioSdk: Pritelio
    /**
     * Application context from the plugin binding, used for component setup, SDK initialization
     * and the content resolver.
     */
    private lateinit var context: Context
    /**
     * These three are rebuilt by setupPritelioComponents for the current sdkId and passed together
     * into Pritelio.initialize.
     */
    private lateinit var pritelioOptions: PritelioOptions
    private lateinit var pritelioMessageHandler: PritelioMessageHandlerImpl
    private lateinit var pritelioKeyStorage: PritelioKeyStorageImpl
    /**
     * Together with sdkId, decides whether a repeated initialize call can be answered without
     * doing any work.
     */
    private var sdkInitialized = false
    private var sdkId = ""

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the one the Dart side opens.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "pritelio_ncw_sdk")
        channel.setMethodCallHandler(this)
        context = flutterPluginBinding.applicationContext
    }

    /**
     * Every branch answers exactly once; names that are not listed get notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: Result) {
        if (call.method == "getDeviceId") {
            result.success(getDeviceId())
        } else if (call.method == "initilizePritelioSDK") {
            val requestedSdkId = call.arguments.toString()
            // A repeated call with the current sdkId, once initialized, answers true without
            // rebuilding components or initializing the SDK again.
            if (requestedSdkId == sdkId && sdkInitialized) {
                result.success(true)
                return;
            }
            sdkId = requestedSdkId
            // Setup must run first: initializePritelio reads the lateinit fields it assigns. If
            // setup fails part-way, an unset field throws inside initializePritelio and the call
            // answers false.
            setupPritelioComponents()
            result.success(initializePritelio())
        } else if (call.method == "generateMpcKeys") {
            generateMpcKeys(result)
        } else if (call.method == "backupKeys") {
            // Expects a list holding the passphrase at index 0 and the deviceId at index 1. Any
            // other shape throws here, before backupKeys' try block.
            val data = call.arguments as List<*>
            Log.d("pritelio", "backupKeys called")
            backupKeys(data[0] as String, data[1] as String, result)
        } else if (call.method == "recoverKeys") {
            val passphrase = call.arguments.toString()
            Log.d("pritelio", "recoverKeys called")
            recoverKeys(passphrase, result)
        } else if (call.method == "generatePhrase") {
            Timber.i("generatePhrase was called")
            // These passphrase and id helpers are static SDK calls, so they work before
            // initialization.
            result.success(generateRandomPassphrase())
        } else if (call.method == "generatePhraseId") {
            Timber.i("generatePhrase was called")
            // Uses the same generator as getDeviceId, so each call returns a freshly generated id.
            result.success(generatePhraseId())
        } else if (call.method == "getKeyStatus") {
            Log.d("pritelio", "getKeyStatus was called")
            getKeyStatus(result)
        } else if (call.method == "signTransaction") {
            Log.d("pritelio", "signTransaction was called")
            signTransaction(call.arguments.toString(), result)
        } else if (call.method == "getUriForLogFiles") {
            Log.d("pritelio", "getUriForLogFiles was called")
            getUriForLogFiles(result)

        } else if (call.method == "getPlatformVersion") {
            result.success("hello world");
        } else {
            result.notImplemented()
        }
    }

    fun generateRandomPassphrase(): String {
        return Pritelio.generateRandomPassphrase()
    }

    fun generatePhraseId(): String {
        return Pritelio.generateDeviceId()
    }

    fun getDeviceId(): String {
        return Pritelio.generateDeviceId()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Only detaches the handler; the SDK instance and the components built for it stay
        // assigned.
        channel.setMethodCallHandler(null)
    }

    fun setupPritelioComponents() {
        try {
            pritelioKeyStorage = PritelioKeyStorageImpl(context, sdkId, channel)
            // Registers the new key storage under sdkId before the SDK is initialized with it.
            KeyStorageManager.setKeyStorage(sdkId, pritelioKeyStorage)
            var storage = StorageManager.get(context, sdkId)
            pritelioMessageHandler = PritelioMessageHandlerImpl(
                sdkId,
                storage,
                context,
                channel
            )
            buildPritelioOptions()

        } catch (e: Exception) {
            Log.d("pritelio", e.toString())
        }

    }

    fun backupKeys(passphrase: String, deviceId: String, result: Result) {
        try {
            // The answer comes from the SDK callback, not from this call returning; the catch only
            // covers exceptions thrown synchronously by the call.
            pritelioSdk.backupKeys(passphrase, deviceId) { backupResponse ->
                Log.d("pritelio", "backup result: $backupResponse")
                result.success(backupResponse.toString())
            }
        } catch (throwable: Throwable) {
            result.error("recoverKeys", "failed to backup", "")
        }
    }

    fun buildPritelioOptions() {
        // Rebuilt on every setup: INFO logging, an event handler that only logs, and the
        // production environment.
        pritelioOptions = PritelioOptions
                .Builder()
                .setLogLevel(Level.INFO) //Log level to be used by the SDK
                .setEventHandler(object : PritelioEventHandler {
                    //Example of an event handler
                    override fun onEvent(event: Event) {
                        Log.d("pritelio", "onEvent - $event")
                    }
                })
                .setEnv(Environment.PRODUCTION)
                .build()
    }

    fun initializePritelio(): Boolean {
        try {
            pritelioSdk = Pritelio.initialize(
                context,
                sdkId,
                pritelioMessageHandler,
                pritelioKeyStorage, pritelioOptions
            )
            // The flag is set only after initialize returns without throwing.
            sdkInitialized = true;
            return true;
        } catch (e: Exception) {
            // Clearing the flag makes the next call with the same sdkId run the full setup and
            // initialization again.
            sdkInitialized = false;
            return false;
        }

    }

    fun generateMpcKeys(result: Result) {
        // Requests only the ECDSA secp256k1 MPC algorithm; the resulting descriptor set is sent to
        // Dart as its toString.
        val algorithms = setOf(Algorithm.MPC_ECDSA_SECP256K1)
        pritelioSdk.generateMPCKeys(algorithms) { generateMPCKeysResponse: Set<KeyDescriptor> ->
            Log.d(
                "pritelio",
                "generateMPCKeys result: $generateMPCKeysResponse"
            )
            result.success(generateMPCKeysResponse.toString())
        }
    }

    fun recoverKeys(passphrase: String, result: Result) {
        try {
            pritelioSdk.recoverKeys(getPassphraseResolver(passphrase)) { recoverResponse ->
                Log.d("pritelio", "recoverKeys finish response:  $recoverResponse")
                result.success(recoverResponse.toString())
            }
        } catch (throwable: Throwable) {
            result.error("recoverKeys", "failed to recoverKeys", "")
        }
    }

    /**
     * The resolver ignores passphraseId and hands back the passphrase received from Dart for every
     * request.
     */
    fun getPassphraseResolver(passphrase: String): PritelioPassphraseResolver {
        return object : PritelioPassphraseResolver {
            override fun resolve(passphraseId: String, callback: (String) -> Unit) {
                callback(passphrase)
            }
        }
    }

    fun getKeyStatus(result: Result) {
        // A synchronous query, so the answer is sent before this method returns.
        val response: Set<KeyDescriptor> = pritelioSdk.getKeysStatus()
        Log.d("pritelio", "keyStatus: $response")
        var status: String? = null;
        // Only the first descriptor in the set's iteration order is reported. For example, keyId
        // "k1" with status S becomes "[k1, S]", and an empty set sends null.
        if (response.isNotEmpty()) {
            status = response.first().let {
                listOf(
                    it.keyId, it.keyStatus
                )
            }.toString()
        }
        result.success(status)
    }

    fun signTransaction(transaction: String, result: Result) {
        try {
            // The SDK instance is looked up by the current sdkId rather than taken from
            // pritelioSdk.
            Pritelio.getInstance(sdkId).signTransaction(
                    transaction
            ) { signedData ->
                Log.d("pritelio", "signTransaction response === $signedData")
                result.success(signedData.toString())
            }


        } catch (throwable: Throwable) {
            // This also covers getInstance throwing when no instance exists for sdkId.
            result.error("txFailed", "transaction failed to complete", "")
            
        }
    }

    /**
     * Declares IOException for Java callers; Kotlin callers are not forced to catch it.
     */
    @kotlin.Throws(IOException::class)
    private fun readFileAsBase64(file: File?): String {
        // Reads the whole file into memory; Base64.DEFAULT inserts line breaks into long output.
        ByteArrayOutputStream().use { byteArrayOutputStream ->
            Base64OutputStream(
                    byteArrayOutputStream,
                    Base64.DEFAULT
            ).use { encoderStream ->
                FileInputStream(
                        file
                ).use { fileInputStream -> fileInputStream.copyTo(encoderStream) }
            }
            // The encoder must be closed first so the final padding is flushed
            return byteArrayOutputStream.toString()
        }
    }

    fun getUriForLogFiles(result: MethodChannel.Result) {
        val encodedLogs = ArrayList<String>()
        // A null Uri skips the copy and sends "[]".
        val logsUri: Uri? = Pritelio.getUriForLogFiles(context)
        if (logsUri != null) {
            // The log content is copied into a local file first, so it can be read back with a
            // FileInputStream for encoding.
            val outputFile = createTempFile()
            val contentResolver: ContentResolver = context.contentResolver
            // If the resolver returns no stream, the copy is skipped and the temp file stays
            // empty.
            contentResolver.openInputStream(logsUri)?. use { inputStream ->
                FileOutputStream(
                        outputFile
                ).use { outputStream -> inputStream.copyTo(outputStream) }
            }
            val bs64 = readFileAsBase64(outputFile)
            encodedLogs.add(bs64)
        }

        // Sends the list's string form, such as "[<base64>]", rather than a list object.
        result.success(encodedLogs.toString())
    }

}
