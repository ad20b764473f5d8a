/*
 * Wraps a list of MPC broadcast messages and headers into a Request tagged broadcast_mpc_msg, and
 * carries a 30-second timeout annotation.
 */
package com.pritelio.sdk.bl.core.server.models

import androidx.annotation.Keep
import com.pritelio.sdk.bl.core.mpc.MPCBroadcastMessage
import com.pritelio.sdk.bl.core.server.RequestTimeout
import java.util.HashMap
import java.util.concurrent.TimeUnit

@RequestTimeout(timeout = 30, unit = TimeUnit.SECONDS)
@Keep
internal class BroadcastMPCMessageRequest(headers: HashMap<String, String>, params: List<MPCBroadcastMessage>) :
        Request("broadcast_mpc_msg", headers, params)
