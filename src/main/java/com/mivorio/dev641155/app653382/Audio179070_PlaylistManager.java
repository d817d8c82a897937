/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. Each stage writes its PlaylistStatus to a volatile
 * field and to private SharedPreferences, so other components can poll progress through the static
 * status helpers without binding to the service. The loaded or expanded playlist sits in a static
 * field shared across service instances, and expand and save both act on it, so a load or
 * setCurrentPlaylist must come first. Cancel intents are acted on in onStartCommand on the main
 * thread, flagging whichever loader or expander is in flight.
 */
package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio179070_PlaylistManager extends IntentService {

	// Status storage
	private static final String PREFS_NAME = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager";
	protected static final String PROP_STATUS = "STATUS";

	// PlaylistManager broadcasts
	protected static final String BROADCAST_ERROR = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.broadcast.ERROR";
	protected static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	protected static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.broadcast.PLAYLIST_LOADED";
	protected static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	protected static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.broadcast.PLAYLIST_SAVED";
	protected static final String EXTRA_FILENAME = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME";
	protected static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID";
	protected static final String EXTRA_STATUS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS";

	// PlaylistManager service intents
	private static final String INTENT_ACTION_CANCEL = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.action.CANCEL";
	protected static final String INTENT_ACTION_EXPAND = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.action.EXPAND";
	protected static final String INTENT_ACTION_LOAD = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.action.LOAD";
	protected static final String INTENT_ACTION_SAVE = "com.mivorio.dev641155.app653382.Audio179070.PlaylistManager.action.SAVE";

	// Intent extras
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID";
	protected static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	protected static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Static, so it outlives a single service instance within the process; null until a load
	 * succeeds or setCurrentPlaylist is called, in which case expand and save report errors.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
	 * nothing here resets it to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced at the start of every load and save so onStartCommand and onDestroy can reach the
	 * operation currently running.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.Expander expander;
	/**
	 * Kept in step with the persisted value by setStatus; broadcastError and the not-loaded
	 * broadcast read it, so setStatus must run before them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audio179070_PlaylistManager() {
		super("Audio179070_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or in error. When
	 * cancelled, the status is left as set by the caller; in error, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		fileStore = new Playlist.PlaylistLoader();
		if (fileStore != null) {
			try {
				long current = System.currentTimeMillis();
				fileStore.load(this, filename);
				if (!fileStore.isCancelled() && !fileStore.hasFailed()) {
					// Example: maxAge 86400000 and a copy saved two hours ago gives elapsed
					// 7200000, which is within range, so FRESH; a timestamp later than now gives
					// negative elapsed and is STALE unless maxAge is zero or less.
					long elapsed = current - fileStore.timestamp;
					// A max age of zero or less accepts any saved copy
					if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
						result = fileStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (fileStore.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				// Must stay ahead of the IOException catch, since FileNotFoundException is its
				// subclass; a missing file is reported as NOT_FOUND rather than an error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; a stored string that is not a
	 * PlaylistStatus constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null && settings.contains(PROP_STATUS))
			result = PlaylistStatus.valueOf(settings.getString(PROP_STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast carrying the filename, which may be null; otherwise status runs SAVING then SAVED
	 * or ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in fileStore, but onDestroy skips cancelling it while status is SAVING, so a
			// write under way is allowed to finish.
			fileStore = new Playlist.PlaylistLoader(playlist);
			if (fileStore == null) return;
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The field is set first so a following broadcast reports the new value; commit writes
	 * synchronously, so getStatus sees the change once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PROP_STATUS, status.name());
				editor.commit();
			}
		}
	}

	// Broadcasts the current status as an error
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as both loading and saving, so callers checking either one treat an expand
	 * as busy.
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
		// Cancels a pending or running loader by setting its state directly, except during a save,
		// and cancels a pending or running expander.
		if (status != PlaylistStatus.SAVING && fileStore != null)
			if (fileStore.isPending() || fileStore.isRunning()) fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (expander != null)
			if (expander.isPending() || expander.isRunning()) expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (INTENT_ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals wins over the load result, so a playlist
					// that was read is dropped and CANCELLED_LOADING is reported.
					if (cancelled || fileStore != null && fileStore.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist == null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
							// ERROR_LOADING, so receivers can tell why nothing loaded.
							result.putExtra(EXTRA_STATUS, status.name());
							result.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(result);
						} else {
							if (playlist != null) {
								Intent result = new Intent();
								result.setAction(BROADCAST_PLAYLIST_LOADED);
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before broadcasting so a receiver calling getCurrentPlaylist
								// gets the new playlist.
								currentPlaylist = playlist;
								result.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(result);
							}
						}
					}
				}
			} else if (INTENT_ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Local copy, so the rest of the expansion works on one playlist even if the
				// static field is replaced meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String originalPlaylistId = playlist.id;
					// Each of the four array ids must name a string array resource; a missing
					// extra yields 0, which getStringArray rejects with
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here; with the flag set, savePlaylist
					// then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Checked once before the work starts; a cancel arriving during expand is
					// caught by expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						expandedPlaylist = null;
						return;
					} else {
						if (playlist != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The expander starts from the original id and title, and the
								// fields copied next keep the playlist's metadata while the tracks
								// come from the four resource arrays.
								expander = new Playlist.Expander(playlist.id, playlist.title);
								if (expander != null) {
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descResId);
									String[] types = resources.getStringArray(typesResId);
									expander.description = playlist.description;
									expander.imageUrl = playlist.imageUrl;
									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.className = playlist.className;
									expander.shuffleMode = playlist.shuffleMode;
									expander.repeatMode = playlist.repeatMode;
									expandedPlaylist = expander.expand(files, titles, descriptions, types).build();
								}
							}
						}
					}
					// Order matters: cancellation is reported before a null result, and both error
					// broadcasts use the id captured before expansion.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							Intent result = new Intent();
							result.setAction(BROADCAST_PLAYLIST_EXPANDED);
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The expanded playlist replaces the current one before the broadcast,
							// which carries the new id.
							currentPlaylist = expandedPlaylist;
							result.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							sendBroadcast(result);
						}
						// Saving happens only after the EXPANDED broadcast, so status then moves
						// on to SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					}
				}
			} else if (INTENT_ACTION_SAVE.equals(action)) {
				// savePlaylist sets the status again, to ERROR_SAVING directly when there is no
				// current playlist or no filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (INTENT_ACTION_CANCEL.equals(action)) {
				// Do nothing here: we'll deal with cancellation in
				// onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as each intent arrives, so a cancel reaches the loader or
		// expander now instead of waiting in the queue behind it.
		if (intent != null && INTENT_ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileStore != null) fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// Every intent, cancel included, is still passed on and queued; a cancel reaching
		// onHandleIntent does nothing there.
		return super.onStartCommand(intent, flags, startId);
	}
}
