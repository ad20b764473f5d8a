/*
 * Lazily creates one shared SignInUtil, with a locked second check in getInstance; getIdToken
 * always returns a fixed value.
 */
package com.selriro.pritelio_ncw_sdk

import android.content.Context

class SignInUtil {

    companion object {
        private var instance: SignInUtil? = null

        fun getInstance(): SignInUtil =
            instance ?: synchronized(this) {
                instance ?: SignInUtil().also { instance = it }
            }
    }

    suspend fun getIdToken(context: Context): String? {
        return ""
    }
}
