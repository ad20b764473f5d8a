package com.pritelio.sdk

import android.content.Context
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.pritelio.sdk.keys.PritelioKeyStorage
import com.pritelio.sdk.messages.PritelioMessageHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

/**
 * The host of one device for SDK tests: the device's providers, the environment settings on the
 * backend stand-in's CA, and the device's message handler, which hands each request to the backend
 * stand-in on a worker thread, as a network would (or answers an error while [fails]), and keeps it
 * in [requests].
 */
internal class BackendHost(val deviceId: String = Pritelio.generateDeviceId()) : PritelioMessageHandler {
    val requests = CopyOnWriteArrayList<JsonObject>()
    @Volatile var fails = false

    init {
        standin.keystore.HostProviders.install()
        standin.backend.BackendSettings.install()
    }

    fun initialize(context: Context, options: PritelioOptions = PritelioOptions.Builder().build()): Pritelio =
        Pritelio.initialize(context, deviceId, this, keyStorage, options)

    fun methods(): List<String> = requests.map { it["method"].asString }

    override fun handleOutgoingMessage(request: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        requests += JsonParser.parseString(request).asJsonObject
        network.execute { onSuccess(if (fails) """{"error":{"code":500,"message":"unavailable"}}""" else standin.backend.handle(request, deviceId)) }
    }

    private val network = Executors.newCachedThreadPool()

    private val keyStorage = object : PritelioKeyStorage {
        private val stored = ConcurrentHashMap<String, ByteArray>()
        override fun store(data: Map<String, ByteArray>, result: (Map<String, Boolean>) -> Unit) = result(data.mapValues { stored[it.key] = it.value; true })
        override fun contains(keys: Set<String>, result: (Map<String, Boolean>) -> Unit) = result(keys.associateWith { stored.containsKey(it) })
        override fun load(keys: Set<String>, result: (Map<String, ByteArray>) -> Unit) = result(keys.mapNotNull { k -> stored[k]?.let { k to it } }.toMap())
        override fun remove(keys: Set<String>, result: (Map<String, Boolean>) -> Unit) = result(keys.associateWith { stored.remove(it) != null })
    }
}
