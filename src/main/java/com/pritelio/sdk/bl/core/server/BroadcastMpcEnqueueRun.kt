/*
 * Runs one broadcast MPC call and reports the outcome: a successful response goes to onResponse,
 * and anything else goes to onFailure with no error attached.
 */
package com.pritelio.sdk.bl.core.server

import com.pritelio.sdk.bl.core.server.models.BroadcastMPCMessageResponse

internal class BroadcastMpcEnqueueRun(
    private val call: BroadcastMPCMessageServiceCall,
    val callback: Callback<BroadcastMPCMessageResponse>,
) {
    suspend fun run() {
        val response = call.execute()
        if (response.isSuccessful) {
            callback.onResponse(response)
        } else {
            callback.onFailure(null)
        }
    }
}
