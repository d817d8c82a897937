/*
 * Runs playlist load, expand and save requests one at a time on a worker thread and reports each
 * outcome as a broadcast. Each step's progress is also stored as a status name in private shared
 * preferences, which the static helpers read from any context. A loaded or expanded playlist is
 * kept in a static field, so expand and save requests work on whatever an earlier load or
 * expansion left there. Cancel requests are handled in onStartCommand before queueing: they set a
 * flag and cancel the current loader or expander. onDestroy cancels a running expander, and also a
 * running loader unless the status is SAVING.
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
public class Audio179061_PlaylistManager extends IntentService {
	/**
	 * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
	 * broadcast read it for their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel request and read on the worker thread; volatile makes the
	 * write visible there.
	 */
	private volatile boolean cancelled;
	/**
	 * The worker's current loader is kept in a field so that onStartCommand and onDestroy, which
	 * run on the main thread, can mark it cancelled.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Expander expander;
	
	/**
	 * Shared by every instance of the service; load and expand set it, and expand and save read
	 * it.
	 */
	private static Playlist currentPlaylist;    

	public Audio179061_PlaylistManager() {
		super("Audio179061_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the result is FRESH, otherwise null with the status set to
	 * explain why. A maxLifeMilliSeconds of zero or less turns off the age check.
	 */
	private Playlist loadPlaylist(String inputName, long maxLifeMilliSeconds) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if(null == loader)
			return result;
		try {
			// Taken before load(), so time spent loading is not added to the age.
			long now = System.currentTimeMillis();
			loader.load(this, inputName);
			// A failure is ERROR_LOADING. A cancel leaves the status as the caller set it, normally
			// LOADING.
			if(loader.hasFailed())
				setStatus(PlaylistStatus.ERROR_LOADING);
			if(loader.isCancelled() || loader.hasFailed())
				return result;
			// Example: with the default limit of 86,400,000 ms, a timestamp 90,000,000 ms before
			// now gives an age over the limit, so the status is STALE and null is returned. A
			// timestamp in the future gives a negative age, which also counts as stale.
			long playlist_age = (now - loader.timestamp);
			if(maxLifeMilliSeconds > 0 && (playlist_age < 0 || playlist_age > maxLifeMilliSeconds)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				result = loader.toPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. Enum valueOf throws for any name that is
	 * not a PlaylistStatus constant, but setStatus only ever stores constant names.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus pStatus = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager", MODE_PRIVATE);
		if(null != prefs && prefs.contains("STATUS")) {
			pStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return pStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty name fails with ERROR_SAVING and an error broadcast,
	 * without touching any file. On success the SAVED broadcast carries the file name.
	 */
	private void savePlaylist(Playlist playlist, String outputName) {
		if(null == playlist || null == outputName || "".equals(outputName)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(null == loader) {
			return;
		}
		try {
			loader.save(this, outputName);
			setStatus(PlaylistStatus.SAVED);
			Intent notifySaved = new Intent();
			notifySaved.setAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_SAVED");
			notifySaved.addCategory(Intent.CATEGORY_DEFAULT);
			notifySaved.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", outputName);
			sendBroadcast(notifySaved);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(outputName, null);
		}
	}
	
	/**
	 * The memory copy is updated first. It is then persisted with commit, which writes
	 * synchronously, so a readStatus that runs after this method returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager", MODE_PRIVATE);
		if(null == prefs)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if(null == editor)
			return;
		editor.putString("STATUS", status.name());
		editor.commit();
	}
	
	/**
	 * The STATUS extra carries the current status so receivers can tell the cause apart. The file
	 * name and id extras are added only when they are non-null.
	 */
	private void broadcastError(String inputName, String id) {
		Intent notifyError = new Intent();
		notifyError.setAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.ERROR");
		notifyError.addCategory(Intent.CATEGORY_DEFAULT);
		notifyError.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", status.name());
		if(null != inputName) {
			notifyError.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", inputName);
		}
		if(null != id) {
			notifyError.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		sendBroadcast(notifyError);
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = readStatus(ctx);
		return pStatus == PlaylistStatus.LOADING || pStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus pStatus = readStatus(ctx);
		return pStatus == PlaylistStatus.SAVING || pStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A loader that is saving is left to finish; only a load in progress is cancelled.
		if(status != PlaylistStatus.SAVING) {
			if(null != loader && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(null != expander) {
			if(expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic.
	 * So, if this code takes a long time, it will hold up other requests to
	 * the same IntentService, but it will not hold up anything else.
	 * When all requests have been handled, the IntentService stops itself,
	 * so you should not call {@link #stopSelf}.
	 *
	 * @param intent The value passed to {@link
	 *               android.content.Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the extras are checked, so status readers see that work
				// has started.
				setStatus(PlaylistStatus.LOADING);
				final String inputName = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
				// Default age limit: 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
				final long maxLifeMilliSeconds = intent.getLongExtra(
						"com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
				if(null == inputName || "".equals(inputName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(inputName, null);
					return;
				}
				Playlist playlist = loadPlaylist(inputName, maxLifeMilliSeconds);
				// Counts as cancelled if the service flag is set or if the loader or expander
				// field reports cancellation.
				boolean loadedOK = (!(
						cancelled ||
						(null != loader && loader.isCancelled()) ||
						(null != expander && expander.isCancelled()))
				);
				if(loadedOK) {
					if (null != playlist) {
						Intent notifyLoaded = new Intent();
						notifyLoaded.setAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_LOADED");
						notifyLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						setCurrentPlaylist(playlist);
						notifyLoaded.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", inputName);
						sendBroadcast(notifyLoaded);
					} else {
						Intent notifyNotLoaded = new Intent();
						notifyNotLoaded.setAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notifyNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notifyNotLoaded.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", status.name());
						notifyNotLoaded.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", inputName);
						sendBroadcast(notifyNotLoaded);
					}
				} else {
					// The cancel result overwrites whatever status loadPlaylist set.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(inputName, null);
				}
			} else if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist left by an earlier load or expansion; if there
				// is none, the request fails further down.
				Playlist inputPlaylist = currentPlaylist;
				String inputPlaylistID = null;
				String[] files = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypes = null;
				String outputName = "";
				boolean saveAfterExpand = false;
				Playlist playlist = null;
				if(null != inputPlaylist) {
					inputPlaylistID = inputPlaylist.id;
					// Resource ids default to 0 when the extra is missing; getStringArray is still
					// called with that id.
					int files_res_id = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", 0);
					int titles_res_id = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", 0);
					int description_res_id =intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypes_res_id =intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					outputName = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
					// A null file name is not equal to "", so the save flag is still read. A later
					// save then fails in savePlaylist with ERROR_SAVING.
					if(!"".equals(outputName)) {
						saveAfterExpand = intent.getBooleanExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
						return;
					} else if (null != inputPlaylist) {
						Resources res = getResources();
						if(null != res) {
							expander = new Playlist.Expander(inputPlaylist.id, inputPlaylist.title);
							if (null != expander) {
								files = res.getStringArray(files_res_id);
								titles = res.getStringArray(titles_res_id);
								descriptions = res.getStringArray(description_res_id);
								trackTypes = res.getStringArray(trackTypes_res_id);
								expander.description = inputPlaylist.description;
								expander.link = inputPlaylist.link;
								expander.author = inputPlaylist.author;
								expander.imageUrl = inputPlaylist.imageUrl;
								expander.className = inputPlaylist.className;
								expander.shuffleMode = inputPlaylist.shuffleMode;
								expander.repeatMode = inputPlaylist.repeatMode;
								// The expander starts from the current playlist's id and title,
								// copies its other metadata, and builds a new playlist from the
								// four resource arrays.
								playlist = expander.expand(
										files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A cancel that arrives while expand runs is reported as CANCELLED_EXPANDING,
					// even if a playlist was built.
					if(null != expander && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylistID);
					} else {
						if(null != playlist) {
							setStatus(PlaylistStatus.EXPANDED);
							if(null != playlist) {
								Intent notifyExpanded = new Intent();
								notifyExpanded.setAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								notifyExpanded.addCategory(Intent.CATEGORY_DEFAULT);
								setCurrentPlaylist(playlist);
								notifyExpanded.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								sendBroadcast(notifyExpanded);
							}
							// The save runs only after EXPANDED has been stored and broadcast, so
							// receivers see the expansion before SAVING.
							if (saveAfterExpand) {
								savePlaylist(playlist, outputName);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, inputPlaylistID);
						}
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither an id nor a file name.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.SAVE".equals(action)) {
				// A missing current playlist or file name turns this into ERROR_SAVING inside
				// savePlaylist.
				setStatus(PlaylistStatus.SAVING);
				String outputName = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, outputName);
			} else if("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startid) {
		if(null != intent) {
			final String action = intent.getAction();
			// This runs on the main thread before the intent is queued, so a cancel can reach a
			// loader or expander while the worker is busy with it. The CANCEL intent is still
			// passed to super and queued, and onHandleIntent does nothing with it.
			if("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(null != loader)
					loader.state =  Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(null != expander)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startid);
	}
}
