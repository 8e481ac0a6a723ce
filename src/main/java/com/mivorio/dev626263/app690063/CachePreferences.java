/*
 * Checks that external storage is mounted for reading and writing; every other state, read-only
 * included, gives false.
 */
package com.mivorio.dev626263.app690063;

import android.os.Environment;

/**
 * The device check the cache screens make before they keep or fetch files.
 */
public final class CachePreferences {
    private CachePreferences() {
    }

    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
