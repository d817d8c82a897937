/*
 * Lookups for an unknown uri return defaults: NONE, false, "" or an empty CacheItem. setStatus and
 * setPath create an entry through add, while setProgress and setDownloaded change only an existing
 * one, so a new uri needs one of the first two before the others take effect. toJson and fromJson
 * write and read the same four fields per uri, and the parcel methods reuse them.
 */
package com.mivorio.dev641155.app653382;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The audio cache index: a CacheItem for each remote uri. It travels to AudioCacheSaver and back
 * from AudioCacheLoader as a Parcelable, and is stored as JSON. Screens read it from their
 * background tasks, so every access is synchronized.
 */
public class AudioCacheMap implements AudioCache, Parcelable {
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private AudioCache.Listener listener;

    public AudioCacheMap() {
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        return items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null && item.downloaded;
    }

    @Override
    public synchronized CacheItem.Status getStatus(String fromUri) {
        CacheItem item = items.get(fromUri);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /** A copy, so a caller's reads are not changed under it. */
    @Override
    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown uri gets a fresh CacheItem.empty() that is not stored, so changing it adds no
        // entry.
        return item != null ? item.copy() : CacheItem.empty();
    }

    @Override
    public synchronized String getPath(String fromUri) {
        CacheItem item = items.get(fromUri);
        // A stored entry whose path is null also yields "".
        return item != null && item.path != null ? item.path : "";
    }

    @Override
    public String getFileName(String fromUri) {
        // Takes the last name part of the stored path, so "/sdcard/x/a.mp3" gives "a.mp3". An
        // unknown uri gives the name of an empty path, which is "".
        return new File(getPath(fromUri)).getName();
    }

    /** The uri's hash keeps two tracks with the same file name apart. */
    @Override
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        // Characters other than letters, digits, dot, underscore and dash become underscores, so a
        // last segment of "My Song!.mp3" gives "_My_Song_.mp3". A uri with no path segment gives
        // no suffix.
        name = name != null ? "_" + name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        // The file name is the hex of fromUri.hashCode() followed by that suffix, placed inside
        // getCachePath(). Nothing is created on disk.
        return new File(getCachePath(), Integer.toHexString(fromUri.hashCode()) + name).getPath();
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev641155.app653382/cache").getPath();
    }

    @Override
    public synchronized void setProgress(String fromUri, int progress) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.progress = progress;
        }
    }

    @Override
    public void setProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        // Status goes first because setStatus adds a missing entry and setProgress ignores one.
        // The two calls take the lock separately, so another thread can see the new status before
        // the new progress.
        setStatus(fromUri, status);
        setProgress(fromUri, progress);
    }

    /** Adds the uri if it has no entry; the listener hears of each change. */
    @Override
    public void setStatus(String fromUri, CacheItem.Status status) {
        // The listener is read under the lock but called after the lock is released, and only when
        // the status really changed, so setting the same status twice notifies once.
        AudioCache.Listener notify = null;
        synchronized (this) {
            CacheItem item = add(fromUri);
            if (item.status != status) {
                item.status = status;
                notify = listener;
            }
        }
        if (notify != null) {
            notify.onStatusChanged(fromUri, status);
        }
    }

    /** Adds the uri if it has no entry. */
    @Override
    public synchronized void setPath(String fromUri, String path) {
        add(fromUri).path = path;
    }

    @Override
    public synchronized void setDownloaded(String fromUri, boolean downloaded) {
        CacheItem item = items.get(fromUri);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    @Override
    public synchronized void setListener(AudioCache.Listener listener) {
        this.listener = listener;
    }

    /**
     * Not synchronized itself: setStatus and setPath call it while holding the lock, and fromJson
     * calls it on a map that no other thread has yet.
     */
    private CacheItem add(String fromUri) {
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(fromUri, item);
        }
        return item;
    }

    /**
     * The listener is not written, so a map rebuilt by fromJson or from a parcel starts without
     * one.
     */
    final synchronized String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("status", item.status.name())
                    .put("downloaded", item.downloaded).put("path", item.path)
                    .put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject entry = json.getJSONObject(uri);
            CacheItem item = map.add(uri);
            // Each entry must hold all four keys with the right types, or org.json's getters throw
            // JSONException and the whole parse fails.
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
            item.downloaded = entry.getBoolean("downloaded");
            item.path = entry.getString("path");
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the same JSON text as the index file. */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        try {
            out.writeString(toJson());
        } catch (JSONException e) {
            // writeToParcel cannot throw a checked exception, so a JSON failure is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            try {
                return fromJson(in.readString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
