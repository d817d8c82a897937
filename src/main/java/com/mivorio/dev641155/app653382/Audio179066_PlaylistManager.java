/*
 * Runs load, expand and save requests for a shared current playlist one at a time on the
 * IntentService worker thread, and reports each outcome as a broadcast. onHandleIntent picks the
 * work by intent action. Loading reads a file through a PlaylistLoader and checks its age.
 * Expanding builds a new playlist from four string-array resources plus the current playlist's
 * metadata, and saving writes a playlist to a file. Every status change goes through setStatus
 * into private SharedPreferences, so the static getStatus and is* helpers can read it from any
 * context; a cancel intent is caught in onStartCommand, which cancels the active loader or
 * expander.
 */
package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179066_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared through getCurrentPlaylist and
     * setCurrentPlaylist; this service replaces it only after a successful load or expansion, and
     * a failure leaves the previous playlist in place.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand writes them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; broadcastError and the PLAYLIST_NOT_LOADED broadcast
     * read this field, not the preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander currently in use, kept so onStartCommand and onDestroy can cancel
     * them; each new request replaces them.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;
    private volatile Playlist.Expander playlistExpander = null;

    public Audio179066_PlaylistManager() {
        super("Audio179066_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an IOException. On cancel no
     * status is set here, so the caller's LOADING remains; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist pl = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The time is taken before load(), so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    pl = null;
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // A saved playlist older than maxAgeMilliSecs (or dated in the future) is stale
                    long playlistAge = now - playlistFile.timestamp;
                    // With the default maxAge of 86,400,000 ms, a file saved 2 hours ago (age
                    // 7,200,000) loads as FRESH and one saved 25 hours ago is STALE; a maxAge of 0
                    // or less skips the age check.
                    if (maxAgeMilliSecs > 0
                            && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                        pl = null;
                    } else {
                        pl = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException, its superclass, so a missing file reports NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    /**
     * Reads the value last committed by setStatus, so it shows the latest request's outcome even
     * after the service has stopped; it gives UNKNOWN if no status was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus rc = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev641155.app653382.Audio179066.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                rc = PlaylistStatus.valueOf(prefs.getString("STATUS", rc.name()));
            }
        }

        return rc;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Success sends
     * PLAYLIST_SAVED with the filename and returns early, while an IOException falls through to
     * the same error path, so an ERROR broadcast follows any failure.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            // Storing the loader here lets onStartCommand cancel it, but onDestroy leaves it alone
            // while status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent local = new Intent();
                local.setAction("com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.broadcast.PLAYLIST_SAVED");
                local.addCategory(Intent.CATEGORY_DEFAULT);
                local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(local);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set first and then committed synchronously, so getStatus returns the new value
     * before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.Audio179066.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra comes from the current field, so callers set the failure status before
     * calling; the filename and playlist-id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent local = new Intent();
        local.setAction("com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.broadcast.ERROR");
        local.addCategory(Intent.CATEGORY_DEFAULT);
        local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(local);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as both loading and saving, so callers that wait on either one also wait on
     * an expansion.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While a save is running the loader is not cancelled, so the write can finish; a pending
        // or running expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the read so getStatus reports it meanwhile; on cancel,
            // loadPlaylist leaves it in place and the CANCELLED_LOADING branch below overwrites
            // it.
            setStatus(PlaylistStatus.LOADING);

            Playlist pl = null;
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
            final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                pl = loadPlaylist(filename, maxAgeMilliSecs);
                // Checked after loadPlaylist returns: the service flag, the loader or the expander
                // being cancelled each make the result count as cancelled, even if a playlist was
                // read.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl != null) {
                    if (pl != null) {
                        Intent local = new Intent();
                        local.setAction("com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        local.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers can fetch it at once through getCurrentPlaylist.
                        currentPlaylist = pl;
                        local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
                        this.sendBroadcast(local);
                    }
                } else {
                    Intent local = new Intent();
                    local.setAction("com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    local.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                    local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", status.name());
                    local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
                    this.sendBroadcast(local);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist pl = null;
            // The expansion copies its id, title and other metadata from this snapshot of the
            // current playlist.
            Playlist oldPlaylist = currentPlaylist;
            String playlistId = null;
            int filesId = 0;
            int titlesId = 0;
            int descriptionsId = 0;
            int trackTypesId = 0;
            String saveFilename = null;
            boolean saveWhenDone = false;

            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                playlistId = oldPlaylist.id;
                filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the flag says; a missing (null)
                // filename still follows the flag, and savePlaylist then reports ERROR_SAVING.
                saveWhenDone = ("".equals(saveFilename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                pl = null;
                // This early check skips the resource reads when a cancel has already arrived; the
                // error broadcast carries the current playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    playlistId = (oldPlaylist == null ? null : oldPlaylist.id);
                    broadcastError(null, playlistId);
                    return;
                } else {
                    if (oldPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The expander gets the old id and title, and the lines below copy the
                            // remaining metadata, so only the track content comes from the four
                            // string arrays.
                            playlistExpander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);

                                playlistExpander.author = oldPlaylist.author;
                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.category = oldPlaylist.category;
                                playlistExpander.imageUrl = oldPlaylist.imageUrl;
                                playlistExpander.className = oldPlaylist.className;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                pl = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }
                // onStartCommand may cancel the expander during expand(), so this check comes after
                // it.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    playlistId = (oldPlaylist == null ? null : oldPlaylist.id);
                    broadcastError(null, playlistId);
                } else {
                    if (pl != null) {
                        // EXPANDED is set and broadcast before any save, so after a save the
                        // persisted status moves on to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (pl != null) {
                            Intent local = new Intent();
                            local.setAction("com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            local.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = pl;
                            local.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", pl.id);
                            this.sendBroadcast(local);
                        }
                        if (saveWhenDone) {
                            savePlaylist(pl, saveFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        playlistId = (oldPlaylist == null ? null : oldPlaylist.id);
                        broadcastError(null, playlistId);
                    }
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves whatever playlist is current at this point, to the filename from the request.
            setStatus(PlaylistStatus.SAVING);
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * IntentService calls this on the main thread for each start request, before the intent is
     * queued, so a cancel here takes effect at once instead of waiting behind the request it
     * should stop. The cancel intent is still passed to super and queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null
                && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Action names that callers put on the intents they send to this service.
     */
    static final String ACTION_LOAD = "com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev641155.app653382.Audio179066.PlaylistManager.action.CANCEL";

    /**
     * Extra keys shared by request intents and result broadcasts; the broadcast code spells the
     * same strings inline.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID";
}
