/*
 * Loads the native jsonc library on first use of JsonC, then extracts payload strings from JSON
 * bytes natively.
 */
package com.pritelio.jsonc

class JsonC {
    companion object {

        init {
            System.loadLibrary("jsonc")
        }
    }

    external fun getPayloadFromJsonData(jsonData: ByteArray): String
}
