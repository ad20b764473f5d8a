/*
 * Builds the enroll_player server request from headers and a list of PlayerBody entries, marked
 * with a 30-second timeout and kept from shrinking by @Keep.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(30, TimeUnit.SECONDS)
@Keep
internal class EnrollPlayerRequest internal constructor(
    headers: HashMap<String, String>,
    params: List<PlayerBody>
) :
    Request("enroll_player", headers, params)
