package com.pritelio.client.preferences.base.json;

import android.content.Context;

import com.pritelio.client.preferences.base.password.PasswordCryptoPreference;

import org.jetbrains.annotations.NotNull;

public interface PreferenceFactory {
    /**
     * Declared non-null, so callers need no null check on the result.
     */
    @NotNull
    PasswordCryptoPreference getPreference(@NotNull Context context, @NotNull String preferenceFileName, @NotNull String preferenceKey);
}
