/*
 * Fixes the method name "send_mpc_public_keys" and takes BackupKeyBody items as params; headers
 * and params pass unchanged to Request, with a 30-second RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@RequestTimeout(
    timeout = 30,
    unit = TimeUnit.SECONDS
)
@Keep
class SendMPCPublicKeysRequest(
    headers: HashMap<String, String>,
    params: List<BackupKeyBody>
) : Request(
    method = "send_mpc_public_keys",
    headers = headers,
    params = params
)
