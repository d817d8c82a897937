/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. onHandleIntent picks the work by intent action. Load
 * reads a file through Playlist.PlaylistLoader and rejects it when it is too old. Expand builds a
 * new playlist from the current one plus four string-array resources, and save writes the current
 * playlist to a file. The current playlist is a static field shared by all three actions, each
 * status change is written to shared preferences so other components can poll it through the
 * static helpers, and ACTION_CANCEL is handled in onStartCommand so it can stop work already
 * running on the worker thread.
 */
package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio179078_PlaylistManager extends IntentService {

    /**
     * Shared-preferences file holding the last status, so the static helpers can read it without a
     * service instance.
     */
    private static final String PREFS_FILENAME = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Success broadcasts carry CATEGORY_DEFAULT and either EXTRA_FILENAME (load, save) or
     * EXTRA_PLAYLIST_ID (expand).
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and without a cancel; its EXTRA_STATUS says why.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Sent for every failure and cancel; EXTRA_STATUS holds the status name, and the filename or
     * playlist id is added only when it is known.
     */
    public static final String BROADCAST_ERROR = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Resource ids of the string arrays read by ACTION_EXPAND; a missing extra gives 0.
     */
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Has no effect when EXTRA_FILENAME is the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum playlist age for ACTION_LOAD; zero or a negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String ACTION_EXPAND = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand; the intent still reaches the worker queue but matches no branch
     * in onHandleIntent.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.action.CANCEL";

    /**
     * Volatile because the worker thread creates these while onStartCommand and onDestroy, on the
     * main thread, cancel them.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.Expander playlistExpander;

    /**
     * In-memory copy of the last status; broadcastError and the not-loaded broadcast read it, so
     * it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by ACTION_CANCEL and never cleared in this instance, so later load and expand requests
     * to the same instance end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Static, so it outlives a single service instance; replaced after a successful load or expand
     * and read by expand and save.
     */
    private static Playlist currentPlaylist;

    public Audio179078_PlaylistManager() {
        super("Audio179078_PlaylistManager");
    }

    /**
     * These checks read the persisted status, so they work from any component without binding to
     * the service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise the stored name is mapped back
     * to the enum.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * Replaces the shared playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Cancel flags are set here because this runs on the main thread and can reach work that
     * onHandleIntent is still doing; other actions go straight on to the queue.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // After the stop, onDestroy cancels any loader or expander still pending or
                // running.
                stopSelf();
            }
        }

        // Every intent, a cancel included, is passed on so the IntentService queues it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so destruction does not cut the file write off.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * fresh enough; otherwise it returns null and the status field holds STALE, NOT_FOUND or
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // A new loader is made on each call and kept in the field so a cancel can reach it while
        // load runs.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null) {
            try {
                long loadStartMillis = System.currentTimeMillis();

                playlistStorage.load(this, filename);
                // On cancel the playlist stays null and the status stays LOADING, so the caller
                // decides what to report. A failure without an exception gives ERROR_LOADING.
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed()) {
                    // Age runs from the loader's timestamp to the start of this load. With a start
                    // of 1,000,000,000, a timestamp of 900,000,000 and the one-day default of
                    // 86,400,000, the age is 100,000,000, which is over the limit, so the status
                    // becomes STALE and no playlist is built. A timestamp later than the start
                    // gives a negative age and is also treated as stale.
                    long ageMillis = loadStartMillis - playlistStorage.timestamp;
                    if (maxAgeMillis > 0
                            && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistStorage.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (playlistStorage.hasFailed()) {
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

    /**
     * Writes the playlist to filename and broadcasts BROADCAST_PLAYLIST_SAVED; a null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage != null) {
                try {
                    playlistStorage.save(this, filename);
                    // Status is stored before the broadcast so receivers that call getStatus see
                    // SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                    // Returning here skips the error path below, which every other route falls
                    // through to.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and the preferences file; commit writes synchronously, so the stored
     * status is in place before the caller sends any broadcast.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, so callers set the failure status first.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcast);
    }

    /**
     * Runs on the worker thread, one intent at a time; each branch sets a starting status, does
     * the work, then sets a final status and broadcasts the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A missing or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // A cancel outranks any result: even a playlist that loaded is dropped and not
                    // stored when any cancel flag is set.
                    if (cancelled
                            || (playlistStorage != null && playlistStorage.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers can fetch it through
                            // getPlaylist.
                            setPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Snapshot of the shared playlist, used as the template whose metadata the
                // expanded playlist copies.
                Playlist templatePlaylist = currentPlaylist;
                if (templatePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept so the id can be reported on cancel or failure whether or not an
                    // expander was created.
                    String playlistId = templatePlaylist.id;

                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, and savePlaylist then rejects it with
                    // ERROR_SAVING; an empty filename turns saving off.
                    boolean saveAfterExpanding = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point ends the request before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, templatePlaylist.id);
                        return;
                    } else {
                        if (templatePlaylist != null) {
                            Resources res = getResources();
                            if (res != null) {
                                // Created before the arrays are read and kept in the field so a
                                // cancel from onStartCommand can reach it during expand and build.
                                playlistExpander = new Playlist.Expander(templatePlaylist.id, templatePlaylist.title);
                                if (playlistExpander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descriptions = res.getStringArray(descriptionsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the template's descriptive fields and play modes onto
                                    // the expander, so the built playlist carries them along with
                                    // the data from the four arrays.
                                    playlistExpander.description = templatePlaylist.description;
                                    playlistExpander.category = templatePlaylist.category;
                                    playlistExpander.author = templatePlaylist.author;
                                    playlistExpander.imageUrl = templatePlaylist.imageUrl;
                                    playlistExpander.className = templatePlaylist.className;
                                    playlistExpander.shuffleMode = templatePlaylist.shuffleMode;
                                    playlistExpander.repeatMode = templatePlaylist.repeatMode;
                                    expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand while expand or build
                    // runs, so this check comes first.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // On success the expanded playlist replaces the shared one before the
                        // broadcast, and the optional save then follows with its own broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setPlaylist(expandedPlaylist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcast);
                        }
                        // A failure here moves the status to ERROR_SAVING after EXPANDED has
                        // already been broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so the status reads SAVING even when the
                // inputs are rejected and it goes straight on to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }
}
