/*
 * Builds the get_service_certificates call, whose params are ServiceNames values rather than
 * strings, handing them and the headers to Request with a 30-second timeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class GetServicesCertificatesRequest internal constructor(headers: HashMap<String, String>, params: List<ServiceNames>) :
    Request("get_service_certificates", headers = headers, params = params)
