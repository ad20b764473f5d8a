/*
 * Extension helpers for moving values in and out of Android Bundles. Each helper returns the
 * receiver Bundle, so calls can be chained.
 */
package com.pritelio.sdk.bl.core.extensions

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import java.io.Serializable

/**
 * Chooses the typed setter from the runtime type, testing the branches top to bottom.
 */
fun Bundle.put(key: String, o: Any?): Bundle = this.apply {
    // A null value or an unsupported type matches no branch, so the key is silently left unset.
    when (o) { // type is smart casted to right type here
        is String -> putString(key, o)
        is Serializable -> putSerializable(key, o)
        is Int -> putInt(key, o)
        is Long -> putLong(key, o)
        is Parcelable -> putParcelable(key, o)
        is IntArray -> putIntArray(key, o)
        is LongArray -> putLongArray(key, o)
        is Bundle -> putBundle(key, o)
        is CharArray -> putCharArray(key, o)
        is Boolean -> putBoolean(key, o)
        else -> {
            // ignored
        }
    }
}

inline fun <reified T : Serializable> Bundle.serializable(key: String): T? {
    // On API 33 and above, the typed getter is used. Older versions fall back to the deprecated
    // getter with a safe cast, which gives null when the stored type differs.
    return if (Build.VERSION.SDK_INT >= 33) {
        getSerializable(key, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getSerializable(key) as? T
    }
}

/**
 * Infix form that copies every entry of the given bundle into the receiver, replacing values under
 * matching keys.
 */
infix fun Bundle.putBundleContent(bundle: Bundle): Bundle = this.apply {
    putAll(bundle)
}
