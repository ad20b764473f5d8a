/*
 * Converts preference values to and from JSON with a lenient Gson. A reflected Type keeps generic
 * type arguments. Before parsing, input is cut after its last closing brace.
 */
package com.pritelio.client.preferences.preferences

import androidx.annotation.Keep
import com.pritelio.client.preferences.base.json.PreferenceSerializer
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

@Keep
open class JsonSerializer<T>(private val type: Type) : PreferenceSerializer<T> {

    private val gson = GsonBuilder().setLenient().create()

    override fun deserialize(value: String): T {
        return gson.fromJson(value.validJsonString(), type)
    }

    override fun serialize(value: T): String {
        return gson.toJson(value)
    }

    @Keep
    companion object {

        @JvmStatic
        inline fun <reified T> create(): JsonSerializer<T> {
            return JsonSerializer<T>(genericType<T>())
        }

        @Keep
        inline fun <reified T> genericType(): Type {
            // The anonymous TypeToken subclass records T, which reified inlining makes concrete at
            // each call site.
            return object : TypeToken<T>() {
            }.type
        }
    }
}
