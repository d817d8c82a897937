/*
 * Shows a playlist of audio tracks in a RecyclerView above play, pause, previous, next and seek
 * controls, and drives playback through a bound AudioService and download status through a bound
 * AudioCacheService. onStart binds both services and registers three broadcast receivers, and
 * onStop undoes all of it, so service and receiver fields are only live between those two calls.
 * The playlist is either built at once from resource arrays or, when it is expandable, loaded or
 * expanded by the Audio179078_PlaylistManager service, whose broadcasts PlaylistManagerReceiver
 * turns into a new playlist for the field, the adapter and the service. Shuffle and repeat modes
 * live in a shared preferences file and are pushed into both the activity's playlist and the
 * service's playlist. Per-track context menu entries are routed by group id to ringtone,
 * notification and alarm setting after permission checks, to sharing, to a track info dialog, and
 * to download, playback and delete actions.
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
import android.content.res.AssetFileDescriptor;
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
 * Acts as its own click listener for the control buttons and as the adapter's listener for row
 * taps and row context menus, so onItemClick and onCreateItemContextMenu receive adapter positions
 * that double as playlist indices.
 */
public class Audio179078 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Set when audioConnection connects and cleared in onDestroy. Most handlers check it for null,
     * because clicks and broadcasts can arrive before the bind completes or after onStop has
     * unbound.
     */
    private AudioService audioService;
    /**
     * True only between audioConnection's onServiceConnected and onStop or a disconnect.
     */
    private boolean serviceBound = false;
    /**
     * Marks a bind request whose connection has not arrived yet; playTrack also sets it when it
     * rebinds.
     */
    private boolean serviceBinding = false;

    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's playlist. After onServiceConnected finds that the service holds the same
     * playlist, this field is pointed at the service's object, so index and order changes made on
     * either side are then seen by both.
     */
    private Playlist playlist;
    private int swatchColor;
    /**
     * Stays -1 until onCreate looks it up; share actions pass it to AppInfo.getAppName for the
     * fallback text when a track gives nothing to name.
     */
    int appNameKey = -1;

    /**
     * Both colors are replaced by applyToolbarColor. The active color tints controls that are on,
     * the inactive one the shuffle and repeat indicators while those modes are off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private String statusText;
    private boolean blinkVisible;
    private BlinkController blinker;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * These four flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on a ringtone, notification, alarm or
     * share choice.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;

    private boolean shareMenuEnabled = true;

    /**
     * Decides whether the share entry of the options menu is pinned to the toolbar or removed.
     */
    private boolean shareOptionEnabled = true;
    /**
     * Result of Playlist.isExpandable for this activity's resource arrays. When true the playlist
     * comes from the playlist manager service rather than being built in onCreate; it is also
     * saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes that entry when
     * this is false.
     */
    private boolean needRefreshAction;
    /**
     * Records a request to show the refresh spinner made before the options menu existed, so
     * onCreateOptionsMenu can start it once refreshMenuItem is known. Saved across recreation.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * When true, the next service connection or list update starts track 0. onCreate resets it to
     * false.
     */
    private boolean pendingRefresh;
    private AudioCache activeRequest;
    /**
     * The trackInfo fields hold the text of the track info dialog (id 2); they are written to the
     * instance state so a reopened dialog shows the same content and scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be on screen; cleared by its OK button and by cancelling it.
     */
    boolean showingTrackInfo;
    /**
     * The track whose info is being fetched for dialog 3. It is saved as a parcelable so a
     * recreated activity restarts the lookup, and onCreate then passes a max age of 0 to
     * loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheStatusTask cacheTask;
    /**
     * Live items whose uri equals this value open the info dialog without fetching metadata.
     * Restored from and saved to the instance state.
     */
    volatile String lastBadStatusUrl;
    private int lastRotation;
    /**
     * Holds a set-as-sound request across permission dialogs and the system settings screen: 1
     * ringtone, 2 notification, 3 alarm, with the item id being the track index. Both are -1 when
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionItemId = -1;

    private static boolean defaultFlag = true;

    /**
     * Once the cache service is bound, switches it to this activity's cache file and starts
     * CacheStatusTask, which needs a non-null cacheService to do any work.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Must run before the status task starts, so the task reads entries from this
            // activity's cache file.
            cacheService.switchCache("Audio179078_cache.dat");
            cacheTask = new CacheStatusTask();
            cacheTask.activity = Audio179078.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag and the request are cleared; cacheService itself keeps its last value.
            cacheBound = false;
            activeRequest = null;
        }
    };

    /**
     * Reconciles each playlist entry's cache record with what the files and the audio service
     * actually show, off the main thread. The activity field must be set before execute; the task
     * reports through its Boolean result whether any record changed.
     */
    final class CacheStatusTask extends AsyncTask<Object, Object, Object> {
        Audio179078 activity;

        @Override
        protected Object doInBackground(Object... params) {
            boolean updated = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Read once per run, so a settings change during the loop applies from the next
                // run.
                final boolean keepCached = CacheSettings.isKeepCached();
                final boolean autoDownload = CacheSettings.isAutoDownload();
                final AudioService service = activity.audioService;
                if (service != null) {
                    // The service's current item counts only when the service plays this playlist;
                    // otherwise every row is compared with AudioItem.empty() instead.
                    boolean matchesPlaylist = activity.playlist.isSamePlaylist(service.getPlaylist());
                    AudioItem currentItem = matchesPlaylist ? service.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    // isCancelled is checked on each pass so onStop's cancel(true) ends a long
                    // loop early.
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean matchesItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                // A downloaded flag is cleared when caching is off or the file has
                                // gone. For example keepCached true with the file deleted makes
                                // hasCachedFile false, so setDownloaded(uri, false) runs and
                                // updated becomes true.
                                if (item.downloaded && (!keepCached || !activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                                CacheItem.Status status = item.status;
                                // With auto download on, a queued entry starts downloading if it
                                // is downloadable and not live. The arguments match the download
                                // call of menu group 12, whose intent fallback sends AUTOPLAY
                                // false.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                        activity.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!matchesPlaylist || !matchesItem)) {
                                    activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    updated = true;
                                }
                            }
                            // The entry that the service is on now gets its status from the
                            // service: STREAMING or PLAYING while playing, PAUSED while paused.
                            // Any other state leaves the record untouched.
                            if (matchesPlaylist && matchesItem) {
                                if (service.isPlaying()) {
                                    if (service.isStreaming()) {
                                        updated = true;
                                        activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        updated = true;
                                        activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                } else if (service.isPaused()) {
                                    updated = true;
                                    activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem item = activity.cacheService.getItem(uri);
                                if (item.downloaded && (!keepCached || !activity.hasCachedFile(uri))) {
                                    activity.cacheService.setDownloaded(uri, false);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(updated);
        }

        /**
         * The list is redrawn only when at least one record changed and the task was not
         * cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                Boolean flag = (Boolean) result;
                if (flag && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    {
        // Starting false means the first blink tick hides the elapsed time view; each tick then
        // flips visibility.
        blinkVisible = false;
        // Toggles the elapsed time view on and off while playback is paused.
        blinker = new BlinkController(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * Created with the activity on the main thread, so Runnables posted here by the info lookups
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Refreshes the seek bar and elapsed time once, then posts itself again after 1000 ms while
     * the service is playing. The chain stops when playback stops or when onStop sets seekBar to
     * null. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * On connect: refresh the controls, resume blinking if paused, then reconcile playlists. An
     * empty service playlist receives ours with auto play off; a service already holding the same
     * playlist keeps it and the activity and adapter adopt that object; a different playlist is
     * left playing untouched.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.playbackErrorCount = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }
                // A refresh that was waiting for the service starts track 0 now and is then
                // cleared.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // Indicators are read from preferences after reconciliation, so they reflect the saved
            // modes rather than the playlist's own fields.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Stores the pending request first so that the rationale dialog, onRequestPermissionsResult or
     * onActivityResult can resume it. requestCode doubles as the permission request code, which is
     * why onRequestPermissionsResult switches on 1, 2 and 3. With storage permission already
     * granted the sound is set at once and the pending request cleared.
     */
    private void checkPermissionAndSetSound(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowExplanation = ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShowExplanation) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The same listener serves both buttons; any choice other than
                                // positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio179078.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: // ringtone
                    setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification
                    setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm
                    setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionItemId = -1;
        }
    }

    /**
     * Play hands the activity's playlist to the service and asks it to start at the playlist's
     * current index, or 0 without a playlist. Pause and stop go straight to the service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist the service moves to the previous track.
                // Otherwise only the local playlist's cursor moves and the list is redrawn, with
                // no playback started.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: service action when playing this playlist, otherwise the
                // local cursor advances with AdvanceReason.MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Negative positions, such as a RecyclerView NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);
        }
    }

    /**
     * Each entry carries the action in its group id and the track position in its item id;
     * onContextItemSelected reads both back. Nothing is added for an invalid position. The track
     * info entry (group 6) appears only when the item exists, and the ringtone entry only on
     * devices with phone service.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Routes by group id with the item id as track index; an item id of -1 and unknown groups go
     * to the superclass. Groups 1 to 3 first need permission to write system settings, then
     * storage permission, before the sound is set. Groups 11 to 19 carry download, cancel, play,
     * pause, stop, restart and delete actions for that track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        final int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    handled = true;
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    handled = true;
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    handled = true;
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        // Sharing uses buildNowPlayingText; if that is empty the app name fills
                        // the text, and an intent is sent only when an item was found.
                        Intent i = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text = buildNowPlayingText(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, appNameKey));
                                }
                                i = new Intent(android.content.Intent.ACTION_SEND);
                                i.setType("text/plain");
                                i.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (i != null) {
                            startActivity(i);
                        }
                    }
                    handled = true;
                    break;
                // Both branches record the item and open the progress dialog; prepareDialog then
                // picks the lookup by item type.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (!audioItem.type.isLive()) {
                                pendingItem = audioItem;
                                showDialog(3);
                            } else {
                                pendingItem = audioItem;
                                showDialog(3);
                            }
                        }
                    }
                    handled = true;
                    break;
                // Downloads with autoplay. When the cache service is not bound, the same request
                // goes out as a DOWNLOAD intent that starts the service.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", true);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Same as group 11 but without autoplay.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLive()) {
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, false);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    handled = true;
                    break;
                // Cancelling needs the bound cache service; there is no intent fallback.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(id);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case 14: // play
                    playTrack(id);
                    handled = true;
                    break;
                case 15:
                    playTrack(id);
                    handled = true;
                    break;
                // Pause is only sent when the service plays this playlist and the chosen row is
                // its current track.
                case 16: // pause
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(id)) {
                                audioService.playbackErrorCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getPauseAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                case 17: // stop
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            if (playlist.isCurrent(id)) {
                                audioService.playbackErrorCount = 0;
                                audioService.setAutoPlay(false);
                                startService(new Intent(audioService.getStopAction(), null, this,
                                        audioService.getClass()));
                            }
                        }
                    }
                    handled = true;
                    break;
                // For the current track of this playlist the service seeks to 0 and the cached
                // progress is reset. For any other track only the cached progress is reset, which
                // needs the cache service. The list redraws when either happened.
                case 18: // restart from beginning
                    if (audioService != null && playlist != null) {
                        boolean done = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playbackErrorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            done = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            done = true;
                        }
                        if (done) {
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                // Deletes the cached copy, through the bound service or a DELETE intent when it is
                // not bound.
                case 19: // delete
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(id);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", deleteItem.uri);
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
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as having no phone service; a null TelephonyManager
     * counts as having one.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return (telephonyManager == null) || (telephonyManager.getPhoneType()
                != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Builds "title (artist, album, year)", leaving out missing parts. For example, title Song,
     * artist A, year 1999 and no album give "Song (A, 1999)". The uri is appended when showsUri is
     * true. With no title the uri is used alone. The result goes through R.string.listening_to,
     * and is empty when there is nothing to name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text != null && text.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    text += " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                }
                if (item.showsUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * False when the cache service is not bound or the uri is null or empty; otherwise checks
     * whether the file exists at the path the cache service gives for that uri.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Inflates the control bar, wires the buttons, restores saved state, then gets a playlist by
     * one of three routes: load or expand through the manager service, build from resources now,
     * or wait for a manager already at work.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio179078_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout rather than taking one from the
            // stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The null checks keep any button reference already held; updatePlayPauseButtons looks
        // them up the same way.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton ib = findViewById(R.id.prev);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.next);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }
        ib = findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // No null check here: the audio_main layout set by setContentView is expected to contain
        // R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameKey == -1) {
            appNameKey = AppInfo.getAppNameKey(this);
        }
        boolean restoredInfoItem = false;
        // Restores the info dialog state, the last uri whose metadata was skipped, status text and
        // menu flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredInfoItem = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // A manager that is busy loading or expanding will answer by broadcast, so no new request
        // is sent.
        if (!Audio179078_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179078_track_types, R.array.Audio179078_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 is 86,400,000 ms, one day. When a track info dialog is being
                // restored, 0 is passed instead.
                loadPlaylist((showingTrackInfo || restoredInfoItem) ? 0 : 24 * 60 * 60 * 1000);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with modes taken from preferences, and shown at once.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = "Audio179078/playlist_653382_641155_179078";
                Playlist.Builder resourceExpander = expander.fromResources(this,
                        R.array.Audio179078_track_files, R.array.Audio179078_track_titles,
                        R.array.Audio179078_track_descriptions, R.array.Audio179078_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                updateRecyclerView();
            }
        } else {
            // Expandability is only decided on a fresh start; after recreation the saved flags
            // stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179078_track_types, R.array.Audio179078_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio179078_PlaylistManager.isExpanding(this)) {
                startProgressAnimation();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout ll = findViewById(R.id.contentAdLayout);
        AdManager.attach(this, ll);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 selects the theme's own text color until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * The refresh entry is kept only while needRefreshAction is set, and a spinner requested
     * before the menu existed is started now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgressAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio entries of the shuffle and repeat submenus that match the modes saved in
     * preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                MenuItem sub_item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (sub_item != null) {
                    sub_item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem sub_item = sub.findItem(id);
                if (sub_item != null) {
                    sub_item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave handled false, so the superclass also sees them; the repeat
     * entries act and count as handled only when there is a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // The list position is saved before expanding so updateRecyclerView can scroll back to
            // it when the expanded playlist arrives.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Prefers the service's title unless it is the no_track text, adding the uri when the
            // item shows it. Without a service track it uses the playlist's current item, and as a
            // last resort the app name.
            case R.id.share:
                String body = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        body = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.showsUri()) {
                            if (body.length() > 0) {
                                body += " ";
                            }
                            body += currentItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    body = buildNowPlayingText(currentItem);
                }
                if (body.length() == 0) {
                    body = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameKey));
                }
                Intent i = new Intent(android.content.Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(android.content.Intent.EXTRA_TEXT, body);
                startActivity(i);
                handled = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                            .show();
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The saved name wins, with SEQUENTIAL as default; Enum.valueOf throws
     * IllegalArgumentException for a name that is not a ShuffleMode. The later fallbacks run only
     * when the preferences object is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, shuffling each for
     * SHUFFLE; the service's list is shuffled only when its order differs from the activity's or
     * there is no local playlist. The mode is then saved with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist service_pl = null;
        if (audioService != null) {
            service_pl = audioService.getPlaylist();
        }
        if (service_pl != null) {
            service_pl.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !service_pl.isSameOrder(playlist)) {
                    service_pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(newMode);
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the current drawable; the other modes reset the
     * shuffle icon and use the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, repaints the indicator and saves
     * the mode under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon, told
     * apart by tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Mirrors getShuffleMode: the saved name wins with OFF as default, and the playlist or service
     * values are only used when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (pref != null) {
            mode = Playlist.RepeatMode.valueOf(
                    pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * One helper instance is shared by every instance of this activity.
     */
    static private MivorioActivity.ParentNavigationHelper reachabilityChecker =
            new MivorioActivity.ParentNavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The playlist is handed over through a static setter before the SAVE intent starts the
     * service, which writes it to the named JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.action.SAVE", null, this,
                Audio179078_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179078_playlist.json");
        Audio179078_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the JSON file; the max age in milliseconds goes with the request,
     * and the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ms) {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.action.LOAD", null, this,
                Audio179078_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179078_playlist.json");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(intent);
    }

    /**
     * Builds an empty playlist carrying only id, source, modes and class name, hands it to the
     * manager, and passes the resource array ids to expand from. The manager saves the result
     * afterwards; the spinner started here is stopped on PLAYLIST_EXPANDED or on an
     * ERROR_EXPANDING error.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio179078_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio179078/playlist_653382_641155_179078";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179078_PlaylistManager.setPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio179078_track_files);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio179078_track_titles);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio179078_track_descriptions);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio179078_track_types);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179078_playlist.json");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressAnimation();
    }

    /**
     * Returning to an expandable list re-expands when the manager's status is EXPANDED and reloads
     * with a one day max age when it is SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio179078_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds both services and registers the receivers for service state, ringtone results and
     * playlist manager results, then refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still in flight. Both flags are
        // reset in onStop, whether the bind has connected or is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev641155.app653382.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so both connections are unbound
            // together in onStop.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver field stays non-null while registered; onStop nulls it, so every start
        // registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * The list position is saved on every pause, so the last visible row survives leaving the
     * screen.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * Saves the first fully visible row, or 0 when no row is fully visible.
     * updateRecyclerView scrolls back to it. The file is this activity's own preferences, separate
     * from the shared mode preferences.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences pref = Audio179078.this.getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * status task, unbinds both services and unregisters every receiver. The title and seek bar
     * views are dropped so the next start looks them up again, which also lets updateSeekBar
     * refresh the title.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio179078_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopProgressAnimation();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            final boolean isOurPlaylist = isPlayingThisPlaylist();
            if (isOurPlaylist) {
                if ("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    // Enum.valueOf throws if the STATE extra is not a PlayerState name.
                    final AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    switch (state) {
                        // Stopped resets the bar and time, shows the play button, ends blinking
                        // and blanks any real track title.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            stopBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        // Preparing shows the service's title and the pause button with the bar
                        // back at 0 before playback starts.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                    }
                    // The list is redrawn after every state change so each row can show its new
                    // status.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int progress = intent.getIntExtra("com.mivorio.dev641155.app653382.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                } else if ("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.NOW_PLAYING_TEXT");
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else {
                        if (audioService != null) {
                            if (audioService.getState() == AudioService.PlayerState.Stopped &&
                                    (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                                title = "";
                            }
                        }
                    }
                    setTrackTitle(title);
                } else if (!"com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev641155.app653382.broadcast.ERROR".equals(action)) {
                    String msg = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE");
                    if (msg != null) {
                        setTrackTitle(msg);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if (!"com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev641155.app653382.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's
     * field, a failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Taken before the field is replaced; a service without a playlist counts as
                // playing this one.
                boolean wasPlayingThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio179078_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The loaded playlist takes the modes saved in preferences rather than the
                    // ones stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Written back so the saved file carries the modes just applied.
                    savePlaylist();
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if (audioService.getState() == AudioService.PlayerState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean wasPlayingThis = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio179078_PlaylistManager.getPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistOnService(playlist);
                    updateRecyclerView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }
                }
                stopProgressAnimation();
            } else if (!"com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev641155.app653382.Audio179078.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * With no playlist on the service, newPlaylist is simply handed over. When the service holds a
     * different object of the same playlist, the service's current track is found in newPlaylist
     * and made its current index; a different playlist is left alone and the method returns. For
     * example, a service at index 3 whose item is still its current track gives servicePosition 3.
     */
    private void setPlaylistOnService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // The service's playlist is checked against the activity's current playlist field,
                // not newPlaylist. Every caller in this class passes that field, so the two are
                // the same object.
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        int servicePosition = servicePlaylist.getCurrentIndex();
                        // The service's index is trusted only when it still names the service's
                        // current item; otherwise that item is looked up in newPlaylist first as
                        // an item, then by uri.
                        if (servicePosition == -1 || !AudioItem.isSameTrack(
                                servicePlaylist.getItem(servicePosition), audioService.getCurrentItem())) {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                servicePosition = newPlaylist.indexOf(currentItem);
                                if (servicePosition == -1) {
                                    servicePosition = newPlaylist.indexOf(currentItem.uri);
                                }
                            } else {
                                servicePosition = -1;
                            }
                        }
                        if (newPlaylist.isValidIndex(servicePosition)) {
                            newPlaylist.setCurrentIndex(servicePosition);
                        }
                    } else {
                        return;
                    }
                }
                // Copies the service's player state so rows can show whether the current track
                // plays.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playbackErrorCount = 0;
        }
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the row
     * saved by savePlaylistPosition. A pending refresh starts track 0 when the service is stopped,
     * or paused on another playlist, and is then cleared.
     */
    private void updateRecyclerView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio179078));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences pref = Audio179078.this.getPreferences(MODE_PRIVATE);
            if (pref != null) {
                int lastIndex = pref.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(lastIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matches)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo when dismissed by OK or cancelled.
     * Dialog 3 is an indeterminate progress dialog whose cancel stops the lookup and removes the
     * dialog, so the next showDialog(3) builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog, after onCreateDialog the first time, so each showing fills views
     * or starts a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        prepareDialog(id);
    }

    /**
     * Fills the track info views (dialog 2) from the trackInfo fields, or starts the lookup that
     * the progress dialog (3) waits for.
     */
    private void prepareDialog(int id) {
        // Each of artist, album, year, stream status and description hides its heading, line and
        // text when the value is null or empty.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView tv = null;
                    View heading = null;
                    View line = null;
                    tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after layout, once the
                                // description's height is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == 3) {
            // Live items fetch stream metadata. Other items read tags from an asset file or from a
            // remote uri, and each lookup's listener later fills and shows dialog 2.
            final AudioItem trackItem = pendingItem;
            if (trackItem != null) {
                // For live items, metadata is fetched only when the uri differs from lastBadStatusUrl.
                // Otherwise the dialog opens with empty metadata.
                if (trackItem.type.isLive()) {
                    if (isDifferentFromLastBadUrl(trackItem.uri)) {
                        pendingItem = trackItem;
                        MetadataFetchTask.FetchListener listener = new TrackLoadListener(this, trackItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                        infoTask = fetchTask;
                        fetchTask.execute(new String[]{trackItem.uri});
                    } else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                    }
                } else {
                    pendingItem = trackItem;
                    TrackInfoListener listener = new TrackInfoUpdateListener(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = trackItem.uri;
                            // A dialog restored before the playlist has loaded takes the folder from the playlist id.
                            String folder = playlist != null ? playlist.folder : Playlist.folderOf("Audio179078/playlist_653382_641155_179078");
                            String path;
                            // A null or empty folder means the uri is used as the asset path as
                            // is.
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Clears the lookup fields at once, then on the handler's thread closes the progress dialog,
     * fills the trackInfo fields and opens dialog 2.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metadata) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // The check against TrackMetadata.empty() is by reference. A non-empty song is
                    // placed under the title after a blank line, and the stream lines list online
                    // status, current and unique listeners, peak, maximum and bitrate.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String nowPlaying = metadata.getSong();
                        if (nowPlaying.length() > 0) {
                            trackInfoTitle = trackItem.title + newLine + newLine + nowPlaying;
                        } else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast =
                                (metadata.online != 0 ?
                                        getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newLine +
                                        getString(R.string.metadata_current_listeners,
                                                metadata.currentListeners, metadata.uniqueListeners) + newLine +
                                        getString(R.string.metadata_peak_listeners,
                                                metadata.peakListeners) + newLine +
                                        getString(R.string.metadata_max_listeners,
                                                metadata.maxListeners) + newLine +
                                        getString(R.string.metadata_bitrate,
                                                metadata.bitrate);
                    } else {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBadUrl(trackItem.uri);
                }
            });
        }
    }

    /** Forgets the lookup that has just answered. */
    void resetTrackInfo() {
        infoTask = null;
        pendingItem = null;
    }

    /** Refreshes the track info views from the trackInfo fields. */
    void updateTrackInfo() {
        prepareDialog(2);
    }

    /** A new track info dialog opens scrolled to the top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null uri or for the uri stored in lastBadStatusUrl.
     */
    private boolean isDifferentFromLastBadUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Makes index the playlist's current track, then asks the service to play it; nothing is sent
     * if the adapter has no item there or the service is not bound. Dropping trackTitleView makes
     * the next updateSeekBar refresh the title.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (a != null) {
            audioItem = a.getItem(index);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackErrorCount = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // If the connection was lost, the play intent is reused to bind again and
                // serviceBinding marks the wait.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * True only when both the service and the activity have a playlist and they are the same
     * playlist by isSamePlaylist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean match = false;
        if (audioService != null && playlist != null) {
            Playlist p = audioService.getPlaylist();
            if (playlist.isSamePlaylist(p)) {
                match = true;
            }
        }
        return match;
    }

    /**
     * Exactly one of play and pause is visible: pause only when asked for and the service plays
     * this playlist.
     */
    private void updatePlayPauseButtons(boolean show) {
        final boolean showPauseButton = show && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Leaves the elapsed time visible, whatever the last blink tick did.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Looks the seek bar up again on each call, because onStop drops it. The bar is enabled only
     * while the service plays this playlist; it then takes the track's duration as its maximum,
     * and the 1000 ms updater starts if playback runs.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total.
                    position = audioService.getDuration();
                    if (position != -1) {
                        setTotalTimeText(TimeFormatter.format(position));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, and only for this playlist; the time label
                // follows the drag.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * The text is kept in statusText so it survives recreation through the saved state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Without the refresh menu item yet, the request is only recorded for onCreateOptionsMenu.
     */
    private void startProgressAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopProgressAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Needs mounted external storage, a valid index and a non-live item; ringtones also need phone
     * service. The item, its folder and the sound type go to SetRingtoneService, and every refusal
     * is shown as a toast.
     */
    private void setAsSound(int trackIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                    if (item != null) {
                        if (item.type.isLive()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                            getSoundTypeName(type)),
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // Only ringtones are refused on devices without phone service.
                            // Notification and alarm sounds still go through.
                            if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                        Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_FOLDER",
                                        playlist.folder);
                                intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_TYPE", type);
                                startService(intent);
                            }
                        }
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Accepts only the three RingtoneManager types passed by this class; any other value throws.
     */
    private String getSoundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
     * When writing is now allowed, the stored request continues into the storage permission check;
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionItemId != -1) {
                        checkPermissionAndSetSound(permissionRequestCode, permissionItemId);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so this is
     * always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the request, then after confirmation opens the system screen where the user can let
     * this package write settings; onActivityResult picks it up again.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        permissionRequestCode = requestCode;
        permissionItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641155.app653382"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        permissionRequestCode = -1;
                        permissionItemId = -1;
                    }
                });
    }

    /**
     * One callback serves both buttons, so the listeners switch on which; back or an outside tap
     * goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener callback,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, callback)
                .setNegativeButton(android.R.string.no, callback)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Request codes 1, 2 and 3 match the ringtone, notification and alarm requests. The pending
     * request is cleared afterwards whatever the result, including for codes passed on to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(permissionItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionItemId = -1;
    }

    /**
     * Reuses a single Toast, so quick successive mode changes replace its text instead of queueing
     * several toasts.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    /**
     * Cancels a running info lookup so it cannot show dialogs on a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The list's own restored state would otherwise win over the row that onCreate scrolled to.
        updateRecyclerView();
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise the stored value is saved as it is.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    trackInfoScrollY = sv.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * A swatch of -1 leaves the control bar background unchanged; the text color is applied either
     * way.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout ll = findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(textColor);
    }

    /**
     * A color of -1 takes the primary text color of the toolbar theme. The inactive color starts
     * equal to the active one and becomes the theme's secondary text color when a theme is set.
     * Shuffle and repeat get the inactive tint here; updateShuffleIndicator and
     * updateRepeatIndicator give them their mode's tint later.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeValue = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeValue != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeValue));
            }
        } else {
            this.activeColor = color;
        }
        inactiveColor = activeColor;
        int themeValue = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeValue != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeValue), activeColor);
        }
        ImageView iv = findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        iv = findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
    }

/**
 * Shows dialog 2 with only the item's title and description when no metadata could be read, after
 * closing the progress dialog and clearing the lookup.
 */
final class ShowTrackInfoTask implements Runnable {
	final Audio179078 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio179078 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}

/**
 * Closes the progress dialog and reports by toast that no track info could be fetched.
 */
final class TrackInfoErrorTask implements Runnable {
	final Audio179078 owner;

	TrackInfoErrorTask(Audio179078 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
}
