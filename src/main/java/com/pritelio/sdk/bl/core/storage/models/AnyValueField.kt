package com.pritelio.sdk.bl.core.storage.models

import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter

/**
 * A JSON value read either as a number or as a string, keeping its text
 * alongside the parsed double.
 */

data class AnyValueField(
    val string: String = "0.0",
    val double: Double = 0.0
) {
    companion object {
        val gsonTypeadapter: TypeAdapter<AnyValueField> = object: TypeAdapter<AnyValueField>() {
                override fun write(writer: JsonWriter?, field: AnyValueField?) {
                    // The text is written as a JSON string even if it was read as a number, and a
                    // null field is written as JSON null.
                    writer?.value(field?.string)
                }

                override fun read(reader: JsonReader?): AnyValueField {
                    val path: String? = reader?.path
                    return try {
                        // Gson parses both a number and a numeric string here. The text is rebuilt
                        // from the double, so 1.50 or "7" becomes "1.5" or "7.0".
                        val currentPeekDouble: Double? = reader?.nextDouble()
                        if (currentPeekDouble != null) {
                            AnyValueField(
                                string = currentPeekDouble.toString(),
                                double = currentPeekDouble
                            )
                        }
                        else {
                            val currentString: String? = reader?.nextString()
                            if (currentString != null) {
                                AnyValueField(string = currentString, double = currentString.toDouble())
                            } else {
                                AnyValueField()
                            }
                        }
                    } catch (e: Exception) {
                        // Any failure, such as null, a boolean, an object or non-numeric text,
                        // logs the path, skips the value and falls back to "0.0" and 0.0.
                        Logger.w("Expected string or double but got something else on path: $path ")
                        reader?.skipValue()
                        AnyValueField()
                    }
                }
            }
    }
}
