/*
 * Builds the get_player_certificate call, handing the headers and a list of string params to
 * Request, with a 30-second timeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class GetPlayerCertificateRequest internal constructor(headers: HashMap<String, String>, params: List<String>) :
    Request("get_player_certificate", headers = headers, params = params)
