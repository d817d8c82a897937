package com.mivorio.dev641155.app653382;

/**
 * The audio cache index, keyed by each track's remote uri. AudioCacheMap holds it;
 * AudioCacheService serves it to its clients.
 */
public interface AudioCache {
    interface Listener {
        void onStatusChanged(String fromUri, CacheItem.Status status);
    }

    boolean hasItem(String fromUri);

    /** The uri's file was downloaded. */
    boolean isCached(String fromUri);

    CacheItem.Status getStatus(String fromUri);

    CacheItem getItem(String fromUri);

    /** Never null; "" when the uri has no path. */
    String getPath(String fromUri);

    String getFileName(String fromUri);

    /** A path in the cache directory for the uri's copy. */
    String createPath(String fromUri);

    String getCachePath();

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheItem.Status status);

    void setStatus(String fromUri, CacheItem.Status status);

    void setPath(String fromUri, String path);

    void setDownloaded(String fromUri, boolean downloaded);

    void setListener(Listener listener);
}
