package com.mivorio.dev641155.app653382;

/**
 * One entry of the audio cache index: the state of a remote track's cached copy.
 */
public class CacheItem {
    public enum Status {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public Status status = Status.NONE;
    /** The file at path holds the whole track. */
    public boolean downloaded;
    /** Path of the cached copy, "" when none was made. */
    public String path = "";
    public int progress;

    /**
     * A fresh entry with no status, no path and nothing downloaded.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.status = status;
        item.downloaded = downloaded;
        item.path = path;
        item.progress = progress;
        return item;
    }
}
