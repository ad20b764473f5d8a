/*
 * Gson adapter that writes through a delegate unchanged but, on read, lets a wrapping single-key
 * JSON object stand in for its inner value.
 */
package com.pritelio.sdk.bl.core.mpc

import com.google.gson.JsonElement
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter

class ValuedTypeAdapter<T>(private val delegateAdapter: TypeAdapter<T>, private val jsonAdapter: TypeAdapter<JsonElement>) : TypeAdapter<T>() {
    override fun write(out: JsonWriter, value: T) {
        delegateAdapter.write(out, value)
    }

    override fun read(input: JsonReader): T {
        val jsonElement: JsonElement
        if (input.peek() == JsonToken.BEGIN_OBJECT) {
            jsonElement = jsonAdapter.read(input)
            val jsonObject = jsonElement.asJsonObject
            // An object with a single entry is unwrapped to that entry's value
            val value =
                if (jsonObject.entrySet().size == 1){
                     jsonObject
                }else {
                     // An empty object or one with two or more entries yields null here, which
                     // skips elementAt(0) and falls back to the whole object, so {"a":1,"b":2}
                     // stays as is.
                     null
                }?.get(jsonObject.keySet().elementAt(0)) ?: jsonElement

            return delegateAdapter.fromJsonTree(value)
        }

        // Non-object tokens such as numbers, strings or arrays go straight to the delegate.
        return delegateAdapter.read(input)
    }

}
