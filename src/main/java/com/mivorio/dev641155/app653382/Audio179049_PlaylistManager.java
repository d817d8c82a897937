/*
 * Runs playlist work as a queued background service: intents with a load, expand or save action
 * are handled one at a time on a worker thread, and each outcome is announced with a broadcast. A
 * cancel intent is caught in onStartCommand, which runs outside the worker thread and can
 * therefore flag cancellation while other work is in progress. Every status change is written both
 * to the instance field and to private shared preferences, so other code can poll it through the
 * static getStatus helpers. The loaded or expanded playlist is kept in a static field, which later
 * expand and save requests read.
 */
package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179049_PlaylistManager extends IntentService {

  /**
   * Set only by a cancel intent in onStartCommand and read by the worker thread, so it is
   * volatile; nothing in the class sets it back to false.
   */
  private volatile boolean cancelled;

  /**
   * Holds the loader in use so that a cancel arriving on another thread can mark it CANCELLED.
   */
  private volatile Playlist.PlaylistLoader loader;

  /**
   * Matches the last value written to preferences by setStatus; broadcastError and the
   * PLAYLIST_NOT_LOADED broadcast read their status from here.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  private volatile Playlist.Expander expander;

  private static final String PREFS_FILE_NAME = "com.mivorio.dev641155.app653382.Audio179049.PlaylistManager";

  private static final String STATUS_KEY = "STATUS";

  /**
   * Shared by every instance of the service and by package callers: LOAD and EXPAND replace it on
   * success, while EXPAND and SAVE read it.
   */
  private static Playlist currentPlaylist;

  public Audio179049_PlaylistManager() {
    super("Audio179049_PlaylistManager");
  }

  /** Get the current playlist. */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Returns null on a cancel, failure, stale data, a missing file or an I/O error, and sets the
   * matching status for each of these except the cancel. Only a full success returns a playlist
   * and sets FRESH.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
    Playlist playlist = null;
    try {
      loader = new Playlist.PlaylistLoader();
      if (loader == null) {
        return null;
      }

      final long loadStartMillis = System.currentTimeMillis();
      // The loader is stored in the field before this call, so a cancel can reach it while it
      // runs.
      loader.load(this, filename);
      // A cancel returns without setting a status, so it stays whatever the caller last set; a
      // failure sets ERROR_LOADING.
      if (loader.isCancelled() || loader.hasFailed()) {
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
      }

      // Age of the stored playlist relative to when loading began
      final long ageMillis = loadStartMillis - loader.timestamp;
      // A maxAgeMillis of zero or less skips the age check, so any stored playlist is accepted.
      if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
        setStatus(PlaylistStatus.STALE);
        return null;
      }

      playlist = loader.toPlaylist(this);
      setStatus(PlaylistStatus.FRESH);
    } catch (final FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (final IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    return playlist;
  }

  /** Get the current playlist status. */
  static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // The stored name must match a PlaylistStatus constant, because valueOf throws on any other
    // string.
    final SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(STATUS_KEY)) {
        status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  /** Set the current playlist instance. */
  static void setCurrentPlaylist(final Playlist playlist) {
    Audio179049_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * A null playlist, or a null or empty filename, is reported as ERROR_SAVING with an error
   * broadcast before any loader is made.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }

    setStatus(PlaylistStatus.SAVING);
    // A new loader that wraps the playlist replaces the field, so a cancel now targets the save
    // rather than any earlier load.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }

    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);

      // Broadcast an intent letting everyone know we've saved
      final Intent savedIntent = new Intent();
      savedIntent.setAction("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.broadcast.PLAYLIST_SAVED");
      savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      savedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
      sendBroadcast(savedIntent);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * The field is set before the preference is written, so a broadcastError called right afterwards
   * sends the new status.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences settings = getSharedPreferences(PREFS_FILE_NAME, MODE_PRIVATE);
    if (settings == null) {
      return;
    }

    final SharedPreferences.Editor editor = settings.edit();
    if (editor == null) {
      return;
    }

    editor.putString(STATUS_KEY, status.name());
    // commit writes synchronously, so a getStatus call made after this returns sees the new value.
    editor.commit();
  }

  /**
   * Callers must call setStatus first, because the STATUS extra is taken from the current field.
   * The filename and the playlist id are added only when they are not null.
   */
  private void broadcastError(final String filename, final String playlistId) {
    // Broadcast an intent letting everyone know an error occurred
    final Intent errorIntent = new Intent();
    errorIntent.setAction("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.broadcast.ERROR");
    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    errorIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      errorIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      errorIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(errorIntent);
  }

  /** Get whether a playlist is expanding. */
  static boolean isExpanding(final ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  /** Get whether a playlist is loading. */
  static boolean isLoading(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING also counts as loading.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  /** Get whether a playlist is saving. */
  static boolean isSaving(final ContextWrapper contextWrapper) {
    final PlaylistStatus status = getStatus(contextWrapper);
    // EXPANDING also counts as saving, because an expand can end with a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /*
   * (non-Javadoc)
   * @see android.app.Service#onCreate()
   */
  @Override
  public void onCreate() {
    super.onCreate();
  }

  /*
   * (non-Javadoc)
   * @see android.app.Service#onDestroy()
   */
  @Override
  public void onDestroy() {
    // A loader is not marked cancelled while the status is SAVING, so a save that is running goes
    // on to finish.
    if (this.status != PlaylistStatus.SAVING) {
      if ((loader != null) && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /*
   * (non-Javadoc)
   * @see android.app.IntentService#onHandleIntent(android.content.Intent)
   */
  @Override
  protected void onHandleIntent(final Intent intent) {
    if (intent == null) {
      return;
    }

    // All the values compared below are full action strings, and an intent with any other action
    // does nothing.
    final String action = intent.getAction();
    Intent loadedIntent = null;
    if ("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.action.LOAD".equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      final String filename = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
      // With no MAX_AGE extra, playlists older than 86400000 ms (24 hours) are treated as stale.
      final long maxAgeMs = intent.getLongExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((filename == null) || "".equals(filename)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }

      final Playlist playlist = loadPlaylist(filename, maxAgeMs);
      // Checked before the result, so a cancelled load sends the ERROR broadcast with
      // CANCELLED_LOADING in place of any status that loadPlaylist set.
      if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }

      if (playlist != null) {
        // Broadcast an intent letting everyone know we've loaded
        if (playlist != null) {
          loadedIntent = new Intent();
          loadedIntent.setAction("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The loaded playlist becomes current before the broadcast is sent, so receivers can
          // read it through getCurrentPlaylist.
          Audio179049_PlaylistManager.setCurrentPlaylist(playlist);
          loadedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(loadedIntent);
        }
      } else {
        // Broadcast an intent letting everyone know the playlist wasn't loaded
        loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the reason for the failure, such as STALE, NOT_FOUND or ERROR_LOADING.
        loadedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", status.name());
        loadedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(loadedIntent);
      }
    } else if ("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.action.EXPAND".equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      // Get the current playlist
      final Playlist currentPlaylist = Audio179049_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // Kept in a local so that later error broadcasts can still name the template playlist.
      final String templateId = currentPlaylist.id;
      Playlist expanded = null;
      if (cancelled) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      } else if (currentPlaylist != null) {
        final int filesResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        final int trackTypesResId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

        final Resources resources = getResources();
        if (resources != null) {
          // Stored in the field so that a cancel can reach it while expand runs. It takes the
          // template's id and title, and the lines below copy the template's other fields onto it.
          expander = new Playlist.Expander(currentPlaylist.id, currentPlaylist.title);
          if (expander != null) {
            final String[] files = resources.getStringArray(filesResId);
            final String[] titles = resources.getStringArray(titlesResId);
            final String[] descriptions = resources.getStringArray(descriptionsResId);
            final String[] trackTypes = resources.getStringArray(trackTypesResId);

            expander.description = currentPlaylist.description;
            expander.imageUrl = currentPlaylist.imageUrl;
            expander.author = currentPlaylist.author;
            expander.link = currentPlaylist.link;
            expander.className = currentPlaylist.className;
            expander.shuffleMode = currentPlaylist.shuffleMode;
            expander.repeatMode = currentPlaylist.repeatMode;

            expanded = expander.expand(files, titles, descriptions, trackTypes).build();
          }
        }
      }

      // A cancel that arrives while expand runs is reported as CANCELLED_EXPANDING, even if an
      // expanded playlist was built.
      if ((expander != null) && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, templateId);
        return;
      }

      if (expanded == null) {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, templateId);
      } else {
        setStatus(PlaylistStatus.EXPANDED);
        if (expanded != null) {
          final Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          Audio179049_PlaylistManager.setCurrentPlaylist(expanded);
          expandedIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          sendBroadcast(expandedIntent);
        }
        final String filename = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
        // A null filename also passes this test, and savePlaylist then reports ERROR_SAVING.
        // Saving happens only when the SAVE_AFTER_EXPANDING extra is true.
        if (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
          savePlaylist(expanded, filename);
        }
      }
    } else if ("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.action.SAVE".equals(action)) {
      // Set before the null checks in savePlaylist, which replace it with ERROR_SAVING when there
      // is no current playlist or no filename.
      setStatus(PlaylistStatus.SAVING);
      final Playlist currentPlaylist = Audio179049_PlaylistManager.getCurrentPlaylist();
      final String filename = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
      savePlaylist(currentPlaylist, filename);
    } else if ("com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.action.CANCEL".equals(action)) {
      // Cancelling is handled in onStartCommand
    }
  }

  /* (non-Javadoc)
   * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
   */
  @Override
  public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs before the intent is queued for the worker thread. The flag, the loader and the
    // expander are all marked here, so the current job sees the cancel when it next checks them.
    if ((intent != null) && "com.mivorio.dev641155.app653382.Audio179049.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    // The cancel intent is still queued too, and it reaches an onHandleIntent branch that does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
