package com.pritelio.sdk.bl.core.utils

import android.util.Base64

object Base64Utils {
    /**
     * Decodes base64url text as JWT segments carry it; trailing padding may be present or left
     * out.
     */
    @JvmStatic
    fun decodeUrlSafe(value: String): ByteArray = Base64.decode(value, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
}
