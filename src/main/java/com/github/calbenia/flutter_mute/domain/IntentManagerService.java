/*
 * Reports whether access is granted and opens a settings screen from a given context.
 */
package com.github.calbenia.flutter_mute.domain;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface IntentManagerService {
    boolean isAccessGranted();
    void launchSettings(@NotNull Context context);
}
