/*
 * Runs the audio playlist screen: a list of tracks with play, pause, stop, previous, next, seek,
 * shuffle and repeat controls, bound to AudioService for playback and AudioCacheService for cached
 * files. The playlist comes straight from resource arrays, or through the
 * Audio198380_PlaylistManager service, which loads, expands and saves it and answers with
 * broadcasts that PlaylistManagerReceiver handles. Commands reach the player as startService
 * intents; state comes back through AudioServiceReceiver broadcasts, and progressUpdater polls the
 * position once a second while a track plays. Shuffle and repeat modes live in named
 * SharedPreferences and are pushed to both this screen's playlist and the service's. Services and
 * receivers are bound in onStart and released in onStop, and the long-press menu on a row sets
 * ringtone, notification or alarm sounds, shares, shows track info or manages the cache.
 */
package com.mivorio.dev641155.app653382;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every control button and as the PlaylistAdapter listener for row
 * taps and row context menus, so all three kinds of input end in this class.
 */
public class Audio198380 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {

    public Audio198380() {}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // parentNavigationHelper is a static field, so every instance of this screen shares one
        // helper.
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The layout must contain the music_controls stub and the recycler that onCreate looks up
        // next.
        setContentView(R.layout.audio_main);
    }

    /** Brings the cache state of the playlist's items in line with the player and the stored files. */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute(), because doInBackground and onPostExecute dereference it
         * with no null check; cacheConnection assigns it right after constructing the task.
         */
        Audio198380 owner;

        /**
         * Cancellation is seen through isCancelled() in the loops and in onPostExecute, so nothing
         * needs undoing here.
         */
        @Override
        protected final void onCancelled() {
        }

        /**
         * Walks the playlist on a worker thread and reports whether any cache entry was changed,
         * so onPostExecute can skip a full list redraw when nothing moved.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean dataChanged;
            // With no playlist or no bound cache service there is nothing to compare, and the
            // result is false.
            if (owner.playlist != null && owner.cacheService != null) {
                // A downloaded flag survives only when the isKeepCached setting is on and the
                // cached file is really on disk; otherwise the flag is cleared below.
                boolean autoDelete = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (owner.audioService != null) {
                    // Only when the service holds this same playlist is its current item used;
                    // otherwise AudioItem.empty() stands in, which the isSameAs test below
                    // compares against.
                    boolean playlistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = playlistPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    dataChanged = false;
                    // The loop ends early when the task is cancelled, and the flag gathered so far
                    // is still returned.
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (owner.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);
                                // Example: a downloaded entry with isKeepCached off is cleared
                                // even if its file exists; with it on, the entry is cleared only
                                // when cachedFileExists finds no file.
                                if (cacheItem.downloaded && !(autoDelete && owner.cachedFileExists(uri))) {
                                    owner.cacheService.setDownloaded(uri, false);
                                    dataChanged = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Items still QUEUED are handed to the cache service again when
                                // auto-download is on, but live streams and items that are not
                                // downloadable are skipped.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLive()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!playlistPlaying || !isCurrentItem)) {
                                    // A PLAYING or STREAMING mark left on an item that is no
                                    // longer the service's current item, or while another playlist
                                    // plays, is reset to STOPPED.
                                    owner.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item's status is then taken from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other player
                            // state leaves the status as it was.
                            if (playlistPlaying && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        dataChanged = true;
                                    } else {
                                        owner.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        dataChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the downloaded-flag check runs, since no
                    // current item or player state is known.
                    int trackCount = owner.playlist.size();
                    dataChanged = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (owner.cacheService.hasItem(uri) && owner.cacheService.getItem(uri).downloaded
                                    && !(autoDelete && owner.cachedFileExists(uri))) {
                                owner.cacheService.setDownloaded(uri, false);
                                dataChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService service = owner.cacheService;
                }
                dataChanged = false;
            }

            // Boxed because the raw AsyncTask type passes its result as Object.
            return new Boolean(dataChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the UI thread; the adapter is redrawn only when the task was not cancelled
            // and at least one entry changed.
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed.booleanValue() && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles player broadcasts from AudioService. Every action is ignored unless
     * isPlayingPlaylist() holds, so playback of some other playlist never changes this screen's
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED".equals(action)) {
                    // The state extra must be the name of a PlayerState constant, because valueOf
                    // throws IllegalArgumentException for any other string and
                    // NullPointerException for null.
                    String state = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    switch (AudioService.PlayerState.valueOf(state)) {
                        // Preparing: the title comes from the service, the pause button shows, the
                        // time label stops blinking and is forced visible, and seek bar and time
                        // reset to zero.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            if (seekBar == null) {
                                // onStop clears seekBar, so a broadcast arriving after a restart
                                // may need to look it up again.
                                seekBar = findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The title is blanked only when it does not already read no_track, so
                            // that placeholder is not wiped.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // updateSeekBar sets the maximum and position from the service and
                            // starts the one-second progress polling.
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            // Pausing shows the play button and starts the blinker, which toggles
                            // the current-time label until playback resumes or stops.
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Each handled state change redraws the whole list so the rows reflect the new
                    // player state; recyclerView is set in onCreate and is not null-checked here.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The position is in the same units as the seek bar's maximum, which
                        // updateSeekBar takes from getDuration, and is also what TimeFormatter
                        // formats.
                        int position = intent.getIntExtra("com.mivorio.dev641155.app653382.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.NOW_PLAYING_TEXT");
                    // An empty or missing text shows no_track; a non-empty text is replaced by a
                    // blank title when the service is stopped and the title does not already read
                    // no_track.
                    if (text == null || text.length() == 0) {
                        text = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }

                    setTrackTitle(text);
                } else if (!"com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev641155.app653382.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED reaches no branch and does nothing; ERROR shows its message in
                    // the title line when one is present.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641155.app653382.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED install the manager's current
     * playlist on this screen and, where allowed, in the service; NOT_LOADED starts an expansion
     * instead; ERROR only hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean attachToService = true;
            String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // attachToService stays true only with a bound service whose playlist is null or
                // the same as ours, so the dereference at the branch's end always has a service.
                // A service playing some other playlist keeps it.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                // The modes are read from preferences before the swap, so the loaded playlist
                // takes the modes the user chose on this device rather than whatever was saved
                // with it.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands its result over through a static slot, not through the intent.
                Playlist loadedPlaylist = Audio198380_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // attachPlaylist runs before refreshList, so the service's current index and
                    // player state are copied onto the list before the adapter draws it.
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving right away writes the file back with the current shuffle and repeat
                    // modes.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }

                    updateSeekBar();
                    // When the service is paused on this playlist, the blinking time label is
                    // restarted because the list and seek bar were just rebuilt.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused
                            && blinker != null) {
                        blinker.start();
                    }
                }
            } else if ("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the resource arrays;
                // expandPlaylist shows the refresh spinner until EXPANDED or an ERROR_EXPANDING
                // arrives.
                expandPlaylist();
            } else if ("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    attachToService = false;
                }
                // Same steps as for LOADED, except no save is requested here, since expandPlaylist
                // already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio198380_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }
                }

                // The spinner is hidden whether or not the manager returned a playlist.
                hideRefreshProgress();
            } else if (!"com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.ERROR".equals(action)) {
                // PLAYLIST_SAVED needs no handling; for ERROR only ERROR_EXPANDING changes the UI,
                // by hiding the spinner.
                String statusName = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws when the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    /**
     * Binding to AudioService: onStart and playTrackAt call bindService with this connection, and
     * onStop unbinds it.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object is taken from the binder's serviceRef; all later calls go to it
            // directly, not through intents, except playback commands.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Syncs seek bar, times and play/pause buttons with whatever the service is already
            // doing, since it may have been playing before this screen started.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Three cases. If the service holds the same playlist, its instance is adopted so
            // both sides share one index and state. If it holds a different non-empty list, that
            // list is left alone. If it holds nothing, ours is handed over with autoplay off so
            // binding alone never starts playback.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // A pending refresh starts the first track once the service is available, then
                // clears so it happens only once.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // The indicators are redrawn from preferences after binding so they show the stored
            // modes even if the service used others.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            serviceBound = false;
        }
    };
    /**
     * Binding to AudioCacheService; once connected, a CacheSyncTask reconciles the list's cache
     * state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // The cache is switched to this screen's own data file before the sync task runs, so
            // the task reads this screen's entries.
            cacheService.switchCache("Audio198380_cache.dat");
            // A fresh task is made on each connection because an AsyncTask can only execute once;
            // onStop cancels the one stored here.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.owner = Audio198380.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            pendingCacheInfo = null;
        }
    };

    /**
     * Builds an empty playlist shell with this screen's id, modes and class name, publishes it in
     * the manager's static slot, and asks the manager to fill it from the four resource arrays and
     * save it as json. The answer comes back as PLAYLIST_EXPANDED or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Audio198380_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        // The same id string is used by onCreate's direct build and by prepareDialog's folder
        // lookup.
        expander.id = "Audio198380/playlist_653382_641155_198380";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.className = this.getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Audio198380_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", R.array.Audio198380_track_files);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio198380_track_titles);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio198380_track_descriptions);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio198380_track_types);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio198380_playlist.json");
        // With this extra set, the expanded list is saved by the manager, which is why the
        // EXPANDED branch of the receiver does not call savePlaylist.
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the options menu does not exist yet, showRefreshProgress only records the request and
        // onCreateOptionsMenu shows the spinner later.
        this.showRefreshProgress();
    }

    /**
     * Asks the manager to read the saved json; maxAge is in milliseconds. onCreate passes 0 when
     * track info is pending or showing and 86400000 (24 hours) otherwise, and onRestart passes
     * 86400000. The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.LOAD",
                null, this, Audio198380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio198380_playlist.json");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The intent carries only the file name; the playlist to save is placed in the manager's
     * static slot first, so that slot must hold this.playlist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.action.SAVE",
                null, this, Audio198380_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio198380_playlist.json");
        Audio198380_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping playback where it is.
     * Both receivers assign the field before calling, so `playlist` and newPlaylist are then the
     * same object. If the service holds a non-null list that is neither it nor the same playlist,
     * the method returns and the service keeps its own list.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // Without a bound service or a playlist nothing is attached.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own current index is trusted only if its item is the track the
                    // service is actually on; otherwise the new list is searched by item and then
                    // by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Example: the service plays a track whose item sits at index 4 of the
                            // new list; indexOf returns 4, and the new list's current index
                            // becomes 4.
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // When no match is found the index stays -1, isValidIndex fails, and the new
                    // list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied so rows built from the new list show the service's
                // play or pause state.
                newPlaylist.playerState = audioService.getState();
            }

            // A service with no playlist is also handed the new one here, and the error counter is
            // reset so earlier failures do not count against it.
            audioService.setPlaylist(newPlaylist);
            audioService.playbackErrorCount = 0;
        }
    }

    /**
     * Each tick flips the current-time label between visible and invisible, giving a blinking time
     * while paused; whoever stops the blinker also forces the label visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                // The phase only advances while the label exists, so a tick after onStop changes
                // nothing.
                blinkOn = !blinkOn;
            }

        }
    });

    /**
     * Polls the service once a second while it is playing and moves the seek bar and time label; a
     * position of -1 shows as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // The runnable reposts itself only while the service is playing, so the chain
                    // ends on pause or stop; once onStop clears seekBar, the next run does nothing
                    // and the chain ends too.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }

        }
    };

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row was resolved, and the tap is ignored.
        if (index >= 0) {
            Audio198380.this.playTrackAt(index);
        }

    }

    /**
     * Adds menu entries whose group id selects the action (6 track info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and whose item id is the row index; onContextItemSelected
     * reads both back. An invalid index adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (this.playlist != null) {
            if (this.playlist.isValidIndex(index)) {
                AudioItem item = this.playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry needs both the ringtone option and telephony, since
                // setAsSound refuses ringtones without telephony.
                if (this.ringtoneEnabled && this.hasTelephony()) {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (this.notificationEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (this.alarmEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (this.shareEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }

        }
    }

    /**
     * With the menu item present, the spinner replaces it at once and no request is kept; without
     * it, progressStarted records the request for onCreateOptionsMenu and is also saved across
     * recreation.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressStarted = false;
        } else {
            this.progressStarted = true;
        }

    }

    /**
     * Clears the spinner and any recorded request, so a later menu creation does not bring the
     * spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }

        this.progressStarted = false;
    }

    /**
     * Looks the view up lazily because onStop and playTrackAt drop cached view references; a
     * layout without the view makes this a no-op.
     */
    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = this.findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }

    }

    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = this.findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }

    }

    /**
     * statusText is stored even when the view is missing, so the title survives recreation through
     * onSaveInstanceState and can be compared with no_track by the receiver.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (titleView == null) {
            titleView = this.findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }

    }

    /**
     * Looks the seek bar up again on every call and enables it only while the service plays this
     * screen's playlist; in that case it also sets maximum, position, times and the seek listener.
     */
    private void updateSeekBar() {
        seekBar = this.findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && this.isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The maximum is the track duration, so every progress value set elsewhere is
                    // in the same units as getDuration and getPosition.
                    seekBar.setMax(audioService.getDuration());
                    // The title is filled from the service only when titleView is null, which is
                    // the case after onStop or playTrackAt has cleared it.
                    if (titleView == null) {
                        this.setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        this.setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // A duration of -1 shows as 0:00 in the total-time label.
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        this.setTotalTime(TimeFormatter.format(duration));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts a polling chain on the seek bar; progressUpdater then keeps
                        // reposting itself while the service plays.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags act; a drag seeks the service only while it plays this
                        // playlist, but the time label follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                // audioService is known to be non-null here, since this branch needs it.
                this.updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // With no service, or the service on another playlist, the seek bar cannot be
                // dragged.
                seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Dispatches the control buttons by view id; playback commands go to the service as
     * startService intents built from its action getters.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service this playlist and resets its error counter,
                    // then starts the current index, or 0 when there is no playlist.
                    audioService.setPlaylist(this.playlist);
                    audioService.playbackErrorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }

                    intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // Previous and next drive the service only while it plays this playlist; otherwise
                // they just move this playlist's current index and redraw the list without
                // playing.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Playlist.RepeatMode mode;
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffling off.
                if (id == R.id.indicator_shuffle) {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                } else if (id == R.id.indicator_repeat) {
                    mode = this.getRepeatMode();
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast
                    // for each step.
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * type is a RingtoneManager type (ringtone, notification or alarm); any other value
     * makes soundTypeName throw while building an error toast. External storage must report
     * "mounted". Live streams are refused for every type, and ringtones are refused on devices
     * without telephony.
     */
    private void setAsSound(int position, int type) {
        // The literal equals Environment.MEDIA_MOUNTED; any other storage state shows an error
        // naming the sound type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                }

                if (item != null) {
                    if (item.type.isLive()) {
                        // soundTypeName names the sound type in the message, so type must be one
                        // of the three RingtoneManager types here too.
                        Toast.makeText(Audio198380.this, getString(R.string.unable_to_set_live_stream, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio198380.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The actual work happens in SetRingtoneService, which gets the item, the
                        // playlist folder and the type; it reports back with the RINGTONE_SET or
                        // ERROR broadcast.
                        Intent intent = new Intent(Audio198380.this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Audio198380.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio198380.this, getString(R.string.unable_to_set_no_external_storage, this.soundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * The request code and track position are kept in fields so the permission-result callbacks
     * can resume the action. Request codes 1, 2 and 3 map to ringtone, notification and alarm,
     * matching soundTypeName. Every exit resets both fields to -1.
     */
    private void requestStorageThenSet(int requestCode, int position) {
        // The request is stored before anything else, because the dialog callback and the
        // permission result read these fields instead of the arguments.
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = position;
        if (ContextCompat.checkSelfPermission(Audio198380.this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, a confirm dialog comes first; its yes and no
            // buttons share one listener, so the button id decides between requesting and dropping
            // the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio198380.this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio198380.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
            } else {
                // Without a rationale the permission is requested right away, and the result
                // arrives in onRequestPermissionsResult under the same code.
                ActivityCompat.requestPermissions(Audio198380.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set immediately. Request code 3 maps
            // to TYPE_ALARM.
            switch(requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            this.pendingRequestCode = -1;
            this.pendingRequestValue = -1;
        }

    }

    /**
     * Stores the pending request, then asks the user to grant the system write-settings
     * permission; on yes the settings screen opens with request code 50, and onActivityResult
     * continues with the storage step.
     */
    private void requestWriteSettingsThen(int requestCode, int position) {
        this.pendingRequestCode = requestCode;
        this.pendingRequestValue = position;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package uri must name this app's own package, or the settings screen
                        // shows some other app.
                        intent.setData(Uri.parse("package:com.mivorio.dev641155.app653382"));
                        Audio198380.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * The result code from the settings screen is not used; canWriteSettings is checked again
     * instead, because the user may leave the screen with or without granting.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Either field at -1 means the request was already dropped, so nothing is resumed.
                if (this.pendingRequestCode != -1 && this.pendingRequestValue != -1) {
                    this.requestStorageThenSet(this.pendingRequestCode, this.pendingRequestValue);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestValue = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1, 2 and 3 map to the RingtoneManager types. An empty grantResults array, which the
     * system delivers when the request is interrupted, counts as denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending position is read from the field, so it must still hold the value stored by
        // requestStorageThenSet.
        switch(requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Both fields are reset after any result, including the default branch handed to super.
        this.pendingRequestCode = -1;
        this.pendingRequestValue = -1;
    }

    /**
     * Starting tints until applyToolbarTheme runs. normalTint colours the buttons, texts and the
     * active indicator states; activeTint colours the shuffle and repeat indicators when they are
     * off.
     */
    private int normalTint = -536870913;
    private int activeTint = -536870913;

    /**
     * color -1 means no explicit colour: normalTint then comes from the primary text colour of the
     * toolbar_theme attribute, or keeps its old value when that attribute is absent. onCreate
     * passes -1 and onToolbarSwatchReady passes the swatch's tint.
     */
    private void applyToolbarTheme(int color) {
        int themeRes;
        if (color == -1) {
            themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                this.normalTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeRes));
            }
        } else {
            this.normalTint = color;
        }

        // activeTint starts equal to normalTint and becomes the theme's secondary text colour,
        // with normalTint as the fallback argument, when the theme attribute resolves.
        this.activeTint = this.normalTint;
        themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.activeTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), this.normalTint);
        }

        // Each control is tinted only if present, so layouts without some of them still work.
        ImageView imageView = this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.normalTint);
        }

        textView = this.findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.normalTint);
        }

        imageView = this.findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.normalTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }

        textView = this.findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.normalTint);
        }

    }

    /**
     * View references found lazily; onStop clears titleView and seekBar so they are looked up
     * again after a restart.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 in either field means no sound-setting request is waiting; otherwise they hold the
     * request code (1 to 3) and the row index.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;
    /**
     * True when the playlist is expandable; decides whether the refresh menu item is kept and is
     * saved across recreation.
     */
    private boolean needRefresh;
    /**
     * Set when the spinner was requested before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressStarted;
    private MenuItem refreshMenuItem;
    private AudioCache pendingCacheInfo;
    /**
     * Uri of the last live stream whose status query failed; isNewStatusUrl compares against it
     * and it is saved under "LastBad7Html".
     */
    volatile String lastBadStatusUrl;
    private static boolean sFirstLaunch = true;
    private static MivorioActivity.ParentNavigationHelper parentNavigationHelper = new MivorioActivity.ParentNavigationHelper();
    /**
     * -1 until onCreate fills it from AppInfo; used to get the app name for share text.
     */
    int appNameKey = -1;
    /**
     * These flags gate the context-menu entries and the handlers of the matching groups.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkOn = false;
    /**
     * Whether the track arrays allow expansion; when true the playlist goes through the manager's
     * load, expand and save cycle instead of being built directly.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track starts once both a playlist and the service are there; onCreate
     * resets it to false.
     */
    private boolean refreshPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedForConfig;
    /**
     * This screen's playlist. It can be the very object the service holds, after
     * onServiceConnected adopts the service's instance.
     */
    private Playlist playlist;
    private int toolbarColor;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    /**
     * True while the track-info dialog shows; prepareDialog fills the dialog only then, and the
     * flag is saved so the dialog can come back after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved on recreation and reset to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched; saved as a parcelable so the fetch restarts after
     * recreation.
     */
    AudioItem pendingTrackItem;
    /**
     * Texts shown in the track-info dialog; an empty or null value hides that section.
     */
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running metadata fetch, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask metadataTask;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * One Toast reused for all mode messages, so quick changes replace the text instead of
     * queueing toasts.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so posted runnables run on the main thread where dialogs and
     * views can be touched.
     */
    private final Handler handler = new Handler();

    /**
     * Null or empty messages are ignored; otherwise the reused toast gets the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (this.toast == null) {
                    this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (this.toast != null) {
                    this.toast.setText(message);
                    this.toast.show();
                }
            }
        }

    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Most player UI
     * and every broadcast handled by AudioServiceReceiver depend on this.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * OFF and unknown modes show the plain repeat icon in activeTint; ONE_TRACK shows the
     * repeat-one icon and ALL_TRACKS the plain icon, both in normalTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatView = this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (mode) {
                case OFF:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    /**
     * Preferences win: with them present the stored name, or OFF by default, is parsed, and
     * valueOf returns a constant or throws, so the fallbacks below apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        // These named preferences are separate from the getPreferences store that holds the list
        // position.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Applies the mode everywhere it is held: service, this playlist, indicator and preferences,
     * then shows the message if there is one. Menu selections pass null, so they change the mode
     * silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously, so getRepeatMode right after sees the new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same order as getRepeatMode, with the key PLAYLIST_MODE and SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * SEQUENTIAL and unknown modes show the shuffle icon in activeTint; SHUFFLE keeps the current
     * drawable and only switches to normalTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Turning shuffle on reorders this playlist and the service's playlist; the service's list is
     * not reshuffled when it already has the same order as this one, so both stay in step.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist otherPlaylist = null;
        if (audioService != null) {
            otherPlaylist = audioService.getPlaylist();
        }
        if (otherPlaylist != null) {
            otherPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean needShuffle = true;
                if (playlist != null) {
                    if (otherPlaylist.isSameOrder(playlist)) {
                        needShuffle = false;
                    }
                }
                if (needShuffle) {
                    otherPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * onOk is attached to both yes and no, so the listener must tell them apart by the button id;
     * back or an outside touch reaches onCancel instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOk, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, onOk).setNegativeButton(android.R.string.no, onOk).setOnCancelListener(onCancel).create().show();
    }

    /**
     * Only these three types are accepted; any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        // The empty start value is never returned, since the default branch throws.
        String soundTypeName = "";
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return soundTypeName;
    }

    /**
     * False for a null or empty uri or without the cache service; otherwise the cache service's
     * path for the uri is checked on disk.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller says playing and the
     * service plays this playlist, play in every other case.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && this.isPlayingPlaylist()) {
            showPause = true;
        }

        if (this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the permission counts as held.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as telephony present.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Builds the controls and list, restores saved state, then gets the playlist: from the manager
     * when it is expandable, straight from resources otherwise, or waits for the manager's
     * broadcast if it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio198380_activity_title);
        // The control bar is inflated into the music_controls stub; the buttons looked up below
        // belong to that inflated layout.
        ViewStub viewStub = this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated root with the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            // If inflation gives no view, the stub is hidden.
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = this.findViewById(R.id.play);
        }

        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = this.findViewById(R.id.pause);
        }

        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = this.findViewById(R.id.indicator_repeat);
        if(indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // recyclerView must exist in the layout; the receivers, playTrackAt and onClick use it
        // without a check from here on.
        recyclerView = this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameKey == -1) {
            appNameKey = com.mivorio.dev641155.app653382.AppInfo.getAppNameKey(this);
        }

        boolean needGetInfo = false;
        // These keys mirror the ones written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation must run again, and it also forces a fresh
            // playlist load below.
            if (pendingTrackItem != null) {
                needGetInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The saved title is shown right away, before any service broadcast arrives.
                this.setTrackTitle(this.statusText);
            }
            this.progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        this.refreshPending = false;
        // When the manager is idle, an expandable playlist is loaded from its json and a plain one
        // is built at once from the four resource arrays.
        if (!Audio198380_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio198380_track_types, R.array.Audio198380_track_files);
            if (this.playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // Example: with track info pending or shown, maxAge is 0; otherwise 86400000 ms,
                // so a saved file up to 24 hours old is accepted.
                if (needGetInfo || showingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = "Audio198380/playlist_653382_641155_198380";
                expander = expander.fromResources(this,
                        R.array.Audio198380_track_files, R.array.Audio198380_track_titles,
                        R.array.Audio198380_track_descriptions, R.array.Audio198380_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = this.getShuffleMode();
                expander.repeatMode = this.getRepeatMode();
                expander.className = this.getClass().getName();
                playlist = expander.build();
                // The plain path needs no broadcast, so the list is drawn here.
                refreshList();
            }
        } else {
            // The manager is already loading or expanding, and its broadcast will deliver the
            // playlist; the flags are only recomputed on a fresh start, since a restart already
            // restored them.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio198380_track_types, R.array.Audio198380_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            // The spinner is shown again so the user sees that an expansion is still running.
            if (Audio198380_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 makes the tint come from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        this.applyToolbarTheme(-1);
    }

    private int lastRotation = -1;

    /**
     * A swatch of -1 means no colour was found, so the control bar keeps its background; the tint
     * is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controls = this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(tintColor);
    }

    /**
     * Creates the adapter on first use and otherwise just swaps its playlist, then scrolls to the
     * row saved as listIndex by savePlaylistState.
     */
    private void refreshList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio198380));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                int scrollIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(scrollIndex);
                }
            }

            // A pending refresh plays the first track only when the service is stopped or paused
            // on another playlist, so it does not take over something this playlist is already
            // doing; the flag clears either way.
            if (refreshPending && playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean canPlay = false;
                if (audioService.isStopped()) {
                    canPlay = true;
                } else if (audioService.isPaused() && !isPlaying) {
                    canPlay = true;
                }
                if (canPlay) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }

        }
    }

    /**
     * Saves the first fully visible row (0 when none is) and, with a playlist, its player state
     * and current index in the activity's own preferences; refreshList reads listIndex back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dialog 2 shows track info and dialog 3 a progress dialog while the info is fetched; other
     * ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Closing with OK or cancel clears showingTrackInfo so the dialog is not
                        // restored after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog, so the next showDialog(3) builds a fresh one and starts a new
                        // fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Called each time a managed dialog is about to show, so dialog 3 starts its fetch here and
     * dialog 2 is filled with the current texts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /** Refreshes the track-info dialog's text from the trackInfo fields while it shows. */
    void updateTrackInfo() {
        prepareDialog(2);
    }

    /**
     * For id 2, each section (artist, album, year, stream status, description) shows its heading,
     * divider and text only when its value is non-empty; the title falls back to
     * track_has_no_title.
     */
    private void prepareDialog(int id) {
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied after layout via post, since
                        // scrolling before the text is measured would be lost.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // For id 3 the fetch depends on the item: live streams query stream status, assets
            // read tags from the packaged file, and anything else is fetched from its uri; each
            // task reports to a callback that holds this activity and the item.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live stream whose uri last failed (lastBadStatusUrl) skips the network query
                    // and shows empty info straight away. A failure records the uri so the next
                    // request for it takes this shortcut.
                    if (this.isNewStatusUrl(item.uri)) {
                        this.pendingTrackItem = item;
                        Audio198380_TrackLoadCallback listener = new Audio198380_TrackLoadCallback(this, item);
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        // With no network query, the dialog is filled at once from the item alone.
                        this.showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = item;
                    Audio198380_TrackInfoCallback listener = new Audio198380_TrackInfoCallback(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;

                        try {
                            // Example: folder "music" and uri "a.mp3" give the asset path
                            // "music/a.mp3"; an empty folder leaves the uri as the path.
                            String path = item.uri;
                            // A dialog restored before the playlist has loaded takes the folder from the playlist id.
                            String folder = playlist != null ? playlist.folder : Playlist.folderOf("Audio198380/playlist_653382_641155_198380");
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }

                            assetTask.execute(this.getAssets().openFd(path));
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.metadataTask = null;
                            this.pendingTrackItem = null;
                            if(handler != null) {
                                handler.post(new Audio198380_ShowTrackInfoTask(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        this.metadataTask = remoteTask;
                        remoteTask.execute(item.uri);
                    }
                }
            } else if (handler != null) {
                // No pending item: Audio198380_TrackInfoErrorTask is posted instead.
                handler.post(new Audio198380_TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * True for any non-null uri other than lastBadStatusUrl; a null uri gives false.
     */
    private boolean isNewStatusUrl(String uri) {
        boolean isNew = false;
        if (uri != null && !uri.equals(this.lastBadStatusUrl)) {
            isNew = true;
        }

        return isNew;
    }

    /**
     * Clears the pending request at once, then on the main thread removes the progress dialog,
     * fills the track-info fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    // An identity check against TrackMetadata.empty(): that instance means no
                    // stream data, so only the item title and an empty stream section are used.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (metadata.getSong().length() > 0) {
                            // Example: title "Radio" and song "Tune" give "Radio", a blank line,
                            // then "Tune".
                            trackInfoTitle = item.title + newLine + newLine + metadata.getSong();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        String shoutcastText = "";
                        if (metadata.online != 0) {
                            shoutcastText = shoutcastText + getString(R.string.metadata_status_online);
                        } else {
                            shoutcastText = shoutcastText + getString(R.string.metadata_status_offline);
                        }

                        // The stream section lists, one per line, online or offline, current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcastText = shoutcastText + newLine + "" + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners) + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                        trackInfoShoutcast = shoutcastText;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so those sections stay
                    // hidden in this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();
                    // Set before showDialog(2), because prepareDialog fills the dialog only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /** Drops the pending track-info request once its result has come. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }

    /** The next track-info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // The list position and player state are saved on every pause, so refreshList can restore
        // them later.
        super.onPause();
        savePlaylistState();
        this.retainedForConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is raised when the activity is being recreated for a configuration change.
        this.retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved only while a fetch is running; onCreate restarts the fetch
        // when it finds it.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise no
        // offset is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStarted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The title text is saved so onCreate can show it before the service reports again.
        savedInstanceState.putString("StatusText", this.statusText);
    }

    /**
     * Binds both services and registers the three receivers; onStop undoes each, which is why
     * every registration is guarded by a null field.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first connection is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev641155.app653382.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
            // Binding with the START action and player type 0; the cache service is bound in the
            // same step.
            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.mivorio.dev641155.app653382.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        IntentFilter filter;
        if (ringtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198380.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, filter);
            }
        }

        // Without a connected service this disables the seek bar; onServiceConnected runs
        // updateSeekBar again once the service is bound.
        this.updateSeekBar();

    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters, drops view references and hides the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (this.playlistExpandable && !Audio198380_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The audio service is also unbound while a bind is still pending, since onStart or
        // playTrackAt already called bindService.
        if (serviceBound || serviceBinding) {
            this.unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            this.unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        // Clearing seekBar ends the progressUpdater chain and makes the receiver and updateSeekBar
        // look the view up again.
        seekBar = null;
        this.hideRefreshProgress();

    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * For an expandable playlist the manager's stored status decides: EXPANDED expands again from
     * resources, SAVED reloads the json with the 24-hour limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio198380_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Sets this playlist's current index, then asks the service to play that index with autoplay
     * off; nothing is sent when the adapter has no item at the index or no service is bound.
     */
    private void playTrackAt(int index) {
        if(playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = adapter != null?adapter.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playbackErrorCount = 0;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing titleView lets updateSeekBar fill the title from the service.
            this.titleView = null;
            if(!serviceBound) {
                serviceBinding = true;
                // When not yet bound, the same play intent is used to bind, and onServiceConnected
                // updates the UI after connecting.
                this.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }

        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId;
                switch(repeatMode) {
                    case OFF:
                        checkedId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        checkedId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is forced into the action bar with its icon when enabled and removed otherwise;
     * refresh is kept only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed is shown now that the refresh item
            // exists.
            if (this.progressStarted) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running metadata fetch and drops the item and service references held by this
     * instance.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Shuffle selections leave consumed false, so super.onOptionsItemSelected still runs for
        // them.
        boolean consumed = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The list position is saved first so refreshList returns to the same row after
                // the expansion.
                savePlaylistState();
                expandPlaylist();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls to the current track's row; with no playlist or no current index a
                    // toast appears instead.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            // The title comes from the service's current media when there is one. Otherwise it
            // comes from this playlist's current item, and the last fallback uses
            // AppInfo.getAppName.
            case R.id.share:
                Intent share = null;
                String currentTrack = "";
                if(audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        currentTrack = this.getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Example: title "Song" and a uri shown by the item give the listening_to text
                    // followed by a space and the uri.
                    if(currentItem != null && currentItem.showsUri()) {
                        if(currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        currentTrack += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the share text is built from this playlist's
                    // current item.
                    currentTrack = this.buildNowPlayingText(playlist.getCurrentItem());
                }

                if(currentTrack.length() == 0) {
                    currentTrack = this.getString(R.string.listening_to, com.mivorio.dev641155.app653382.AppInfo.getAppName(this, appNameKey));
                }

                share = new Intent("android.intent.action.SEND");
                share.setType("text/plain");
                share.putExtra("android.intent.extra.TEXT", currentTrack);
                this.startActivity(share);
                consumed = true;
                break;
            default:
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    /**
     * The item id is the row index and the group id chooses the action: 1 to 3 set sounds, 4
     * shares, 6 shows track info, 11 and 12 download with or without autoplay, 13 cancels a
     * download, 14 and 15 play, 16 and 17 pause or stop, 18 restarts, 19 deletes the cached file;
     * unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        boolean handled;
        if (position != -1) {
            switch(item.getGroupId()) {
                case 1:
                    if (this.ringtoneEnabled) {
                        // Setting a sound needs write-settings first; only then is storage
                        // permission checked and the sound set.
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSet(1, position);
                        } else {
                            this.requestWriteSettingsThen(1, position);
                        }
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSet(2, position);
                        } else {
                            this.requestWriteSettingsThen(2, position);
                        }
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageThenSet(3, position);
                        } else {
                            this.requestWriteSettingsThen(3, position);
                        }
                    }
                    break;
                case 4:
                    if (this.shareEnabled) {
                        String shareText = "";
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem selected = playlist.getItem(position);
                            if (selected != null) {
                                shareText = this.buildNowPlayingText(selected);
                                // When the item yields no text, the share falls back to the app
                                // name in the listening_to format.
                                if (shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, com.mivorio.dev641155.app653382.AppInfo.getAppName(this, appNameKey));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            selected.type.isLive();
                            // The row's item becomes the pending request, and showDialog(3) starts
                            // its fetch through onPrepareDialog.
                            this.pendingTrackItem = selected;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (cacheService != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise an intent carries the same request, with the
                                // AUTOPLAY extra matching the flag passed here.
                                cacheService.download(selected.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null && selected.isDownloadable() && !selected.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                case 14:
                    this.playTrackAt(position);
                    break;
                case 15:
                    this.playTrackAt(position);
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only when the row is the service's current track of
                        // this playlist, so another row's menu cannot stop the playing track.
                        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.playbackErrorCount = 0;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.playbackErrorCount = 0;
                            audioService.setAutoPlay(false);
                            this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the service seeks to 0 and the stored progress is
                        // reset; for any other row only the stored progress is reset.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isCurrent) {
                            audioService.playbackErrorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                // Deletion goes through the bound cache service, or through a
                                // DELETE intent when it is not bound.
                                cacheService.deleteItem(selected.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * The title text last set through setTrackTitle; saved across recreation and compared with
     * no_track by the service receiver.
     */
    private String statusText;

    /**
     * Builds "title (artist, album, year)" with only the parts that are present, then adds the uri
     * when the item shows it. Example: title "Song", artist "A" and year "1999" give "Song (A,
     * 1999)". Without a title the uri is used. The result is wrapped in the listening_to format,
     * or "" when the uri is empty too.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text;
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song" with only album "B" gives "Song (B)"; with artist "A" and
                // album "B" it gives "Song (A, B)".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }

                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }

                    text = details + ")";
                }

                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }

        // A non-empty result is always wrapped in listening_to; callers test for "" to choose
        // their own fallback.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : "";
    }

    /**
     * serviceBinding becomes true when bindService is called and stays true until onStop;
     * serviceBound follows the connection callbacks.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set on connection and nulled only in onDestroy; a disconnect leaves the last reference in
     * place.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * The running cache sync task, cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

}
