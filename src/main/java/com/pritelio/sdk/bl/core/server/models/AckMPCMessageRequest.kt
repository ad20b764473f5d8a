/*
 * Request named ack_mpc_msg that carries MPC message request bodies as params, with a 30-second
 * timeout set through RequestTimeout.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.concurrent.TimeUnit

@Keep
@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
internal class AckMPCMessageRequest(headers: HashMap<String, String>, params: List<MPCMessageRequestBody>) : Request("ack_mpc_msg", headers, params)
