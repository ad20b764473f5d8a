package com.pritelio.client.mpcwrapper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface NativeBridge {
    /**
     * Interface fields are implicitly static final, so this always refers to the one Companion
     * built in its static block.
     */
    @NotNull
    NativeBridge.Companion companion = NativeBridge.Companion.sharedInstance;

    int getExpectedKeyCount();

    @NotNull
    String getExpectedKeysContent();

    @NotNull
    byte[] getSecureRandom(int length);

    @NotNull
    String getTenantId();

    @NotNull
    String getDBPath();

    @NotNull
    String getPrivateKey();

    long getPlayerId();

    @Nullable
    String getPublicKey(@NotNull String keyId);

    boolean deleteData(@NotNull String keyId, @NotNull String key);

    @Nullable
    byte[] loadData(@NotNull String keyId, @NotNull String key);

    boolean storeData(@NotNull String keyId, @NotNull String key, @NotNull byte[] data);

    boolean isKeyExists(@NotNull String keyId, @NotNull String key);

    void addExpectedKeyCount(@NotNull String keyId);

    /**
     * Declared non-null, so callers can read the array without a null check.
     */
    @NotNull
    boolean[] fillSigningInfo(@NotNull String keyId, int index);

    @NotNull
    boolean[] fillCMPECDSASigningInfo(@NotNull String keyId, int index);

    @NotNull
    boolean[] fillEDDSASigningInfo(@NotNull String keyId, int index);

    @Nullable
    byte[] loadKey(@NotNull String keyId);

    void destroyRefs();

    void logMessage(int level, @NotNull String message);

    public static final class Companion {
        @NotNull
        public static final String FILE_ENCRYPTION_ALIAS = "FILE_ENCRYPTION_ALIAS";
        public static final NativeBridge.Companion sharedInstance;

        @NotNull
        public final NativeBridge createEmptyNativeBridge() {
            // Creates a new instance on every call; nothing is shared between callers.
            return new NativeBridgeImpl();
        }

        @NotNull
        public final String getFILE_ENCRYPTION_ALIAS() {
            return FILE_ENCRYPTION_ALIAS;
        }


        static {
            // Runs once at class initialisation, so sharedInstance is set before any code can read
            // it.
            sharedInstance = new NativeBridge.Companion();
        }
    }
}
