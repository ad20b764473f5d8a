/*
 * Names the get_cloud_cosigner_certificate call for the Request base class, passing only the
 * caller's headers, with a 30-second timeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class GetCloudCosignerCertificateRequest internal constructor(headers: HashMap<String, String>) :
    Request("get_cloud_cosigner_certificate", headers = headers)
