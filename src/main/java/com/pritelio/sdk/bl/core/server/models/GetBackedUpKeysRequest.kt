/*
 * Builds the get_backed_up_keys request from headers alone, with no parameters, under a 30-second
 * timeout and kept by @Keep.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(30, TimeUnit.SECONDS)
@Keep
internal class GetBackedUpKeysRequest internal constructor(headers: HashMap<String, String>) :
    Request("get_backed_up_keys", headers)
