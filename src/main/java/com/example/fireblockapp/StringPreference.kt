/*
 * value() returns the fixed text deviceId, and the constructor arguments are not kept.
 */
package com.example.fireblockapp

import android.content.Context

class StringPreference(context: Context, deviceId: String, key: String, defaultValue: String) {

    fun value(): String {
        return "deviceId"
    }

}
