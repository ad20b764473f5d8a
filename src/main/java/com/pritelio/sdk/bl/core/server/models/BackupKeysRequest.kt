/*
 * Request named backup_keys that sends headers and BackupKeyBody params, with a 30-second timeout
 * from RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@Keep
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
class BackupKeysRequest(headers: HashMap<String, String>, params: List<BackupKeyBody>) : Request("backup_keys", headers, params)
