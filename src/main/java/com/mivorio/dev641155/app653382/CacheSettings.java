package com.mivorio.dev641155.app653382;

import android.os.Environment;

/**
 * Settings of the audio cache, read by AudioCacheService and the playlist screens.
 */
public final class CacheSettings {
    private CacheSettings() {
    }

    /** The cache lives on external storage, so it can be written only while that is mounted. */
    public static boolean isCacheWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Downloaded copies are kept while their files exist. */
    public static boolean isKeepCached() {
        return true;
    }

    /** Queued tracks are downloaded only when the user asks for them. */
    public static boolean isAutoDownload() {
        return false;
    }
}
