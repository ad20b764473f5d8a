/*
 * Wraps the single AudioManager passed to the constructor, which both methods use, so reads and
 * writes go to the same platform service. Each method is a switch that translates one way between
 * the three RingerMode values and the platform's ringer constants.
 */
package com.github.calbenia.flutter_mute.data;

import android.media.AudioManager;

import com.github.calbenia.flutter_mute.domain.AudioManagerService;
import com.github.calbenia.flutter_mute.entities.RingerMode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads and sets the device's ringer mode, mapping Android's ringer constants to RingerMode and back.
 */
public class AudioManagerServiceImpl implements AudioManagerService {
    private final AudioManager audioManager;

    public AudioManagerServiceImpl(@NotNull AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    /**
     * Null when the device reports a ringer mode that RingerMode does not know.
     */
    @Override
    public @Nullable RingerMode getCurrentRingerMode() {
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_NORMAL:
                return RingerMode.NORMAL;
            case AudioManager.RINGER_MODE_SILENT:
                return RingerMode.SILENT;
            case AudioManager.RINGER_MODE_VIBRATE:
                return RingerMode.VIBRATE;
            default:
                return null;
        }
    }

    @Override
    public void setRingerMode(@NotNull RingerMode ringerMode) {
        // Each case passes the matching platform constant. A RingerMode constant other than these
        // three matches no case, so the call leaves the ringer as it was.
        switch (ringerMode) {
            case NORMAL:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                break;
            case SILENT:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                break;
            case VIBRATE:
                audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                break;
        }
    }
}
