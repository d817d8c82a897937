/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast. A load reads a stored playlist file and keeps it only
 * if its timestamp is within a maximum age. An expand builds a fuller playlist from four
 * string-array resources plus the playlist held in memory, and can save it afterwards. A save
 * writes the in-memory playlist to a file. The playlist sits in a static field shared through
 * getPlaylist and setPlaylist. Every status change is also committed to shared preferences, so
 * readStatus and the is... helpers can query progress from other components. A cancel intent is
 * acted on in onStartCommand, before it reaches the worker queue, by setting a flag and cancelling
 * the active loader or expander.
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

public class Audio198382_PlaylistManager extends IntentService {
	/**
	 * Actions dispatched by onHandleIntent; ACTION_CANCEL is instead acted on in onStartCommand.
	 */
	static final String ACTION_LOAD = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.action.CANCEL";

	/**
	 * Broadcast actions sent with CATEGORY_DEFAULT; error broadcasts carry the status name in
	 * EXTRA_STATUS.
	 */
	static final String ACTION_LOAD_COMPLETED = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String ACTION_LOAD_FAILED = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_EXPAND_COMPLETED = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_SAVE_COMPLETED = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String ACTION_ERROR = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.ERROR";

	/**
	 * Intent extras; a zero or negative EXTRA_MAX_AGE_MS turns off the age check on load.
	 */
	static final String EXTRA_FILENAME = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// One day
	private static final long DEFAULT_MAX_LOAD_AGE_MS = 86400000L;

	/**
	 * Static, so the playlist outlives each service instance and stays visible to getPlaylist
	 * callers after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the status read by broadcastError and onDestroy; other components see the
	 * copy that setStatus commits to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader fileStore;
	private volatile Playlist.Expander expander;
	
	/**
	 * Set by a cancel intent and checked after a load and before an expand starts.
	 */
	private volatile boolean cancelled;
	
	public Audio198382_PlaylistManager() {
		// The name given to the worker thread.
		super("Audio198382_PlaylistManager");
	}
	
	
	
	// Provide access to list
	// Note that because playlist is held in memory, it is lost if the process is killed
	static Playlist getPlaylist() {
		// Null until a load or expand succeeds or setPlaylist is called.
		return currentPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs 
			= ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREFERENCE_STATUS)) {
			// valueOf expects a constant name, which setStatus writes with name().
			status = PlaylistStatus.valueOf(prefs.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	

	/**
	 * Returns a list only when the load was neither cancelled nor failed and the file is fresh
	 * enough; in every other case it returns null and, except for a quiet cancel, records the
	 * reason as the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist list = null;
		
		fileStore = new Playlist.PlaylistLoader();
		if (null != fileStore) {
			try {
				// Taken before the load, so time spent reading the file does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				fileStore.load(this, filename);
				// A load that is cancelled without throwing leaves the status at LOADING and
				// returns null; one that fails without throwing sets ERROR_LOADING.
				if ((!fileStore.isCancelled()) && (!fileStore.hasFailed())) {
					// Only use file if not too old 	
					long storeAge = now - fileStore.timestamp;
					// With a one-day limit of 86400000, a store written 90000000 ms ago is STALE
					// and gives null; a timestamp in the future gives a negative age and is also
					// STALE, unless the limit is zero or less.
					if ((maxAgeMS <= 0) || ((storeAge >= 0) && (storeAge <= maxAgeMS))) {
						list = fileStore.toPlaylist(this);
						// Note - expanded fields not loaded from store
						
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (fileStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnfEx) {
				// Normal if file has not been created yet
				setStatus(PlaylistStatus.NOT_FOUND); 	
			} catch (IOException ioEx) {
				// An IOException other than a missing file is logged and recorded as
				// ERROR_LOADING.
				ioEx.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return list;
	}

	private void savePlaylist(Playlist list, String filename) {
			
		// A null list, or a null or empty filename, skips the write and falls through to
		// ERROR_SAVING.
		if ((null != list) && (null != filename) && (!"".equals(filename))) {
			
			setStatus(PlaylistStatus.SAVING);
			
			fileStore = new Playlist.PlaylistLoader(list);
			if (null == fileStore) {
				return;
			}
			try {
				fileStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent 
					= new Intent();
				savedIntent.setAction(ACTION_SAVE_COMPLETED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);  				
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				
				// Returning here skips the error status and error broadcast below.
				return;
			} catch (IOException ioEx) {
				ioEx.printStackTrace();
			}
		}
		// Reached on bad arguments or on an IOException during the write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}
	
	
// ----------  SHARED-PREFERENCES METHODS ----------
	private static final String 
			SHARED_PREFERENCES_NAME = "com.mivorio.dev641155.app653382.Audio198382.PlaylistManager";
	private static final String PREFERENCE_STATUS = "STATUS";
	
	/**
	 * commit writes synchronously, so a status set before a broadcast is already readable through
	 * readStatus when receivers get that broadcast.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;

		SharedPreferences prefs 
			= getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor prefsEditor 
				= prefs.edit();
			if (null != prefsEditor) {
				prefsEditor.putString(PREFERENCE_STATUS, newStatus.name());
				prefsEditor.commit();
			}
		}
	}

	
	/**
	 * Sends the current status, so callers set the failure status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent errorIntent 
			= new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);  				
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);		
		}
		if (null != playlistID) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);		
		}
		sendBroadcast(errorIntent);
	}
	
	/**
	 * These helpers read the committed status, so any ContextWrapper can use them without a
	 * reference to the service.
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		return (readStatus(ctx) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	

	// -------------- LIFECYCLE and INTENT HANDLER ------------- 
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A cancel is skipped while the status is SAVING, so a write already under way is left to
		// finish.
		if ((status != PlaylistStatus.SAVING) && (null != fileStore) && (fileStore.isPending() || fileStore.isRunning())) {
			fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((null != expander) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	

	// Handles the action / intent
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				// Set before reading extras so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MS, DEFAULT_MAX_LOAD_AGE_MS);
				if ((null != filename) && !"".equals(filename)) {
					Playlist list = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked first, so a cancelled request reports
					// CANCELLED_LOADING even if a list came back.
					if (cancelled || ((null != fileStore) && fileStore.isCancelled()) 
							|| ((null != expander) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != list) {
						if (null != list) {
							Intent loadComplete 
								= new Intent();
							loadComplete.setAction(ACTION_LOAD_COMPLETED);
							loadComplete.addCategory(Intent.CATEGORY_DEFAULT);  				
							// The list is stored before the broadcast so receivers calling
							// getPlaylist see it.
							setPlaylist(list);
							loadComplete.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(loadComplete);
						}
					} else {
						Intent errorIntent 
							= new Intent();
						// A null list without cancellation; the status set by loadPlaylist tells
						// receivers why.
						errorIntent.setAction(ACTION_LOAD_FAILED);
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);  				

						// The status explains the failure to receivers, for example STALE,
						// NOT_FOUND or ERROR_LOADING.
						errorIntent.putExtra(EXTRA_STATUS, status.name());
						errorIntent.putExtra(EXTRA_FILENAME, filename);
														
						sendBroadcast(errorIntent);
					} 
				} else {
					// A missing or empty filename is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				Playlist list = currentPlaylist;
				if (null != list) {
					// Kept for the error broadcasts below, which report which playlist failed.
					String listID = list.id;
					Playlist expanded = null;
					
					// Each id is passed to getStringArray below, so callers must supply all four
					// string-array resource ids.
					final int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A missing filename still enables saving, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding 
						= (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel that arrived before expansion stops the request here.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, list.id);	
						return;
					
					} else if (null != list) {
						Resources res = getResources();
						if (null != res) {
							expander = new Playlist.Expander(list.id, list.title);
							if (null != expander) {
								
								final String[] filenames = res.getStringArray(filesID);
								final String[] titles = res.getStringArray(titlesID);
								final String[] descriptions = res.getStringArray(descriptionsID);
								final String[] trackTypeNames = res.getStringArray(trackTypesID);

							// -------- THIS CAN BE LONG RUNNING --------
								
								Playlist.Expander listExpander = expander;
								// The constructor takes only id and title, so the other loaded
								// fields are copied onto the expander before building.
								listExpander.description = list.description;		// Use loaded value (if known)
								listExpander.author = list.author;		// Use loaded value (if known) 
								listExpander.imageUrl = list.imageUrl;		// Use loaded value (if known) 
								listExpander.copyright = list.copyright;		// Use loaded value (if known) 								
								listExpander.className = list.className;
								listExpander.shuffleMode = list.shuffleMode;
								listExpander.repeatMode = list.repeatMode;
								// Can take a long time; a cancel from onStartCommand calls
								// expander.cancel while this runs.
								expanded 
									= listExpander.expand(filenames, titles, descriptions, trackTypeNames).build();
							
							// ----------------------------------
							}
						}				
					} 
					
					// Checked before the result, so a cancelled expansion reports
					// CANCELLED_EXPANDING whatever expand returned.
					if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, listID);
					} else if (null != expanded) {
						setStatus(PlaylistStatus.EXPANDED);
						if (null != expanded) {
							Intent expandComplete 
								= new Intent();
							expandComplete.setAction(ACTION_EXPAND_COMPLETED);
							expandComplete.addCategory(Intent.CATEGORY_DEFAULT);  				
							// Stored before the broadcast so receivers see the expanded list.
							setPlaylist(expanded);
							expandComplete.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							sendBroadcast(expandComplete);
						}				
						// Saving comes after the expand broadcast, so receivers get
						// EXPAND_COMPLETED before the save result and the status moves from
						// EXPANDED to SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,  listID);
					}
				} else {
					// No playlist in memory to expand, so no playlist id is sent.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)){
				// Marks saving before reading the filename; savePlaylist sets SAVING again only
				// for valid arguments.
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)){
				
				// Cancellation is handled in onStartCommand
			
			}
		}
	}

	@Override  
	public int onStartCommand(Intent intent, int flags, int startId) {   
		// Runs on the main thread when the intent arrives, so a cancel takes effect while the
		// worker thread is still busy with an earlier request.
		if ((null != intent) && ACTION_CANCEL.equals(intent.getAction())) {
			// Use a flag first, in case cancel item 
			// * arrives too late to be picked up off the queue
			// * is processed while handling an action and can cancel then
			cancelled = true;
			if (null != fileStore) {
				fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (null != expander) {
				expander.cancel();
			}
			// Asks the service to stop, which runs onDestroy.
			stopSelf();
		}
		
		// The superclass still queues the cancel intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);         
	}	
}
