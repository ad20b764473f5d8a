package com.github.calbenia.flutter_mute.utils;

/**
 * The errors the plugin replies with; errorDetails is sent to the Flutter side as the error's details.
 */
public enum ErrorUtil {
    ServiceUnavailable("The ringer mode service is not available on the current device"),
    InvalidPermission("Notification policy access is not granted; ask the user to allow it in the settings");

    private final String errorDetails;

    ErrorUtil(String errorDetails) {
        this.errorDetails = errorDetails;
    }

    public final String getErrorDetails() {
        return errorDetails;
    }
}
