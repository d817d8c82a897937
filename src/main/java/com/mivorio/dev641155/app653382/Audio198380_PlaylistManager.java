/*
 * Requests are handled one at a time on the worker thread by onHandleIntent, which dispatches on
 * the action. LOAD fills the static currentPlaylist, EXPAND rebuilds it from string-array
 * resources, and SAVE writes it out. Each step passes through setStatus, which updates the
 * volatile field and the preferences key "STATUS", so the static readStatus helpers can report
 * progress to any ContextWrapper. The volatile loader and expander fields let onStartCommand and
 * onDestroy, which run on the main thread, cancel whichever job is running.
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

/**
 * This Service loads, expands and saves the playlist on its worker thread,
 * driven by intents. Results and errors are reported through broadcasts.
 * 
 * The current playlist is static so it can be accessed easily from Activities
 * and Fragments. The last status is also kept in shared preferences.
 */

public class Audio198380_PlaylistManager extends IntentService {

	/**
	 * Replaced only by a successful LOAD or EXPAND, or by setCurrentPlaylist. EXPAND and SAVE read
	 * it, so a failed load leaves the previous list in place.
	 */
	private static Playlist currentPlaylist = null;	
	/**
	 * Holds the latest loader, from either a load or a save. onDestroy tells the two cases apart
	 * through status.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.Expander expander;
	/**
	 * Mirrors the last value written by setStatus. The error and not-loaded broadcasts send this
	 * field, not the stored preference.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing resets it, so it stays true for the rest of this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	
	public Audio198380_PlaylistManager() {
		super("Audio198380_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	/**
	 * Returns null unless the file was read and is fresh. A maxAge of zero or less turns off the
	 * age check. A negative age, with a save time later than now, counts as stale. With the
	 * one-day default of 86400000 ms, a file saved 90000000 ms ago is STALE. If the read is
	 * cancelled, the status is left unchanged; if it fails without an exception, it is
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the read, so the age is measured from when the request
				// started.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if((!loader.isCancelled()) && (!loader.hasFailed())) {
					long savedAge = now - loader.timestamp; 
					if ((maxAge <= 0) || ((savedAge >= 0) && (savedAge <= maxAge))) {
						// A playlist is built only on the fresh path, so stale data never reaches
						// currentPlaylist.
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);					
					}
				} else if (loader.hasFailed()) {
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
	 * Reads the same preferences file and key that setStatus writes, and returns UNKNOWN when the
	 * key is absent. valueOf throws IllegalArgumentException if the stored text is not a constant
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = cw.getSharedPreferences("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager",
				Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {	
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}
	
	
	/**
	 * Replaces the list that later EXPAND and SAVE requests will read.
	 */
	static void setCurrentPlaylist(Playlist newList) {
		currentPlaylist = newList;
	}
	

	/**
	 * A null list, or a null or empty filename, skips the save and takes the failure branch. An
	 * IOException also ends there, after its stack trace is printed. Failure sets ERROR_SAVING and
	 * broadcasts ERROR with the filename, which may be null.
	 */
	private void savePlaylist(Playlist list, String filename) {
		boolean success = false;
		
		if ((list != null) && (filename != null) && (!"".equals(filename)))	{
			setStatus(PlaylistStatus.SAVING);
			try {
				loader = new Playlist.PlaylistLoader(list);
				if (loader == null) {
					return;
				} else {
					loader.save(this, filename);
					// SAVED is stored before PLAYLIST_SAVED is sent, so a receiver that calls
					// readStatus sees the finished state.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
					success = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	
	/**
	 * commit writes synchronously on the calling thread, so the stored value is current before any
	 * broadcast that follows this call.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null){
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	
	/**
	 * The status extra is always set. The filename and id are added only when non-null, and
	 * callers pass null for whichever one does not apply.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent bintent = new Intent();
		bintent.setAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.ERROR");
		bintent.addCategory(Intent.CATEGORY_DEFAULT);
		bintent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			bintent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			bintent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(bintent);
	}
	
	
	/**
	 * Like the other static checks, this reads the persisted status, so it needs no reference to
	 * the running service.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING);
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	

	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled, so a save in progress can finish. Loads and
		// expansions are stopped.
		if ((status != PlaylistStatus.SAVING) && 
				(loader != null) && 
				((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && 
				((expander.isPending()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// Worker method for IntentService; dispatches on the intent's action.
		
		if (intent != null) {
			final String action = intent.getAction(); 
			if ("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before the filename is checked, so readStatus reports activity
				// from the start.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
				// Without the extra, the one-day default applies. Passing zero or less turns the
				// age check off.
				long maxAge = intent.getLongExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist result = loadPlaylist(filename, maxAge);
					// Any of the three cancel signals wins even if a playlist was read. The result
					// is discarded and the status becomes CANCELLED_LOADING, overwriting the
					// LOADING that loadPlaylist leaves on cancel.
					if (cancelled
							|| ((loader != null) && (loader.isCancelled()))
							|| ((expander != null) && (expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);						
					} else {
						if (result != null) {
							Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = result;
							bintent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bintent);
						} else {
							Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is NOT_FOUND, STALE or ERROR_LOADING.
							bintent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS", status.name());
							bintent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(bintent);
						}
					}
				}
			} else if ("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The list is captured once, so the whole expansion works on one list even if
				// currentPlaylist changes meanwhile.
				Playlist oldPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistId = null;
				if (oldPlaylist != null) {
					playlistId = oldPlaylist.id;
					// A missing extra leaves 0, which is not a valid resource id for
					// getStringArray.
					int filesId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int typesId = intent.getIntExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename also passes this check, because "".equals(null) is false.
					// savePlaylist then rejects it with ERROR_SAVING.
					if (!"".equals(filename)) {
						save = intent.getBooleanExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}
					// Checked before any resources are read. An early cancel returns with
					// CANCELLED_EXPANDING and the old list's id.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);						
						return;
					} else if (oldPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The expander copies the id, title, author, year, album and image,
							// so the expanded list keeps the old metadata.
							expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.title);
							if (expander != null) {
								String[] files = res.getStringArray(filesId);
								String[] titles = res.getStringArray(titlesId);
								String[] descriptions = res.getStringArray(descriptionsId);
								String[] types = res.getStringArray(typesId);
								expander.author = oldPlaylist.author;
								expander.year = oldPlaylist.year;
								expander.album = oldPlaylist.album;
								expander.imageUrl = oldPlaylist.imageUrl;
								expander.className = oldPlaylist.className;
								expander.shuffleMode = oldPlaylist.shuffleMode;
								expander.repeatMode = oldPlaylist.repeatMode;
								
								// The four arrays are passed in parallel, in the order files,
								// titles, descriptions, types.
								newPlaylist = expander.expand(files, titles, descriptions, types).build();
							}
						}
					}
					// A cancel during expansion takes precedence, and any list built is dropped.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						// The expanded list is published and broadcast before saving. If the save
						// then fails, listeners keep the new list while the status moves through
						// SAVING to ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent bintent = new Intent();
							bintent.setAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							bintent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							bintent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
							sendBroadcast(bintent);
						}
						if (save) {
							savePlaylist(newPlaylist, filename);
						}						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is neither a filename nor an id to report.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again. A null currentPlaylist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancelling is handled in onStartCommand.
				
			}
		} // intent != null
		
	} // onHandleIntent

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel is handled here because queued intents only reach onHandleIntent
		// after the current one has finished.
		if ((intent != null) && "com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancel checks on the loader and
			// expander.
			stopSelf();
		}
		// The CANCEL intent is still passed on to super, so it is queued and later reaches
		// onHandleIntent, where its branch does nothing.
		return super.onStartCommand(intent, flags, startId); 
	}

	
}// Audio198380_PlaylistManager
