/*
 * Runs a screen that lists audio tracks, drives playback in AudioService and keeps per-track
 * download state in AudioCacheService. onCreate either builds the playlist straight from resource
 * arrays or asks Audio198382_PlaylistManager to load or expand it; the result comes back as a
 * broadcast, and the new playlist is read from the manager's static getPlaylist. onStart binds
 * both services and registers three receivers, and onStop unbinds and unregisters them in the same
 * pairs. The playlist field is handed to the service with setPlaylist and can be replaced by the
 * service's own instance, so both sides may share one object. Shuffle and repeat modes are kept in
 * shared preferences and read back each time they are needed.
 */
package com.mivorio.dev641155.app653382;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the transport and mode buttons and as both adapter listeners. A
 * row tap reaches onItemClick, and a long press reaches onCreateItemContextMenu, whose entries
 * come back through onContextItemSelected.
 */
public class Audio198382 extends MivorioActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.TrackSelectionListener,
            PlaylistAdapter.ContextMenuListener
{
    /**
     * -1 until onCreate looks up the app label's resource id.
     */
    int appNameKey = -1;

    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) kept across the write-settings and
     * storage permission round trips; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index the pending ringtone action applies to. It is set and reset to -1 together
     * with pendingRequestCode.
     */
    private int pendingTrackIndex = -1;

    private static boolean firstRun = true;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Created once by showToast and then reused, so quick repeated mode toggles change one toast's
     * text instead of stacking new toasts.
     */
    private Toast toast = null;

    /**
     * These flags gate the context menu entries and their handlers; the share flag also decides
     * whether the toolbar share action is kept or removed.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Set once the audio service connection is live; cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind twice and onStop still unbinds a bind that is still pending.
     */
    private boolean serviceBinding = false;

    /**
     * Created on the activity's thread, so runnables posted to it from lookup results run on the
     * UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    /**
     * True while track info dialog 2 is meant to be on screen. updateTrackInfo fills views only
     * while it is set, and it is saved so the dialog comes back after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. It is read from the dialog's scroll view when state
     * is saved and applied again when the description is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the text shown in dialog 2. An empty or null value hides that
     * section, and all of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up for progress dialog 3. It is parcelled under
     * "GettingTrackInfo" so a lookup in progress restarts after recreation.
     */
    AudioItem pendingTrackItem;

    /**
     * Running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Stream address checked by isNewStatusUrl: a live item with exactly this uri skips the
     * metadata fetch. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadStatusUrl;

    /**
     * Refresh action item; null before the options menu is built or when there is no refresh
     * action, in which case spinner requests are remembered in startProgressOnReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was null, so onCreateOptionsMenu can
     * start the spinner once the item exists.
     */
    private boolean startProgressOnReady;
    /**
     * Whether the options menu keeps the refresh action; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * When set, the first track is started once both the service and the list are ready; it is
     * cleared after use in onServiceConnected or refreshList.
     */
    private boolean refreshPending;

    /**
     * Shared by every instance; isParentReachable asks it about the "material" key.
     */
    private static MivorioActivity.ParentNavigationHelper activityHelper = new MivorioActivity.ParentNavigationHelper();

    /**
     * Last text passed to setTitleText. It is saved across recreation and compared with the
     * no_track string to decide whether a stopped player blanks the title.
     */
    private String statusText;

    /**
     * True when the track resources describe a playlist that the manager must expand; decides
     * whether state is saved in onStop and reconciled in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * The activity's playlist. It may be replaced by the service's instance in onServiceConnected
     * or by a freshly loaded one from the manager.
     */
    private Playlist playlist;
    private AudioCache loadTask;

    /**
     * Title, current-time and total-time views are looked up lazily by their setters. titleView is
     * dropped in onStop and playTrack so updateSeekBar fetches the title again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;

    /**
     * Looked up again on each updateSeekBar call and dropped in onStop, which also stops the
     * progress updater from rescheduling.
     */
    private SeekBar seekBar;

    /**
     * The three receivers are non-null exactly while registered, from onStart until onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;

    /**
     * Bound service instance; set on connection and cleared in onDestroy. Many handlers check it
     * for null because controls can be used before the bind completes.
     */
    private AudioService audioService;

    /**
     * Mirrors AudioService broadcasts onto the controls: state changes toggle the buttons, seek
     * bar and blinking, position updates move the bar, and text and error messages replace the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            // Broadcasts about some other playlist are dropped so they cannot overwrite this
            // screen's controls.
            if (!isPlayingThisPlaylist())
                return;
            if ("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                // The state travels as the enum constant's name; valueOf throws if the extra is
                // missing or names no constant.
                final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch (state)
                {
                    // updateSeekBar resets the maximum and position and restarts the once-a-second
                    // progress updater.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A new track is loading: show its title, show the pause button, and zero the
                    // bar and the elapsed time.
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Paused keeps the position but shows the play button and blinks the elapsed
                    // time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    // For example, if the title reads the no_track string it is kept; any real
                    // track title is blanked when playback stops.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTitleText("");
                        break;
                }
                // Rows redraw after every state change so per-row playing markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            }
            else if ("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position is an int in the seek bar's units, the same value TimeFormatter
                    // turns into the elapsed-time text.
                    final int position = intent.getIntExtra("com.mivorio.dev641155.app653382.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A null or empty text falls back to the no_track string. When the player is
                // stopped and the title is not already no_track, the title is blanked instead,
                // matching the Stopped case above.
                String text = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTitleText(text);
            }
            else if ("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev641155.app653382.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String error = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE");
                if (error != null)
                    setTitleText(error);
            }
        }
    }

    /**
     * Connection to AudioService. On connect it adopts or hands over the playlist and refreshes
     * the controls; on disconnect it only clears the bound flag.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service instance, read through
            // serviceRef.get().
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateSeekBar();

            // Playback paused before the activity bound should resume blinking at once.
            if (audioService.getState() == AudioService.PlayerState.Paused)
                startBlinking();

            // If the service already holds a non-empty playlist that is the same one, the activity
            // adopts the service's instance so both share one object. If the service has no
            // playlist or an empty one, it receives ours. A different non-empty service playlist
            // is left alone.
            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // Reset the service's error counter and turn auto-play off whenever the
                        // activity takes over the service's playlist.
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Starts the first track now if a start was waiting for the connection; the flag
                // is cleared so refreshList does not start it again.
                if (refreshPending)
                {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // Indicators are drawn from the stored modes, independent of which playlist the
            // service holds.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * True only when the service is bound, this activity has a playlist, and the service's
     * playlist is the same one.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
            return true;
        return false;
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist with the
     * manager's result, NOT_LOADED starts an expansion from resources, and an expansion error
     * hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must be computed before the playlist field is replaced. A service with no
                // playlist also counts, so it receives the new list.
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    wasPlayingThisPlaylist = true;

                // The loaded playlist takes the modes stored in preferences, so the user's last
                // toggle wins over what the file held.
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                // The manager passes the result through its static getPlaylist, not inside the
                // broadcast intent.
                Playlist loadedPlaylist = Audio198382_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncPlaylist keeps the service's current track selected in the new list
                    // before the list is shown and saved.
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();

                    // The service was on this playlist or on none, so it now plays from the new
                    // instance and starts with a zero error count.
                    if (wasPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }
                    updateSeekBar();
                    // Re-checked after the swap: a paused service on this playlist should blink
                    // the elapsed time.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlayerState.Paused)
                            startBlinking();
                    }
                }
            }
            else if ("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                expandPlaylist();
            else if ("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same swap as for LOADED, but without savePlaylist, because expandPlaylist asks
                // the manager to save after expanding.
                boolean wasPlayingThisPlaylist = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
                    wasPlayingThisPlaylist = true;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                final Playlist loadedPlaylist = Audio198382_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateModeIndicators();

                    if (wasPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }
                }
                // The spinner is hidden even when the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status comes as a PlaylistStatus name; only ERROR_EXPANDING changes anything
                // here, hiding the spinner that expandPlaylist started.
                final String statusName = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Connection to AudioCacheService. Each connect selects this screen's cache file and starts a
     * CacheStateTask to reconcile entries with the list.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Selects this activity's own cache data file before any cache calls are made.
            cacheService.switchCache("Audio198382_cache.dat");
            cacheStateTask = new CacheStateTask();
            // The task reads everything through this field in doInBackground, so it must be set
            // before execute.
            cacheStateTask.activity = Audio198382.this;
            cacheStateTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Only the flags are cleared; cacheService keeps its last reference.
            cacheServiceBound = false;
            loadTask = null;
        }
    };

    private boolean cacheServiceBound = false;
    private AudioCacheService cacheService;

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Delegates to the shared helper with the "material" key.
     */
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the return from the system write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present and a ringtone action is
     * pending, it moves on to the storage permission step; otherwise the pending action is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop need the bound service. Previous and next
     * go to the service when it plays this playlist, and otherwise only move the local selection.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service receives this playlist, a zero error count and the current index
                    // (0 without a playlist) before the play command starts.
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = 0;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    // Pause and stop are sent as service commands; nothing changes locally until
                    // the state broadcast arrives.
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev)
            {
                // When another playlist or none is playing, only this list's current index moves
                // and the rows redraw; nothing starts playing.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                // Same split as previous; a local advance is marked MANUAL for the playlist's
                // advance rules.
                if (isPlayingThisPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // The toggle reads the stored mode, not the playlist's field, so it flips whatever
                // preferences last recorded.
                Playlist.ShuffleMode mode = loadShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode.
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * The menu item id carries the playlist index and the group id selects the action. Groups 1 to
     * 4 and 6 are the ones added by onCreateItemContextMenu; every handled group returns true.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean handled = false;

        final int index = item.getItemId();
        // Items without an index id belong to other menus and go to the superclass.
        if (index == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Ringtone, notification and alarm share one chain: the write-settings grant (API 23
            // and up), then the storage permission, then setRingtone.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                handled = true;
                break;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                handled = true;
                break;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                        requestStoragePermission(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                handled = true;
                break;
            // Share text comes from buildNowPlayingText. When that is empty it falls back to
            // listening_to with the app name, using the cached appNameKey.
            case 4:
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            String text = buildNowPlayingText(audioItem);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameKey));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                handled = true;
                break;
            // Stores the item and shows progress dialog 3; onPrepareDialog for that dialog starts
            // the actual lookup.
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLive();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                handled = true;
                break;
            // Queues a download that should play when done; it goes through the bound cache
            // service or, when unbound, through a start intent with the uri and the AUTOPLAY flag.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only items that allow download and are not live streams are downloaded.
                    if (audioItem != null && (audioItem.isDownloadable() && !audioItem.type.isLive()))
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Same as the previous case but with auto-play off.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLive())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            // Cancelling needs the bound cache service; when it is unbound nothing happens.
            case 13:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                handled = true;
                break;
            // Both groups start the track at this index.
            case 14:
            case 15:
                playTrack(index);
                handled = true;
                break;
            // Pause is sent only when this row is the current track of the playlist the service is
            // playing; error count and auto-play are reset first.
            case 16:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
            }
            handled = true;
            break;
            // Stop follows the same current-row rule as pause.
            case 17:
            {
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index))
                    {
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
            }
            handled = true;
            break;
            // Restart from the beginning. For the playing row the service seeks to 0 and the
            // cached progress is zeroed; for any other row only the cached progress is zeroed.
            // Rows redraw only if something changed.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
                    boolean processed = false;
                    if (isPlaying)
                    {
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                        }
                        processed = true;
                    }
                    else
                    {
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            processed = true;
                        }
                    }

                    if (processed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            handled = true;
            break;
            // Deletes the item's cached copy through the bound service, or through a DELETE intent
            // when unbound.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            final Intent intent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                handled = true;
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Builds the controls and list, restores saved state, and then gets a playlist. If the manager
     * is idle, an expandable playlist is loaded through it and a fixed one is built at once. If
     * the manager is busy, it waits for its broadcast.
     */
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio198382_activity_title);

        final ViewStub controlsStub = findViewById(R.id.music_controls);
        if(controlsStub != null)
        {
            // The music controls layout is inflated into the stub; if inflation returns nothing,
            // the stub is hidden.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if(inflated == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Buttons are cached here and looked up again in updatePlayPauseButtons if still null.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);

        button = findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // The list uses a vertical LinearLayoutManager that is kept in a field for scrolling and
        // for saving the first visible row.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameKey == -1)
            appNameKey = AppInfo.getAppNameKey(this);    // cache this!

        // True when a track info dialog was showing or a lookup was running before recreation.
        boolean gettingTrackInfo;
        if (savedInstanceState != null)
        {
            // These keys mirror the ones written in onSaveInstanceState.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back before the service reconnects and sends fresh text.
            if (statusText != null)
                setTitleText(statusText);

            startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        refreshPending = false;
        // Only start a load or build when the manager is not already loading or expanding this
        // playlist.
        if (!Audio198382_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio198382_track_types,
                    R.array.Audio198382_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A max age of 86400000 ms (one day) is passed normally, and 0 when a track info
                // dialog is showing or pending.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);    // one day
            }
            else
            {
                // Fixed playlist: built directly from the resource arrays with the stored modes
                // and this class's name, then shown.
                final Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = "Audio198382/playlist_653382_641155_198382";
                Playlist.Builder withTracks = expander.fromResources(this,
                        R.array.Audio198382_track_files,
                        R.array.Audio198382_track_titles,
                        R.array.Audio198382_track_descriptions,
                        R.array.Audio198382_track_types);
                withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
                withTracks.shuffleMode = loadShuffleMode();
                withTracks.repeatMode = loadRepeatMode();
                withTracks.className = getClass().getName();

                this.playlist = withTracks.build();
                refreshList();
            }
        }
        else
        {
            // Manager already busy. On a fresh start the refresh action is decided here; after
            // recreation the restored flags stand. An expansion in progress shows the spinner.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio198382_track_types,
                        R.array.Audio198382_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio198382_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.attach(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            // Rotation is kept only when a default display is returned; otherwise it stays -1.
            displayRotation = display.getRotation();
        }

        applyToolbarTheme(-1);
    }

    /**
     * Tints the controls. A color of -1 takes the active color from the toolbar theme's primary
     * text color; any other value is used as is. The inactive color is the theme's secondary text
     * color derived from it, or the active color when there is no toolbar theme.
     */
    private void applyToolbarTheme(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResourceId != 0)
            {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResourceId));
            }
        }
        else
        {
            activeColor = swatchColor;
        }

        // Falls back to the active color when the toolbar theme attribute is missing.
        inactiveColor = activeColor;
        int themeResourceId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResourceId != 0)
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResourceId), activeColor);

        ImageView imageView;
        imageView = findViewById(R.id.play);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.pause);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.prev);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.next);
        if (imageView != null)
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        // Shuffle and repeat start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active when a mode is on.
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null)
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        final TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null)
            titleTextView.setTextColor(activeColor);

        final TextView leftTextView = findViewById(R.id.time_current);
        if (leftTextView != null)
            leftTextView.setTextColor(activeColor);

        final TextView rightTextView = findViewById(R.id.time_total);
        if (rightTextView != null)
            rightTextView.setTextColor(activeColor);
    }

    private int toolbarColor;
    /**
     * Default tints used until applyToolbarTheme sets them.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * A swatch of -1 means none; only then does the controls background stay as it was. The dark
     * swatch becomes the active tint, or the theme's color when it is -1.
     */
    protected void onToolbarSwatchReady(int swatchColor, int darkSwatchColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarTheme(darkSwatchColor);
    }

    /**
     * Dialog 2 shows the track info from the trackInfo* fields, and dialog 3 is the spinner shown
     * while the info is fetched.
     */
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2:
                        LayoutInflater inflater = LayoutInflater.from(this);
                        // The inflated view is kept so updateTrackInfo and onSaveInstanceState can
                        // reach its fields and scroll view.
                        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                        dialog = new AlertDialog.Builder(this)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Clearing the flag on OK or cancel stops the dialog from
                                        // coming back after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                    public void onCancel(DialogInterface dialog)
                                    {
                                        showingTrackInfo = false;
                                    }
                                })
                                .create();
                break;
            case 3:
                // An indeterminate spinner; onPrepareDialog starts the lookup behind it.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the lookup, drops the pending item and removes the
                        // dialog, so the next showDialog(3) builds a fresh one. With no task
                        // running, only the dialog closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progress;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced onto the toolbar as an always-visible action with its icon.
        if (shareActionEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh action exists only for expandable playlists. A spinner requested before the
        // menu existed is started now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressOnReady)
                showRefreshProgress();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater through to the superclass's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops references to the item and the service.
     */
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;
    }

    /**
     * Share text prefers the service's track: its title, unless empty or no_track, plus the uri
     * when the item shows it. Without a service track, the playlist's current item is used through
     * buildNowPlayingText. For example, title "Song" and a shown uri give listening_to("Song")
     * followed by a space and the uri.
     */
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.share:
                String text = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri())
                    {
                        if (text.length() > 0)
                            text = text + " ";
                        text = text + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing to name, so the share falls back to the app name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameKey));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            // Saves the scroll position before asking the manager to expand again; the list is
            // replaced when PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat menu items count as handled only when a playlist exists.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
            {
                // Scrolls the list to the current track, or toasts when none is selected.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the first visible row and the current track each time the screen loses focus.
     */
    protected void onPause()
    {
        super.onPause();

        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Fills the track info dialog's views from the trackInfo* fields while it is showing.
     */
    void updateTrackInfo()
    {
        // Each section (artist, album, year, stream status, description) shows its heading,
        // divider line and text when its value is non-empty; otherwise all three are hidden. An
        // empty title shows track_has_no_title.
        if (showingTrackInfo && trackInfoView != null)
        {
            TextView view;
            View line;
            View heading;

            view = trackInfoView.findViewById(R.id.title_text);
            if (view != null)
            {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    view.setText(trackInfoTitle);
                else
                    view.setText(getString(R.string.track_has_no_title));
            }

            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            view = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoArtist);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            view = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoAlbum);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            view = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoYear);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            view = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoShoutcast);
                    view.setVisibility(View.VISIBLE);
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }

            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            view = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
                if (heading != null)
                    heading.setVisibility(View.VISIBLE);
                if (line != null)
                    line.setVisibility(View.VISIBLE);
                if (view != null)
                {
                    view.setText(trackInfoDescription);
                    view.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null)
                    {
                        // Posted so the scroll runs after the new text has been laid out;
                        // scrolling earlier could be limited by the old content height.
                        scrollView.post(new Runnable()
                        {
                            public void run()
                            {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else
            {
                if (heading != null)
                    heading.setVisibility(View.GONE);
                if (line != null)
                    line.setVisibility(View.GONE);
                if (view != null)
                    view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Runs on every showDialog. Dialog 2 gets its fields filled, and dialog 3 starts the lookup
     * that matches the pending item's kind.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2)
        {
            updateTrackInfo();
        }
        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // A stream whose uri equals lastBadStatusUrl skips the network fetch and shows the
                    // item's own info at once.
                    if (isNewStatusUrl(item.uri))
                    {
                        pendingTrackItem = item;
                        // The live callback receives the item the fetched stream metadata belongs
                        // to.
                        MetadataFetchTask.FetchListener callback = new Audio198382_TrackLoadCallback(this, item);

                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                    else
                    {
                        // The known address skips the fetch and shows the item's own info, posted
                        // to the handler.
                        handler.post(new Audio198382_ShowTrackInfoTask(this, item));
                    }
                }
                else
                {
                    pendingTrackItem = item;

                    // Asset and remote lookups share one callback type, tied to the item they
                    // describe.
                    TrackInfoListener callback = new Audio198382_TrackInfoCallback(this, item);

                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try
                        {
                            String fileUri = item.uri;
                            // A dialog restored before the playlist has loaded takes the folder from the playlist id.
                            String folder = playlist != null ? playlist.folder : Playlist.folderOf("Audio198382/playlist_653382_641155_198382");
                            // For example, folder "music" and uri "a.mp3" open the asset
                            // "music/a.mp3"; with no folder the uri is used as given.
                            if (folder != null && !"".equals(folder))
                                fileUri = folder + "/" + fileUri;
                            task.execute(getAssets().openFd(fileUri));
                        }
                        catch (IOException e)
                        {
                            // A missing asset clears the lookup state and posts the error task
                            // instead of leaving the spinner up.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio198382_TrackInfoErrorTask(this));
                            }
                        }
                    }
                    else
                    {
                        // Anything that is not an asset is looked up by uri.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else
            {
                // No pending item, for example after a cancelled lookup before recreation: the
                // spinner is removed by a posted runnable.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        SubMenu subMenu;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                MenuItem menuItem = subMenu.findItem((loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                final Playlist.RepeatMode mode = loadRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode)
                {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(menuId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode equals the menu group passed to requestStoragePermission, and
     * pendingTrackIndex still holds the track index. The pending values are reset to -1
     * afterwards, whatever the outcome.
     */
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // The request code decides the sound type: 1 ringtone, 2 notification, 3
                    // alarm.
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending action is cleared whether or not the grant was given.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists it resumes AdManager and follows the manager's stored status.
     * EXPANDED runs a new expansion, SAVED reloads the file with a one-day max age, and any other
     * status does nothing.
     */
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status = Audio198382_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume()
    {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is going through a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate restores. The dialog's scroll offset is read only while it is
     * showing; otherwise the last stored value stands and is saved only when it was read.
     */
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);

        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the receivers. The null and flag checks keep a second
     * onStart without an onStop from binding or registering twice.
     */
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // The bind intent carries the START action and player type 0.
            final Intent serviceIntent = new Intent("com.mivorio.dev641155.app653382.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.ERROR");
            // The filters add the default category to the actions they listen for.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }

        // Runs before the service has connected on a cold start, so the bar is usually disabled
        // here and enabled again on connection.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache task, unbinds, unregisters, and drops view references.
     */
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio198382_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheStateTask != null)
        {
            cacheStateTask.cancel(true);
            cacheStateTask = null;
        }

        // A bind still in progress is undone too, since bindService already registered the
        // connection.
        if(serviceBound || serviceBinding)
        {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if(audioReceiver != null)
        {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the seek bar stops the progress updater from rescheduling, and dropping the
        // title makes the next updateSeekBar fetch the title again.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    protected void onUserLeaveHint()
    {
    }

    /**
     * Records the pending action. Without the storage grant, it either explains first and then
     * asks, or asks at once, using the menu group as the request code so
     * onRequestPermissionsResult can dispatch it. With the grant already held, it sets the sound
     * at once and clears the pending action.
     */
    private void requestStoragePermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The request code is read from pendingRequestCode at
                                        // click time; it equals the type recorded above.
                                        ActivityCompat.requestPermissions(Audio198382.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                },
                                                pendingRequestCode);
                                    }
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than yes, and cancelling the dialog,
                                        // drops the pending action.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        },
                        type);
            }
        }
        else
        {
            switch (type)
            {
                case 1:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Records the pending action and asks for confirmation. Yes opens the system write-settings
     * screen for this app's package, and the result returns to onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641155.app653382"));
                                startActivityForResult(intent, 50);
                            }
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Builds, for example, "Song (T, R, A)" from title, track title, remix and artist, with absent
     * parts skipped. A web link appends " " plus the uri. With no title the uri alone is used. The
     * result is wrapped in the listening_to string, and is empty when there is nothing to name.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String shortText = "";
        if (item != null)
        {
            shortText = item.title;
            if (shortText != null && shortText.length() > 0)
            {
                final String title = item.trackTitle;
                final String remix = item.remix;
                final String artist = item.artist;
                boolean hasTitle = title != null && title.length() > 0;
                boolean hasRemix = remix != null && remix.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                if (hasTitle || hasRemix || hasArtist)
                {
                    shortText += " (";
                    if (hasTitle)
                    {
                        shortText += title;
                        if (hasRemix)
                            shortText += ", " + remix;
                        if (hasArtist)
                            shortText += ", " + artist;
                    }
                    else if (hasRemix)
                    {
                        shortText += remix;
                        if (hasArtist)
                            shortText += ", " + artist;
                    }
                    else if (hasArtist)
                    {
                        shortText += artist;
                    }
                    shortText += ")";
                }

                if (item.showsUri())
                {
                    if (shortText.length() > 0)
                        shortText += " ";
                    shortText += item.uri;
                }
            }
            else if ((shortText = item.uri) != null && shortText.length() > 0)
            {
                // The condition already stored the non-empty uri; this keeps the same value.
                shortText = item.uri;
            }
            else
            {
                // A null uri becomes "" so the length check below cannot fail.
                shortText = "";
            }
        }
        // Wrapped only when non-empty, so callers can test for length 0 and use their own
        // fallback.
        if (shortText.length() > 0)
            shortText = getString(R.string.listening_to, shortText);
        return shortText;
    }

    /**
     * Copies the service position into the bar and elapsed time, showing 0:00 when the position is
     * -1. It re-posts itself every 1000 ms while the service is playing, and stops once playback
     * ends or the bar is dropped.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    final int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The pause button shows only when playback runs on this playlist. For example, the service
     * playing another list leaves the play button visible here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        boolean playingThis = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility((playingThis) ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility((playingThis) ? View.VISIBLE : View.GONE);
    }

    /**
     * Each tick flips the elapsed-time view between visible and invisible; it does nothing until
     * that view has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if(currentTimeView != null) {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE );
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Blinks the current time while playback is paused.
    private void startBlinking()
    {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Stops only when the time view exists, and leaves it visible so a stop never leaves the time
     * hidden.
     */
    private void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the bar and shows 0:00, looking the bar up first if it was dropped.
     */
    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Redraws both mode indicators from the stored preferences.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(loadShuffleMode());
        updateRepeatIndicator(loadRepeatMode());
    }

    /**
     * Shows the spinner in the refresh action, or remembers the request until onCreateOptionsMenu
     * builds the item.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressOnReady = false;
        }
        else
        {
            startProgressOnReady = true;
        }
    }

    /**
     * Also clears any deferred request so a menu built later does not start a spinner.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, null);
        startProgressOnReady = false;
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A device whose phone type is PHONE_TYPE_NONE is not a phone; when no TelephonyManager is
     * returned, the device counts as a phone.
     */
    private boolean isPhoneDevice()
    {
        boolean deviceIsPhone = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
            deviceIsPhone = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return deviceIsPhone;
    }

    /**
     * Requires mounted external storage and a valid index. Live streams are refused, and so is a
     * ringtone on a device without a phone radio. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the RingtoneManager type. Each failure shows a toast naming the
     * problem.
     */
    private void setRingtone(int index, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            AudioItem item = null;
            if (playlist != null)
            {
                int selectedIndex = index;
                if (playlist.isValidIndex(selectedIndex))
                    item = playlist.getItem(selectedIndex);
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Only the three RingtoneManager types used here have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        String typeName = null;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    /**
     * Fills the info fields for a live item from fetched metadata and shows dialog 2. The work is
     * posted to the handler so it runs on the UI thread after the spinner is removed.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        resetTrackInfo();

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(3);

                    // The shared empty metadata object counts the same as none.
                    boolean hasMetadata = metadata != null && metadata != TrackMetadata.empty();
                    String newline = System.getProperty("line.separator");
                    if (hasMetadata)
                    {
                        String metadataString = metadata.getSong();

                        // For example, title "Radio" and song "Tune" give "Radio", a blank line,
                        // then "Tune"; an empty song leaves just the title.
                        if (metadataString.length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadataString;
                        else
                            trackInfoTitle = item.title;

                        // An online value of 0 shows as offline; any other value shows as online.
                        String onlineStatus = (metadata.online != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
                        // The stream status section lists the online state, current and unique
                        // listeners, the peak, the maximum and the bitrate, one per line.
                        trackInfoShoutcast = onlineStatus + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live items have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    prepareTrackInfoDialog();
                    // Set before showDialog so that onPrepareDialog's updateTrackInfo, which
                    // checks this flag, fills the views.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /** Clears the finished lookup's task and pending item. */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /** A newly shown track info dialog starts scrolled to the top. */
    void prepareTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri is never new; otherwise any uri other than lastBadStatusUrl is.
     */
    private boolean isNewStatusUrl(String uri)
    {
        return uri != null && !uri.equals(lastBadStatusUrl);
    }

    /**
     * Asks the manager to load the saved JSON file no older than maxAge; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.action.LOAD", null,
                this, Audio198382_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio198382_playlist.json");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.action.SAVE", null,
                this, Audio198382_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio198382_playlist.json");
        // The intent carries only the file name, so the playlist must be handed to the manager's
        // static slot before the service starts.
        Audio198382_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    // Hands the given playlist to the service, keeping the service's current track selected.
    private void syncPlaylist(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. A service without a playlist simply
        // receives the new one.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // An index is carried over only when the service's playlist differs from this
                // screen's but is the same playlist as the new one. It takes the service's current
                // index if that row still holds the service's current item, and otherwise searches
                // the new list by item and then by uri. For example, a track at index 4 that now
                // sits at index 2 selects 2.
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);
                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new playlist's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes the service's player state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playbackErrorCount = 0;
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player off the UI thread, and
     * returns whether any row needs redrawing.
     */
    final class CacheStateTask extends AsyncTask<Void, Void, Boolean>
    {
        Audio198382 activity;

        protected Boolean doInBackground(Void[] params)
        {
            boolean uiDirty = false;
            if(activity.playlist != null && activity.cacheService != null)
            {
                // Cache settings are read once per run.
                final boolean keepCached = CacheSettings.isKeepCached();
                final boolean autoDownload = CacheSettings.isAutoDownload();

                if (activity.audioService != null)
                {
                    // True when the service is on this playlist; status changes for the playing
                    // item depend on it.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // Used as playingItem when this playlist is not the service's, so that
                    // isSameAs is compared against it rather than against the service's
                    // unrelated current item.
                    AudioItem playingItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Stops early when cancelled, as onStop does.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    // A saved entry loses its saved flag when cached copies are not
                                    // kept or when its file is no longer on disk.
                                    if(!keepCached || !activity.hasCachedFile(uri))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        uiDirty = true;
                                    }
                                }

                                // Resume unfinished cache requests
                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued entries for downloadable, non-live
                                // items are downloaded again.
                                if (autoDownload && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLive())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
                                        (!isPlaying || !itemIsPlaying))
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    uiDirty = true;
                                }
                            }

                            // The playing item is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED when paused.
                            if(isPlaying && itemIsPlaying)
                            {
                                if(activity.audioService.isPlaying())
                                {
                                    if(activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        uiDirty = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        uiDirty = true;
                                    }
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    uiDirty = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // With no service bound, only the saved flags are checked against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            if(activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if(cacheItem.downloaded)
                                {
                                    if(!keepCached || !activity.hasCachedFile(uri))
                                    {
                                        activity.cacheService.setDownloaded(uri, false);
                                        uiDirty = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(uiDirty);
        }

        /**
         * Rows redraw only when a change was made and the task was not cancelled.
         */
        protected void onPostExecute(Boolean result)
        {
            if(!isCancelled() && result && activity.recyclerView != null)
            {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        protected void onCancelled()
        {
        }
    }

    private CacheStateTask cacheStateTask;

    /**
     * True only for a non-empty uri whose cache path exists on disk while the cache service is
     * bound.
     */
    private boolean hasCachedFile(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Enables the bar only while the service plays this playlist. It sets the duration as the
     * maximum and copies the position, showing 0:00 for -1. The title is filled only when
     * titleView was dropped. It restarts the updater if playing, installs the seek listener and
     * syncs the buttons.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (!(audioService == null || !isPlayingThisPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null)
                    {
                        setTitleText(audioService.getTitle());
                    }
                    int time = audioService.getPosition();
                    if (time != -1) {
                        seekBar.setProgress(time);
                        setCurrentTimeText(TimeFormatter.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags count; a drag seeks the service only when it is playing
                        // this playlist, but the elapsed text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Stores the first fully visible row (0 when none), and with a playlist also its player state
     * name and current index, in this activity's preferences. commit writes synchronously.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter; later calls swap in the current playlist. The saved
     * scroll row is restored, and a pending start plays track 0 when the service is stopped or
     * paused on another playlist.
     */
    private void refreshList()
    {
        if (recyclerView != null)
        {
            if (recyclerView.getAdapter() == null)
            {
                recyclerView.setAdapter(new PlaylistAdapter(this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio198382));
            }
            else
            {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }

            if (refreshPending && playlist != null && audioService != null)
            {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playingThis))
                    playTrack(0);
                refreshPending = false;
            }
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    private void setTitleText(String text)
    {
        // Records the text for saving and for the no_track comparisons even when the view is not
        // found.
        statusText = text;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Switching shuffle on reshuffles this playlist, and reshuffles the service's playlist only
     * when its order differs from ours or we have none. A shared instance is therefore shuffled
     * once. The mode is stored under PLAYLIST_MODE, and a toast shows when text is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameOrder(playlist)))
                servicePlaylist.shuffle();
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // The service, the local playlist, the indicator and the REPEAT_MODE preference all
        // receive the new mode.
        if (audioService != null)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint, ONE_TRACK the repeat-one icon in the
     * active tint, and ALL_TRACKS the plain icon in the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null)
        {
            switch (mode)
            {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * SHUFFLE keeps the current icon and only switches to the active tint; SEQUENTIAL and any
     * other value show the shuffle icon in the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Hands the manager an empty playlist shell with this screen's id, source, modes and class
     * name. The intent names the resource arrays to expand from, the output file, and asks to save
     * afterwards. The spinner stays until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio198382.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio198382_PlaylistManager.class);

        final Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio198382/playlist_653382_641155_198382";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();

        Audio198382_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio198382_track_files);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio198382_track_titles);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio198382_track_descriptions);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio198382_track_types);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio198382_playlist.json");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    private void playTrack(int index)
    {
        // The local selection moves even when the track cannot be played right now.
        if (playlist != null)
            playlist.setCurrentIndex(index);

        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null)
            track = adapter.getItem(index);

        // Playback starts only when the adapter has a row at this index and the service is bound.
        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playbackErrorCount = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", index);

            startService(intent);
            // Dropping the title view makes the next updateSeekBar fetch the title for the new
            // track.
            titleView = null;

            // When not bound, the play intent itself is used to bind and the controls refresh on
            // connection; otherwise they refresh at once.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Empty or null text is ignored; otherwise the single reused toast shows the new text.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int index)
    {
        // Negative indexes from the adapter are ignored.
        if (index >= 0)
        {
            playTrack(index);
        }
    }

    /**
     * Each entry uses the row index as its item id so onContextItemSelected can recover it. Groups
     * are 6 track info, 1 ringtone, 2 notification, 3 alarm and 4 share. Track info needs a
     * non-null item, and the ringtone entry appears only on phone devices.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index))
        {
            AudioItem item = playlist.getItem(index);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneMenuEnabled)
            {
                if (isPhoneDevice())
                    menu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationMenuEnabled)
                menu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            if (alarmMenuEnabled)
                menu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            if (shareMenuEnabled)
                menu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF when nothing is stored; an unknown stored name makes
     * valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL when nothing is stored; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
