package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/*
A workaround as gson doesn't support parsing multi-type fields by default, so we create a custom json parser for it.
When the field in the json will be of a string type, we will parse it as a string, and when it will be of an array type, we will parse it as an array
 */
data class StringOrArray(
    val stringValue: String? = null,
    val arrayValue: ArrayList<String>? = null,
) {
    companion object {
        val gsonTypeadapter: TypeAdapter<StringOrArray> = object : TypeAdapter<StringOrArray>() {
            override fun read(reader: JsonReader?): StringOrArray {
                // The path is read before parsing, so the warning reports where this value began.
                val path = reader?.path
                return try {
                    val json = JsonParser.parseReader(reader)
                    if (json.isJsonArray) {
                        val jsonArray = json.asJsonArray
                        val values = ArrayList<String>()
                        // Elements that cannot be read as a string, such as objects, nested arrays
                        // or null, are skipped: ["a", {}, "b"] gives [a, b], and [1] gives ["1"].
                        jsonArray.forEach {
                            kotlin.runCatching {
                                values.add(it.asString)
                            }
                        }
                        return StringOrArray(arrayValue = values)
                    } else {
                        // Numbers and booleans come back as text, while a JSON null or an object
                        // yields an empty StringOrArray.
                        val stringOrArray = kotlin.runCatching {
                            val stringValue = json.asString
                            StringOrArray(stringValue = stringValue)
                        }
                        return stringOrArray.getOrNull() ?: StringOrArray()
                    }
                } catch (_: Exception) {
                    Logger.w("Expected string or array but got something else on path: $path ")
                    return StringOrArray()
                }
            }

            override fun write(writer: JsonWriter?, obj: StringOrArray?) {
                // The array form is written as an array, so it reads back the same.
                val arrayValue = obj?.arrayValue
                if (obj?.stringValue == null && arrayValue != null && writer != null) {
                    writer.beginArray()
                    arrayValue.forEach { writer.value(it) }
                    writer.endArray()
                } else {
                    writer?.value(obj?.stringValue)
                }
            }
        }
    }

    override fun toString(): String {
        // The string form wins, and "" is returned when neither value is set.
        return stringValue ?: arrayValue?.joinToString(", ") ?: ""
    }

    /**
     * True when neither form holds anything, including an empty array.
     */
    fun isNullOrEmpty(): Boolean {
        return stringValue.isNullOrEmpty() && arrayValue.isNullOrEmpty()
    }
}
