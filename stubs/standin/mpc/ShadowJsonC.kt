// Stand-in for the maker's native library jsonc: a Robolectric shadow of JsonC's external function.
package standin.mpc

import com.google.gson.JsonParser
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(className = "com.pritelio.jsonc.JsonC", isInAndroidSdk = false)
class ShadowJsonC {
    @Implementation
    fun getPayloadFromJsonData(jsonData: ByteArray): String = payloadOf(jsonData)

    companion object {
        /**
         * The "payload" member of the JSON object, written back compactly (a string member gives its
         * text, a missing one ""). These are the bytes whose inner signature the SDK checks.
         */
        @JvmStatic
        fun payloadOf(jsonData: ByteArray): String {
            val payload = JsonParser.parseString(String(jsonData, Charsets.UTF_8)).asJsonObject.get("payload") ?: return ""
            return if (payload.isJsonPrimitive && payload.asJsonPrimitive.isString) payload.asString else payload.toString()
        }
    }
}
