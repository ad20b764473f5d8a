/*
 * Cleans stored JSON text before parsing and builds Gson types from a value's static type.
 */
@file:JvmName("JsonSerializerKt")

package com.pritelio.client.preferences.preferences

import com.pritelio.logger.Logger
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

fun String.validJsonString() =
    if (!this.startsWith("{") || this.lastIndexOf("}") == this.length - 1) this else {
        Logger.w("value.count:" + this.length + ", lastIndexOf}:" + this.lastIndexOf("}"))
        this.substring(0, this.lastIndexOf("}") + 1).trim()
            .also { Logger.w("validJson.count:" + it.length) }
    }


inline fun <reified T> type(obj: T): Type {
    return object : TypeToken<T>() {}.type
}

inline fun <reified T> typeToken(obj: T): TypeToken<T> {
    return object : TypeToken<T>() {}
}
