/*
 * Defines an upload_logs Request that carries headers and a list of UploadLogsRequestBody entries.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.concurrent.TimeUnit

/**
 * Gives this request a 30-second timeout.
 */
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
class UploadLogsRequest(
    headers: HashMap<String, String>,
    params: List<UploadLogsRequestBody>
) : Request(
    "upload_logs",
    headers,
    params
)
