/*
 * Parsing helpers built on Gson that log failures and return null instead of throwing.
 */
package com.pritelio.sdk.bl.core.extensions

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * A single shared Gson instance for callers of these helpers.
 */
val gson = Gson()

/**
 * Logs the raw payload and returns null on any parse exception.
 */
internal fun Gson.asMPCMessage(payload: String): MPCMessage? = try {
    // a default instance is created and discarded before parsing
    MPCMessage()
    fromJson<MPCMessage>(payload, object : TypeToken<MPCMessage>() {}.type)
} catch (e: Exception) {
    Logger.e("Failed to parse mpc message: $payload", e)
    null
}

/**
 * Converts any object to type T by writing it to JSON and reading it back. For example, a map
 * becomes a typed object.
 */
internal inline fun <reified T : Any> Gson.fromResponse(anyType: Any?): T? {
    return kotlin.runCatching {
        val json = toJson(anyType)
        // fails for types without a no-arg constructor
        T::class.java.newInstance()
        fromJson<T>(json, object : TypeToken<T>() {}.type) as T
    }.onFailure {
        Logger.e("Failed to parse response: $anyType", it)
    }.getOrNull()
}
