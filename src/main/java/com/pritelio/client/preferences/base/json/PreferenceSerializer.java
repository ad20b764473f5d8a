package com.pritelio.client.preferences.base.json;

import org.jetbrains.annotations.NotNull;

public interface PreferenceSerializer<T>  {
    @NotNull
    String serialize(T value);

    /**
     * Input must be non-null, while serialize must never return null.
     */
    T deserialize( @NotNull String value);

}
