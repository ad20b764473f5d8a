/*
 * Gets the current ringer mode, which may be null, and sets a new mode, which must not be null.
 */
package com.github.calbenia.flutter_mute.domain;

import com.github.calbenia.flutter_mute.entities.RingerMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AudioManagerService {
    @Nullable RingerMode getCurrentRingerMode();
    void setRingerMode(@NotNull RingerMode ringerMode);
}
