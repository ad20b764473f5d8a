/*
 * Key states for Gson, where each constant reads and writes as its own name, such as "READY".
 */
package com.pritelio.sdk.bl.core.storage.models;

import com.google.gson.annotations.SerializedName;

public enum KeyStatus {
    @SerializedName("READY")
    READY,
    @SerializedName("WAITING_FOR_DEVICE")
    WAITING_FOR_DEVICE,
    @SerializedName("UPLOADED_BY_CLIENT")
    UPLOADED_BY_CLIENT;
}
