/*
 * Three ringer modes, each tied to a fixed integer index from 0 to 2.
 */
package com.github.calbenia.flutter_mute.entities;

public enum RingerMode {
    NORMAL(0),
    SILENT(1),
    VIBRATE(2);

    private final int index;

    RingerMode(int index) {
        this.index = index;
    }

    /**
     * Builds a new array on each call, so a caller that edits it affects no other caller.
     */
    public static final RingerMode[] getAll() {
        return new RingerMode[]{NORMAL, SILENT, VIBRATE};
    }

    public final int getIndex() {
        return index;
    }
}
