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
 * IntentService that loads, expands and saves playlists in the background and
 * reports the results by broadcast. The current status is also kept in the
 * shared preferences.
 */
public class Audio179054_PlaylistManager extends IntentService
{
   /**
    * These fields are written by onStartCommand() on the main thread and read by onHandleIntent()
    * on the worker thread. Volatile makes a cancel visible to the job that is running.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.Expander expander;
   /**
    * Set by a cancel and never cleared. stopSelf() ends this instance, and the next instance
    * starts with false.
    */
   private volatile boolean cancelled;

   /**
    * Static so it outlives the service instance and is shared with callers of getCurrentPlaylist()
    * and setCurrentPlaylist().
    */
   private static Playlist currentPlaylist;

   /**
    * Changing the file name or key makes readStatus() return UNKNOWN for statuses stored under the
    * old ones.
    */
   private static final String PREFS_NAME = "com.mivorio.dev641155.app653382.Audio179054.PlaylistManager";
   private static final String PREF_KEY_STATUS = "STATUS";


   @SuppressWarnings("unused")
   public Audio179054_PlaylistManager()
   {
      super("Audio179054_PlaylistManager");
   }


   /**
    * Explicitly set the app's current playlist.
    * 
    * @param playlist new playlist
    */
   static void setCurrentPlaylist (Playlist playlist)
   {
      currentPlaylist = playlist;
   }


   /**
    * Return current playlist.
    * 
    * @return current playlist
    */
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }


   /**
    * Runs on the worker thread, one intent at a time in arrival order. A CANCEL queued here would
    * only run after the job it is meant to stop, so it is acted on in onStartCommand().
    */
   @Override
   protected void onHandleIntent (Intent intent)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_LOAD.equals(action))
         {
            // Stored before anything else so isLoadingOrExpanding() reports the load at once.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, MAX_AGE_DEFAULT);

            if (filename != null && !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

               // Don't use the playlist if load or expand has been cancelled.
               if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
               {
                  // The cancel flag, the loader, or an expander left from an earlier EXPAND in
                  // this instance each count as a cancel.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist()
                        // get the new playlist. The status stays FRESH as set by loadPlaylist().
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The status is whatever loadPlaylist() left: STALE, NOT_FOUND,
                     // ERROR_LOADING, or FRESH if toPlaylist() gave null.
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(broadcastIntent);
                  }
               }
            }
            else
            {
               // Reached on a null or empty filename. The error broadcast then carries no
               // filename.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion starts from the current playlist, so a LOAD or setCurrentPlaylist() must
            // come first.
            Playlist templatePlaylist = currentPlaylist;

            if (templatePlaylist != null)
            {
               String templatePlaylistId = templatePlaylist.id;

               // A missing extra gives 0, which is not a valid resource id, so getStringArray()
               // throws. All four array ids must be supplied.
               int piFilesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
               int piTitlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
               int piDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
               int piTrackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
               String piSavedPlaylistName = intent.getStringExtra(EXTRA_FILENAME);
               boolean saveAfterExpanding = false;
               Playlist expandedPlaylist = null;

               // A null name passes this test and still reads the flag. savePlaylist() then
               // reports ERROR_SAVING.
               if (!"".equals(piSavedPlaylistName))
               {
                  saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }

               // Don't continue with expanding if loading has been cancelled.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, templatePlaylist.id);
                  return;
               }
               else
               {
                  if (templatePlaylist != null)
                  {
                     Resources resources = getResources();

                     if (resources != null)
                     {
                        // Generate new playlist from resources.
                        expander = new Playlist.Expander(templatePlaylist.id, templatePlaylist.title);

                        if (expander != null)
                        {
                           String[] files = resources.getStringArray(piFilesResId);
                           String[] titles = resources.getStringArray(piTitlesResId);
                           String[] descriptions = resources.getStringArray(piDescriptionsResId);
                           String[] trackTypes = resources.getStringArray(piTrackTypesResId);

                           expander.author = templatePlaylist.author;
                           expander.imageUrl = templatePlaylist.imageUrl;
                           expander.description = templatePlaylist.description;
                           expander.link = templatePlaylist.link;
                           expander.className = templatePlaylist.className;
                           expander.shuffleMode = templatePlaylist.shuffleMode;
                           expander.repeatMode = templatePlaylist.repeatMode;

                           // The expanded playlist keeps the template's id and name and copies its
                           // author, image, description and link. Only the tracks come from the
                           // four arrays.
                           expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                     }
                  }
               }

               // Don't use the playlist if expansion has been cancelled.
               if (expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, templatePlaylistId);
               }
               else
               {
                  if (expandedPlaylist != null)
                  {
                     setStatus(PlaylistStatus.EXPANDED);

                     if (expandedPlaylist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                     }

                     // Saved only after the EXPANDED broadcast, so listeners learn of the playlist
                     // even if saving fails. The status then moves on to SAVED or ERROR_SAVING.
                     if (saveAfterExpanding)
                     {
                        savePlaylist(expandedPlaylist, piSavedPlaylistName);
                     }
                  }
                  else
                  {
                     setStatus(PlaylistStatus.ERROR_EXPANDING);
                     broadcastError(null, templatePlaylistId);
                  }
               }
            }
            else
            {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is current. A null playlist or filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // No extra job to do here. See #onStartCommand().
         }
      }
   }


   /**
    * Asynchronously cancels loading and/or expanding at onStartCommand time.
    * 
    * @param intent request to cancel
    * @param flags passed on to the superclass
    * @param startId passed on to the superclass
    */
   @Override
   public int onStartCommand (Intent intent, int flags, int startId)
   {
      if (intent != null)
      {
         final String action = intent.getAction();

         if (ACTION_CANCEL.equals(action))
         {
            cancelled = true;

            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expander != null)
               expander.cancel();

            // stopSelf() destroys the service and IntentService then quits its looper, so intents
            // queued behind the running job are dropped.
            stopSelf();
         }
      }

      // The CANCEL intent is still queued and reaches onHandleIntent(), where it does nothing.
      return super.onStartCommand(intent, flags, startId);
   }


   @Override
   public void onCreate()
   {
      super.onCreate();
   }


   @Override
   public void onDestroy()
   {
      // A save in progress is left alone. savePlaylist() puts its own loader in the field, so a
      // loader that is saving is not cancelled here.
      if (status != PlaylistStatus.SAVING)
      {
         // Stop any loading still in progress.
         if (loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
            expander.cancel();
      }

      super.onDestroy();
   }


   /**
    * Load a playlist from the given file if it is not older than the given maximum age.
    * 
    * @param filename file to load the playlist from
    * @param maxAgeMillis max acceptable age of the playlist in milliseconds (inclusive); 0 or less for no limit
    * @return loaded playlist or null if unable to load playlist
    */
   private Playlist loadPlaylist (String filename, long maxAgeMillis)
   {
      loader = new Playlist.PlaylistLoader();
      Playlist playlist = null;

      if (loader != null)
      {
         try
         {
            // Taken before load() so the time spent loading does not count toward the age.
            long millis = System.currentTimeMillis();
            loader.load(this, filename);

            // If load() was cancelled without throwing, null is returned and the status stays
            // LOADING. If it failed without throwing, the status is ERROR_LOADING.
            if (!loader.isCancelled() && !loader.hasFailed())
            {
               // Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms old gives STALE. A
               // delta exactly equal to the maximum is still FRESH. A negative delta, meaning a
               // future timestamp, counts as stale when a limit is set.
               long deltaMillis = millis - loader.timestamp;

               // Load the playlist and use it if no maximum age is specified 
               // or max age has not been reached.
               if (!(maxAgeMillis > 0 && (deltaMillis < 0 || deltaMillis > maxAgeMillis)))
               {
                  playlist = loader.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (loader.hasFailed())
               setStatus(PlaylistStatus.ERROR_LOADING);
         }
         catch (FileNotFoundException e)
         {
            // FileNotFoundException must be caught before its superclass IOException. The other
            // order does not compile.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }


   /**
    * Save the given playlist to given filename.
    * 
    * @param playlist playlist to save
    * @param filename save the playlist to this filename
    */
   private void savePlaylist (Playlist playlist, String filename)
   {
      // Starts as true so every path that does not get past save() reports ERROR_SAVING.
      boolean error = true;

      if (playlist != null && filename != null && !"".equals(filename))
      {
         setStatus(PlaylistStatus.SAVING);

         // Replaces the field, so onDestroy() and a cancel act on this save loader instead of any
         // earlier load loader.
         loader = new Playlist.PlaylistLoader(playlist);

         if (loader != null)
         {
            try
            {
               loader.save(this, filename);

               // Saving finished.
               setStatus(PlaylistStatus.SAVED);
               error = false;
               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               error = true;
            }
         }
      }

      if (error)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }


   /**
    * Broadcast error.
    * 
    * @param filename filename of playlist (optional)
    * @param plId playlist id associated with error (optional)
    */
   private void broadcastError (String filename, String plId)
   {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(ACTION_ERROR);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      // Carries the current status, so callers must use setStatus() before broadcasting.
      broadcastIntent.putExtra(EXTRA_STATUS, status.name());

      if (filename != null)
         broadcastIntent.putExtra(EXTRA_FILENAME, filename);

      if (plId != null)
         broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plId);

      sendBroadcast(broadcastIntent);
   }


   /**
    * 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an int before widening to long.
    */
   private static final long MAX_AGE_DEFAULT = 1000 * 60 * 60 * 24; // 1 day

   // Actions
   public static final String ACTION_LOAD = "com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.action.LOAD";
   public static final String ACTION_EXPAND = "com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.action.EXPAND";
   public static final String ACTION_SAVE = "com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.action.SAVE";
   public static final String ACTION_CANCEL = "com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.action.CANCEL"; // Handle in onStartCommand()

   // Extras
   public static final String EXTRA_STATUS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS";
   public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILENAME = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_MAX_AGE_MILLISECONDS = "com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS";

   // Broadcasts
   public static final String PREFIX_BROADCAST = "com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast";
   public static final String ACTION_PLAYLIST_LOADED = PREFIX_BROADCAST + ".PLAYLIST_LOADED";
   public static final String ACTION_PLAYLIST_EXPANDED = PREFIX_BROADCAST + ".PLAYLIST_EXPANDED";
   public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX_BROADCAST + ".PLAYLIST_NOT_LOADED";
   public static final String ACTION_PLAYLIST_SAVED = PREFIX_BROADCAST + ".PLAYLIST_SAVED";
   public static final String ACTION_ERROR = PREFIX_BROADCAST + ".ERROR";


   /**
    * Reads the last stored 'status' from preferences.
    * 
    * @param context context of caller with which to retrieve 'status' 
    *                via {@link android.content.ContextWrapper#getSharedPreferences(String, int)}
    * @return PlaylistStatus value, UNKNOWN if none is stored
    */
   static PlaylistStatus readStatus (ContextWrapper context)
   {
      PlaylistStatus pls = PlaylistStatus.UNKNOWN;
      // The stored status outlives the service, so it shows the last status written even when the
      // service is not running.
      SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null)
      {
         // Load the last status we had, as a string.
         if (prefs.contains(PREF_KEY_STATUS))
         {
            String s = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            // valueOf() throws IllegalArgumentException if the stored name matches no constant,
            // for example after a constant is renamed.
            pls = PlaylistStatus.valueOf(s);
         }
      }

      return pls;
   }


   /**
    * Indicates if the stored status says a playlist is being expanded.
    * 
    * @return true if status is EXPANDING
    */
   static boolean isExpanding (ContextWrapper context)
   {
      return (readStatus(context) == PlaylistStatus.EXPANDING);
   }


   /**
    * Indicates if the stored status says a playlist is being loaded or expanded.
    * 
    * @return true if status is LOADING or EXPANDING
    */
   static boolean isLoadingOrExpanding (ContextWrapper context)
   {
      PlaylistStatus ps = readStatus(context);
      return (ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING);
   }


   /**
    * Indicates if the stored status says a playlist is being saved or expanded.
    * 
    * @return true if status is SAVING or EXPANDING
    */
   static boolean isSavingOrExpanding (ContextWrapper context)
   {
      PlaylistStatus ps = readStatus(context);
      return (ps == PlaylistStatus.SAVING || ps == PlaylistStatus.EXPANDING);
   }


   /**
    * Set member var 'status' and write it to persistent storage.
    */
   private void setStatus (PlaylistStatus aStatus)
   {
      status = aStatus;
      SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

      if (prefs != null)
      {
         SharedPreferences.Editor editor = prefs.edit();

         if (editor != null)
         {
            editor.putString(PREF_KEY_STATUS, status.name());
            // commit() writes synchronously, so readStatus() elsewhere sees the new value once
            // this returns. It is called on the worker thread.
            editor.commit();
         }
      }
   }


}
