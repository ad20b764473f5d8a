/*
 * Wraps three server calls made on behalf of one device: acknowledging a message, polling for an
 * add-device setup message and polling for an MPC message. Each call builds an Api client from the
 * device's stored data via StorageManager and sends the constructor's id in an
 * MPCMessageRequestBody. The poll methods hand back the raw Response, or null when anything is
 * thrown, while the ack call only logs its outcome.
 */
package com.pritelio.sdk.bl.core.server.polling

import android.content.Context
import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.Api
import com.pritelio.sdk.bl.core.server.Response
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import com.pritelio.sdk.bl.core.server.models.MPCMessageRequestBody
import com.pritelio.sdk.bl.core.storage.StorageManager
import com.pritelio.sdk.bl.logger.Logger

class DataRepository(
    val context: Context,
    val deviceId: String,
    val id: String,
) {
    suspend fun ackMPCMessage() {
        Logger.i("calling ackMPCMessage API")
        try {
            // An empty id ends the ack early with a warning and no request; the poll methods send
            // the id without this check.
            if (id.isEmpty()) {
                Logger.w("$deviceId - Failed to call ackMPCMessage API, missing message id")
                return
            }
            val ackResponse = Api.with(StorageManager.get(context, deviceId))
                .ackMPCMessage(MPCMessageRequestBody(id))
                .execute()
            Logger.i("$deviceId - got response from ackMPCMessage rest API code:${ackResponse.code()}, isSuccessful:${ackResponse.isSuccessful}, id:$id")
        } catch (t: Throwable) {
            Logger.w(t, "$deviceId - Failed to call ackMPCMessage API, id:$id")
        }
    }

    suspend fun pollAddDeviceMessage(): Response<AddDeviceSetupMessage>? {
        Logger.d({ "calling pollAddDeviceMessage API" })
        return try {
            val addDeviceSetupResponse = Api
                .with(StorageManager.get(context, deviceId))
                .pollAddDeviceMessage(MPCMessageRequestBody(id)).execute()
            Logger.i("$deviceId - got response from poll rest API code:${addDeviceSetupResponse.code()}, isSuccessful:${addDeviceSetupResponse.isSuccessful}, id:$id")

            // Returned whether or not the code was successful; callers check isSuccessful
            // themselves.
            addDeviceSetupResponse
        } catch (t: Throwable) {
            Logger.w(t, "$deviceId - Failed to call poll API, id:$id")
            // Null here marks a thrown failure, distinct from a server reply carrying an error
            // code.
            null
        }
    }

    suspend fun pollMPCMessage(): Response<MPCMessage>? {
        Logger.d({ "calling pollMPCMessage API" })
        return try {
            val mpcMessageResponse = Api.with(StorageManager.get(context, deviceId))
                .pollMPCMessage(MPCMessageRequestBody(id)).execute()
            Logger.i("$deviceId - got response from pollMPCMessage rest API code:${mpcMessageResponse.code()}, isSuccessful:${mpcMessageResponse.isSuccessful}, id:$id")

            mpcMessageResponse
        } catch (t: Throwable) {
            Logger.w(t, "$deviceId - Failed to call pollMPCMessage API, id:$id")
            null
        }
    }
}
