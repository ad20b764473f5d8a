/*
 * Is the base of every request type shown: each subclass fixes the method name and passes in
 * headers and params, and toJson serializes all three as one JSON object.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import com.pritelio.sdk.bl.logger.Logger
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import java.util.concurrent.TimeUnit

@RequestTimeout(
    timeout = 30,
    unit = TimeUnit.SECONDS
)
@Keep
abstract class Request(
    @SerializedName("method")
    val method: String,
    @SerializedName("headers")
    val headers: HashMap<String, String>,
    @SerializedName("params")
    var params: List<Any>? = ArrayList()
) {
    /**
     * Logs any Throwable from Gson and returns null instead, so callers must check for null before
     * sending.
     */
    fun toJson(gson: Gson): String? {
        return try {
            gson.toJson(this)
        } catch (t: Throwable) {
            Logger.e("Failed to convert request to json", t)
            null
        }
    }

    override fun toString(): String {
        return "Request(method='$method', headers=$headers, params=$params)"
    }
}
