package com.pritelio.sdk.bl.core.server.polling

import com.pritelio.sdk.bl.core.mpc.MPCMessage
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/**
 * Polls the repository in an endless loop on dispatcher. These flows are cold, so each collection
 * starts its own loop.
 */
internal class CoroutinePoller(
    val repository: DataRepository,
    val dispatcher: CoroutineDispatcher
) : Poller {

    private var closed = false

    // after an unsuccessful response, wait before polling again
    private val pollDelayMillis: Long = 5000

    /**
     * Emits one value per poll: the body on success, or null when the call threw or returned no
     * body.
     */
    override fun pollAddDeviceMessages(): Flow<AddDeviceSetupMessage?> {
        return flow {
            while (true) {
                if (closed) {
                    close()
                    break
                } else {
                    val responseMessage = repository.pollAddDeviceMessage()
                    emit(responseMessage?.body()) // could be null message if API call was unsuccessful
                    // if got error or no response, wait until next poll attempt
                    if (responseMessage?.isSuccessful != true) {
                        delay(pollDelayMillis)
                    }
                }
            }
        }.flowOn(dispatcher)
    }

    override fun pollMessages(): Flow<MPCMessage?> {
        return flow {
            while (true) {
                if (closed) {
                    close()
                    break
                } else {
                    val responseMessage = repository.pollMPCMessage()
                    emit(responseMessage?.body()) // could be null message if API call was unsuccessful
                    // if got error or no response, wait until next poll attempt
                    if (responseMessage?.isSuccessful != true) {
                        delay(pollDelayMillis)
                    }
                }
            }
        }.flowOn(dispatcher)
    }

    override fun close() {
        dispatcher.cancel()
        closed = true
    }

}
