/*
 * Storage hooks for byte values keyed by strings. Each method takes either a map of data or a set
 * of keys and answers through a callback with a map keyed the same way. store, contains and remove
 * report a Boolean for each key, while load returns the bytes for each key.
 */
package com.pritelio.sdk.keys;

import androidx.annotation.Keep;

import java.util.Map;
import java.util.Set;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.NotNull;

@Keep
public interface PritelioKeyStorage {
    void store(
            @NotNull Map<String, byte[]> data,
            @NotNull Function1<? super Map<String, Boolean>, Unit> result);
    void contains(
            @NotNull Set<String> keys,
            @NotNull Function1<? super Map<String, Boolean>, Unit> result);
    void load(
            @NotNull Set<String> keys,
            @NotNull Function1<? super Map<String, byte[]>, Unit> result);
    void remove(
            @NotNull Set<String> keys,
            @NotNull Function1<? super Map<String, Boolean>, Unit> result);
}
