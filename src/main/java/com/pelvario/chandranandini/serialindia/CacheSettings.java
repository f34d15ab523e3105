package com.pelvario.chandranandini.serialindia;

import android.os.Environment;

/**
 * Static switches of the audio cache.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** Downloaded files are kept. */
    public static boolean isCachingEnabled() {
        return true;
    }

    /** QUEUED items are not downloaded automatically. */
    public static boolean isAutoDownloadEnabled() {
        return false;
    }

    /** External storage is mounted writable. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
