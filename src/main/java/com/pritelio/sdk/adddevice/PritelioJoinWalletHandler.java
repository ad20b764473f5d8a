package com.pritelio.sdk.adddevice;

import org.jetbrains.annotations.NotNull;

public interface PritelioJoinWalletHandler {
    public void onRequestId(@NotNull String requestId);
    public void onProvisionerFound();

    /**
     * Implementations can delegate onProvisionerFound here to get a no-op; onRequestId has no
     * default and must be implemented.
     */
    final class DefaultImpls {
        // Default implementation: no action when a provisioner is found
        public static void onProvisionerFound(@NotNull PritelioJoinWalletHandler handler) {}
    }
}
