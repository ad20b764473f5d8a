/*
 * Request for method "stop_mpc_key_setup" that sends headers and a list of StopMpcKeySetupBody
 * params, annotated with a 30-second RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep

import com.pritelio.sdk.bl.core.server.RequestTimeout

import java.util.HashMap
import java.util.concurrent.TimeUnit

@Keep
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
class StopMpcKeySetupRequest(
    headers: HashMap<String, String>,
    params: List<StopMpcKeySetupBody>
) : Request(method = "stop_mpc_key_setup", headers, params)
