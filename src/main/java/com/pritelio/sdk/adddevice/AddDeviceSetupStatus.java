/*
 * Five stages that an add-device setup can report, kept from shrinking by @Keep.
 */
package com.pritelio.sdk.adddevice;

import androidx.annotation.Keep;

@Keep
public enum AddDeviceSetupStatus {
    PENDING_PROVISIONER, PROVISIONER_FOUND, MPC_SETUP_REQUESTED, STOPPED, COMPLETED
}
