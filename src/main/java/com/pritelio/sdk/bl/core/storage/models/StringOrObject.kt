package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/*
A workaround as gson doesn't support parsing multi-type fields by default, so we create a custom json parser for it.
When the field in the json will be of a string type, we will parse it as a string, and when it will be of an Object type, we will parse it as an Object
 */
data class StringOrObject(
    val stringValue: String? = null,
    val objectValue: JsonObject? = null
) {
    companion object {
        val gsonTypeadapter: TypeAdapter<StringOrObject> = object : TypeAdapter<StringOrObject>() {
            override fun read(reader: JsonReader?): StringOrObject {
                // The path is read before parsing, so the warning reports where this value began.
                val path = reader?.path
                return try {
                    val json = JsonParser.parseReader(reader)
                    if (json.isJsonObject) {
                        val jsonObject = json.asJsonObject
                        return StringOrObject(objectValue = jsonObject)
                    } else {
                        // Numbers and booleans come back as text, while arrays and a JSON null
                        // yield an empty StringOrObject.
                        val stringOrObject = kotlin.runCatching {
                            val stringValue = json.asString
                            StringOrObject(stringValue = stringValue)
                        }
                        return stringOrObject.getOrNull() ?: StringOrObject()
                    }
                } catch (_: Exception) {
                    Logger.w("Expected string or object but got something else on path: $path ")
                    return StringOrObject()
                }
            }

            override fun write(writer: JsonWriter?, obj: StringOrObject?) {
                // The object form is written as an object, so it reads back the same.
                val objectValue = obj?.objectValue
                if (obj?.stringValue == null && objectValue != null && writer != null) {
                    obj.gson.toJson(objectValue, writer)
                } else {
                    writer?.value(obj?.stringValue)
                }
            }
        }
    }

    /**
     * It is declared in the body, so it takes no part in the data-class equals or hashCode.
     */
    private val gson = GsonBuilder()
        .setPrettyPrinting()
        .create()

    fun getAttribute(key: String?): String? {
        // A string value is returned whole whatever key is asked for; otherwise the member is
        // printed as pretty JSON.
        return stringValue ?: gson.toJson(objectValue?.get(key))
    }

    override fun toString(): String {
        // This prints "null" when neither value is set.
        return stringValue ?: objectValue.toString()
    }
}
