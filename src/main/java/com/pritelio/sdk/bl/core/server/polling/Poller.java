/*
 * Supplies two Kotlin Flow streams, one of MPCMessage and one of AddDeviceSetupMessage, and
 * declares a close method on the same poller.
 */
package com.pritelio.sdk.bl.core.server.polling;

import com.pritelio.sdk.bl.core.mpc.MPCMessage;
import com.pritelio.sdk.bl.core.server.models.AddDeviceSetupMessage;

import kotlinx.coroutines.flow.Flow;

import org.jetbrains.annotations.NotNull;

public interface Poller {

    @NotNull
    Flow<MPCMessage> pollMessages();

    @NotNull
    Flow<AddDeviceSetupMessage> pollAddDeviceMessages();

    void close();

}
