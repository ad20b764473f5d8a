package com.example.fireblockapp

import android.content.Context

class StringPreference(context: Context, deviceId: String, s: String, s1: String) {

    fun value(): String {
        return "deviceId"
    }

}
