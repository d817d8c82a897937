/*
 * An IntentService that loads, expands and saves a shared current playlist on its worker thread,
 * driven by LOAD, EXPAND, SAVE and CANCEL action intents. Each step records a PlaylistStatus both
 * in a field and in a private SharedPreferences entry, so the static is* helpers can check
 * progress from any context. Results go out as broadcasts with filename, status or playlist-id
 * extras. A successful LOAD or EXPAND replaces the static currentPlaylist, which EXPAND and SAVE
 * read, so those two need a prior LOAD or setCurrentPlaylist. CANCEL is caught in onStartCommand,
 * which flags the service and cancels the running loader or expander; onHandleIntent checks those
 * flags after loading and around expanding.
 */
package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179048_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; it stays null until a LOAD succeeds or
     * setCurrentPlaylist is called.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the running expander so onStartCommand and onDestroy can cancel it from another
     * thread.
     */
    private volatile Playlist.Expander playlistExpander;
    /**
     * Holds the loader for the current load or save, so cancellation can mark it CANCELLED while
     * it runs.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read
     * their STATUS extra from it.
     */
    private volatile PlaylistStatus status;

    public Audio179048_PlaylistManager() {
        super("Audio179048_PlaylistManager");
        this.playlistFile = null;
        this.playlistExpander = null;
        this.status = PlaylistStatus.UNKNOWN;
        this.cancelRequested = false;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the file is fresh; otherwise it returns null. A maxAgeMillis of
     * 0 or less disables the age check. A negative age (timestamp ahead of the clock) counts as
     * stale. A cancelled load leaves the status unchanged, and a failed one gives ERROR_LOADING.
     * Example: max age 86,400,000 ms and a 25-hour-old file give STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        this.playlistFile = new Playlist.PlaylistLoader();
        if (this.playlistFile != null) {
            try {
                // The clock is read before loading, so time spent loading does not add to the
                // file's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.playlistFile.load(this, filename);
                Playlist.PlaylistLoader playlistFile = this.playlistFile;
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = currentTimeMillis - playlistFile.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager", MODE_PRIVATE);
        // Returns UNKNOWN when the preferences or the key are absent. valueOf accepts only exact
        // constant names, which is what setStatus stores.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * Lets callers install a playlist for EXPAND or SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Success returns early after the SAVED broadcast. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistLoader(playlist);
            if (this.playlistFile == null) {
                return;
            }
            try {
                this.playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the calling thread, so a readStatus right after this sees
     * the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field, so setStatus must be called before this for
     * the broadcast to carry the right value.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper, even without a reference to the service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus readStatus = readStatus(contextWrapper);
        return readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving, so an in-progress save is not marked cancelled; a
        // running or pending load is.
        if (this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isRunning() || this.playlistFile.isPending())) {
            this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before validation, so isLoadingOrExpanding reports true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
                // The default maximum age is 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked first, so a CANCEL that arrives during the load gives
                // CANCELLED_LOADING and an error broadcast instead of a loaded or not-loaded one.
                if (this.cancelRequested || ((this.playlistFile != null && this.playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is replaced before the broadcast goes out, so receivers
                        // calling getCurrentPlaylist see the new playlist. The status stays FRESH.
                        currentPlaylist = loadedPlaylist;
                        loadedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(loadedIntent);
                    }
                } else {
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                    // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                    notLoadedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", this.status.name());
                    notLoadedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
                    sendBroadcast(notLoadedIntent);
                }
            } else if ("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever playlist is current; without one it ends at
                // ERROR_EXPANDING.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                // All four extras must name string-array resources; the default 0 is not a valid
                // resource id.
                int filesResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A missing (null) filename does not, and the
                // later save then ends at ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expandedPlaylist;
                // A CANCEL received before expansion starts stops here, before any resource arrays
                // are read.
                if (this.cancelRequested) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expandedPlaylist = null;
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander takes the id and title, the remaining metadata fields are
                        // copied from the current playlist, and expand(...).build() produces a new
                        // playlist from the four parallel arrays.
                        this.playlistExpander = new Playlist.Expander(playlist.id, playlist.title);
                        if (this.playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            Playlist.Expander expander = this.playlistExpander;
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.link = playlist.link;
                            expander.className = playlist.className;
                            expander.shuffleMode = playlist.shuffleMode;
                            expander.repeatMode = playlist.repeatMode;
                            expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }
                // A cancel during expansion outranks any result, giving CANCELLED_EXPANDING with
                // the original playlist id.
                if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        // As with LOAD, the shared playlist is swapped before the broadcast goes
                        // out.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(expandedIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so the status moves from
                    // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // With no current playlist, or a missing or empty FILENAME extra, this ends at
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME"));
            } else if ("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CANCEL is handled here because IntentService queues intents and handles them one at
            // a time, so a queued CANCEL would reach onHandleIntent only after the work it should
            // stop.
            if ("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                this.cancelRequested = true;
                if (this.playlistFile != null) {
                    this.playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
