/*
 * Runs an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, seek, shuffle and repeat requests to a bound AudioService, while a
 * bound AudioCacheService keeps per-track download records. onStart binds both services and
 * registers three broadcast receivers, and onStop undoes those steps; the service fields are still
 * null whenever a click or broadcast arrives before the connections complete. An expandable
 * playlist is loaded, expanded and saved through a playlist manager service, whose broadcasts
 * replace the activity's playlist and reconcile it with the service. Long-pressing a row offers
 * track info, sharing, and setting the track as ringtone, notification or alarm sound; that
 * request passes through write-settings and storage permission steps, and pendingType and
 * pendingIndex carry it between them.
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

public class Audio179061 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means the key has not been read yet. onCreate fills it from AppInfo, and both share paths
     * pass it to AppInfo.getAppName to build the fallback text that names the app.
     */
    int appNameKey = -1;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 in androidSwatchColor means there is no swatch, so the controls bar keeps its colour.
     * materialSwatchColor is passed to applyColors in every case, and -1 there makes applyColors
     * take its colours from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int androidSwatchColor, int materialSwatchColor) {
        if (androidSwatchColor != -1) {
            this.swatchColor = androidSwatchColor;

            // Null when the layout has no controls bar; the swatch colour is still stored in the
            // field.
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }

        }

        applyColors(materialSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static boolean sFirstRun = true;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached under the "material" key.
     */
    private static MivorioActivity.ParentNavigationHelper parentHelper = new MivorioActivity.ParentNavigationHelper();

    private TextView titleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Together these hold a sound request while the write-settings page or the storage permission
     * prompt is open: the type is one of the REQUEST_WRITE_STORAGE codes and the index is the
     * playlist row. -1 in either field means nothing is pending, and each path that completes,
     * refuses or cancels the request resets both fields.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Request code for the system write-settings page, matched in onActivityResult to resume the
     * pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Each code serves both as the sound kind kept in pendingType and as the requestCode of the
     * storage permission request. onRequestPermissionsResult can therefore tell from the code
     * alone which RingtoneManager type to set.
     */
    private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_ALARM = 3;

    /**
     * Context menu group ids name the action, while the item id carries the playlist index. 1–4
     * and 6 are added in onCreateItemContextMenu; 11–19 are handled in onContextItemSelected.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;

    private static final int GROUP_ID_TRACK_INFO = 6;

    private static final int GROUP_ID_DOWNLOAD_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_DOWNLOAD_STOP = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_RESUME = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REPLAY = 18;
    private static final int GROUP_ID_DELETE = 19;

    /**
     * Ids for the showDialog mechanism: 3 is the indeterminate progress shown while info loads and
     * 2 is the info dialog itself. onCreateDialog builds each dialog and onPrepareDialog runs
     * before each showing, so the fetch starts in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Both colours start as the same mostly opaque white, and applyColors replaces them from the
     * swatch or the toolbar theme. The shuffle and repeat indicators use inactiveColor when off
     * and activeColor when on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    private int swatchColor;

    // Player
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set by audioConnection and cleared only in onDestroy; unbinding in onStop leaves the
     * reference in place. Most callers check it for null, because clicks and broadcasts can arrive
     * before the connection.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The playlist shown in the list. Manager broadcasts replace it, and onServiceConnected
     * replaces it with the service's own instance when the two are the same playlist.
     */
    private Playlist playlist;
    /**
     * Created lazily and reused by showToast.
     */
    private Toast toast = null;
    /**
     * bindRequested turns true as soon as bindService is called, and audioBound once the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true, so a bind still in flight is undone too.
     */
    private boolean audioBound = false;
    private boolean bindRequested = false;
    private boolean cacheConnected;

    /**
     * These flags gate the context menu entries and their handlers, and all start true. The
     * ringtone entry also needs a phone radio according to hasPhone. shareOptionEnabled decides
     * whether the options menu keeps its share action.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Zero. It serves as the first track index, as the reset value for playbackErrorCount, and as
     * the lowest index onItemClick accepts.
     */
    private static final int VALID_INDEX = 0;

    /**
     * Each blink tick applies the value held before the flip, so successive ticks alternate
     * between visible and invisible.
     */
    private boolean blinkVisible = false;
    // Toggles the current time view while playback is paused
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // currentTimeView stays null until setCurrentTime first looks it up, so earlier ticks
            // do nothing.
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

    /**
     * Created on the thread that builds the activity. Track info results and error toasts are
     * posted through it so they run there.
     */
    private final Handler handler = new Handler();
    /**
     * Updates the seek bar and current time once every 1000 ms by re-posting itself on the bar
     * while the service reports playing. It stops by itself once playback stops, once onStop
     * clears seekBar, or while audioService is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        // position is -1 here; the time text shows 0:00 instead of a formatted
                        // value.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True while the info dialog is meant to be up. It is saved with the instance state, and on
     * recreation it makes onCreate load the playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched. It is set before the progress dialog shows and
     * parcelled in onSaveInstanceState, so a recreated activity can restart the fetch when the
     * dialog is prepared again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling the progress dialog or destroying the activity cancels
     * it, and resetTrackInfo clears it when the result is handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Text of the info dialog, filled by showTrackInfo or the track info callbacks and read by
     * updateTrackInfo. A null or empty field hides its heading, line and text. All six fields
     * survive recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog. onSaveInstanceState reads it from the scroll view,
     * updateTrackInfo reapplies it after layout, and prepareTrackInfoDialog resets it to 0 for a
     * new dialog.
     */
    int trackScrollY;
    private View trackInfoView;
    /**
     * Volatile, so a write made on another thread is seen by onPrepareDialog. A live item whose
     * uri equals this value skips the metadata fetch.
     */
    volatile String lastBadStatusUrl;
    /**
     * The last text passed to setTrackTitle. It is saved and restored so the title line survives
     * recreation, and compared with no_track to decide whether the title is blanked when playback
     * stops.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * When true, the next adapter update or audio connection starts track 0 and clears the flag;
     * onCreate sets it to false.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item. It is true for an expandable playlist and
     * survives recreation.
     */
    private boolean needRefreshAction;
    /**
     * The menu's refresh item. It is null before the menu is built or when the menu has no refresh
     * entry; showRefreshProgress needs it to put the spinner in place.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made while refreshItem did not exist. onCreateOptionsMenu acts on
     * it once the item is found, and it is saved across recreation.
     */
    private boolean progressStartPending;
    /**
     * Each receiver is non-null while it is registered: onStart creates and registers it, and
     * onStop unregisters it and sets the field back to null.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCache loadTask;

    private boolean retaining;

    /**
     * True when the track resources must be expanded by the playlist manager. The playlist then
     * comes from that service's load and expand broadcasts instead of being built directly in
     * onCreate.
     */
    private boolean playlistExpandable;

    // Screen orientation
    private int displayRotation = -1;

    /**
     * Starts the manager's LOAD action for the playlist file, passing maxAgeMillis in the
     * MAX_AGE_MILLISECS extra: 86,400,000 ms (24*60*60*1000, one day) normally, 0 from onCreate
     * while track info is showing or being restored. PlaylistManagerReceiver handles the answer;
     * PLAYLIST_NOT_LOADED makes it call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.LOAD", null, this, Audio179061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179061_playlist.json");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * With appColor -1 there is no swatch: activeColor then comes from the toolbar theme's primary
     * text colour, or keeps its previous value when the theme attribute is missing. inactiveColor
     * starts equal to activeColor and is replaced by the theme's secondary text colour, which is
     * derived from activeColor. Buttons and time texts take activeColor, and the shuffle and
     * repeat indicators start with inactiveColor.
     */
    private void applyColors(int appColor) {
        if (appColor == -1) {
            int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeRes != 0) {
                Context toolbarThemeContext = ThemeUtils.createThemedContext(this, toolbarThemeRes);
                activeColor = ThemeUtils.getPrimaryTextColor(toolbarThemeContext);
            }
        } else {
            activeColor = appColor;
        }
        inactiveColor = activeColor;
        int inactiveThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (inactiveThemeRes != 0) {
            Context inactiveThemeContext = ThemeUtils.createThemedContext(this, inactiveThemeRes);
            inactiveColor = ThemeUtils.getSecondaryTextColor(inactiveThemeContext, activeColor);
        }

        ImageView playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }

        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Inflates the controls, wires the buttons, restores saved dialog and title state, then
     * obtains a playlist. It is built directly from resources when not expandable; otherwise it
     * comes from the playlist manager. Services are bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio179061_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id given in the music_controls layout.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons are cached in fields; updatePlayPauseButtons looks them up
        // again if they are still null.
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

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = Audio179061.this.findViewById(R.id.recycler);
        // Tells the list that its own size does not depend on the adapter contents, which saves
        // relayouts on redraws.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the app name key as not loaded yet.
        if (appNameKey == -1) {
            this.appNameKey = AppInfo.getAppNameKey(this);
        }

        // Set when a saved fetch is pending. Together with showingTrackInfo it makes the playlist
        // load use a max age of 0.
        boolean needTrackInfoRestore = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Read under the same key that onSaveInstanceState writes.
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                needTrackInfoRestore = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Putting back the saved status text fills the title before any service broadcast
            // arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        refreshPending = false;
        // When the manager is idle, expandability is decided afresh. Otherwise a load or expansion
        // started before recreation is still running, and its broadcast will supply the playlist.
        if (!Audio179061_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179061_track_types, R.array.Audio179061_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a normal start passes 86,400,000 ms; a restart with the info dialog
                // open or a fetch pending passes 0.
                loadPlaylist(!showingTrackInfo && !needTrackInfoRestore ? 24 * 60 * 60 * 1000 : 0);
            } else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with the fixed id, the stored modes and this class name. The adapter
                // receives it immediately.
                Playlist.Builder expander = new Playlist.Builder(this);
                expander.id = "Audio179061/playlist_653382_641155_179061";
                expander = expander.fromResources(
                                this,
                                R.array.Audio179061_track_files,
                                R.array.Audio179061_track_titles,
                                R.array.Audio179061_track_descriptions,
                                R.array.Audio179061_track_types
                        );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // Only a fresh start recomputes these values; after recreation, the restored flags
            // already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio179061_track_types, R.array.Audio179061_track_files);
                needRefreshAction = playlistExpandable;
            }

            // While expanding, a spinner is requested. If the menu is not built yet,
            // progressStartPending keeps the request until it is.
            if (Audio179061_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Allow volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad, if any
        final LinearLayout adLayout = this.findViewById(R.id.contentAdLayout);
        AdManager.attach(this, adLayout);

        // Remember the display rotation
        WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours are applied first; onToolbarSwatchReady can repaint them with a swatch
        // later.
        applyColors(-1);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek bar. Each step is
     * guarded, so a second onStart without an onStop between them neither binds nor registers
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;

            // The audio service is bound with a START intent carrying player type 0, and the cache
            // service is bound in the same step. Both share the bindRequested and audioBound
            // flags, and onStop unbinds them together.
            Intent playIntent = new Intent("com.mivorio.dev641155.app653382.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is kept in its field so onStop can unregister exactly the instance
        // registered here.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641155.app653382.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Audio179061.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService may still be null at this point, which leaves the bar disabled until the
        // connection callback calls updateSeekBar.
        updateSeekBar();
    }

    /**
     * The playlist is handed to the manager through its static setCurrentPlaylist before the SAVE
     * action starts. The intent carries only the file name, so this order lets the service find
     * the playlist to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.SAVE", null, this, Audio179061_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179061_playlist.json");
        Audio179061_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters the receivers. It also drops the cached
     * title and seek bar views so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio179061_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Both connections are unbound together, matching onStart, which binds them in one step.
        if (audioBound || bindRequested) {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Clearing titleView makes updateSeekBar take the title from the service next time.
        // Clearing seekBar also stops progressUpdater, which checks it on each run.
        titleView = null;
        seekBar = null;

        // Removes the spinner and clears any spinner request still pending.
        hideRefreshProgress();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * When enabled, share is forced onto the action bar with its icon; otherwise it is removed.
     * The refresh item is kept only with needRefreshAction and stored in refreshItem, and a
     * spinner requested before the menu existed is shown now. The parent's three-argument
     * onCreateOptionsMenu receives the inflater and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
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

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Runs each time the menu opens and checks the submenu entries matching the stored modes. Any
     * shuffle mode other than SEQUENTIAL checks shuffle_mode_on. Repeat maps OFF, ONE_TRACK and
     * ALL_TRACKS to their entries, with repeat_mode_off as the default id.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for the items it handles. The shuffle choices leave handled false, so those
     * items also reach the parent's onOptionsItemSelected after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop is sent as a start command carrying the service's own stop action, so it needs
            // the service connected; without it the tap is still reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat changes need a playlist; without one, the item falls through to the
                // parent.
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
            case R.id.goto_current_track:
                // A current index of -1 means there is no current track, so a toast appears
                // instead of a scroll.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.share:
                // The share text prefers the service's title, unless it is no_track, formatted
                // into listening_to, with the current item's uri appended after a space when
                // showsUri holds. Example: title "Song" gives the listening_to text for "Song",
                // then " " and the uri, outside the formatted part. With no track loaded, the
                // playlist's current item goes through getListeningText.
                String currentText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getTitle();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        currentText = getString(R.string.listening_to, text);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (currentText.length() > 0) {
                            currentText += " ";
                        }
                        currentText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentText = getListeningText(playlist.getCurrentItem());
                }

                String shareText;
                // Nothing to name falls back to listening_to formatted with the app name.
                shareText = currentText.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameKey))
                        : currentText;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so updateAdapter can scroll back to it when
                // the expanded playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds the share text for an item. Example: title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)", followed by a space and the uri when showsUri is true. An empty title
     * falls back to the uri alone, without details. The result is wrapped in the listening_to
     * string; with nothing to name, or a null item, it is empty.
     */
    private String getListeningText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                } else {
                    text = "";
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: an empty artist, album "B" and year "2001" give "Song (B, 2001)"; only
                // a year gives "Song (2001)".
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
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
            }
        }

        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // index here is the playlist index of the pressed row. Each entry added below carries
        // the action in its group id and that index in its item id. onContextItemSelected reads
        // them back the same way, so the two methods must stay in step.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            // A null item still gets the sound and share entries under a generic header, but no
            // track info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices that hasPhone reports as having a phone.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(GROUP_ID_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(GROUP_ID_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(GROUP_ID_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareContextEnabled) {
                menu.add(GROUP_ID_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the action from the group id and the playlist index from the item id. Every listed
     * group returns true even when its guard skips the action, so only unknown groups reach the
     * parent.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;

        // An item id of -1 skips every case, so the parent handles it.
        int index = item.getItemId(); // Selected item index
        if (index != -1) {
            int id = item.getGroupId();
            switch (id) {
                case GROUP_ID_RINGTONE:
                    if (ringtoneEnabled) {
                        // Setting a system sound needs write-settings access first and storage
                        // permission second. Each sound kind passes its REQUEST_WRITE_STORAGE code
                        // as the type through both steps.
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_RINGTONE, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_STORAGE_RINGTONE, index);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(REQUEST_WRITE_STORAGE_ALARM, index);
                        } else {
                            requestWriteSettings(REQUEST_WRITE_STORAGE_ALARM, index);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Showing the progress dialog runs onPrepareDialog, which starts the
                            // fetch for pendingItem.
                            pendingItem = audioItem;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_SHARE:
                    if (shareContextEnabled) {
                        // A missing playlist or item shows an error toast and opens no share
                        // sheet. An item with no title or uri falls back to the app-name text.
                        String shareText = "";
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                String listeningText = getListeningText(selectedItem);
                                if (listeningText.length() > 0) {
                                    shareText = listeningText;
                                } else {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameKey));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_PLAY:
                    playTrack(index);
                    handled = true;
                    break;
                case GROUP_ID_RESUME:
                    playTrack(index);
                    handled = true;
                    break;
                case GROUP_ID_PAUSE:
                    if (audioService != null && playlist != null) {
                        boolean doPause = false;
                        // Pause, stop and replay act only when the service is playing this same
                        // playlist and the row is its current track; otherwise the tap is consumed
                        // without effect.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            doPause = true;
                        }
                        if (doPause) {
                            audioService.playbackErrorCount = VALID_INDEX;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_STOP:
                    if (audioService != null && playlist != null) {
                        boolean doStop = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            doStop = true;
                        }
                        if (doStop) {
                            audioService.playbackErrorCount = VALID_INDEX;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_REPLAY:
                    if (audioService != null && playlist != null) {
                        boolean replay = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                            replay = true;
                        }
                        if (replay) {
                            audioService.playbackErrorCount = VALID_INDEX;
                            audioService.setAutoPlay(false);
                            // Replay only rewinds through seekTo(0); no play intent is sent here.
                            audioService.seekTo(0);
                        }
                        // updated also turns true when the cache service is bound, because that
                        // service's stored progress for the row's uri is reset to 0. Either change
                        // redraws the whole list.
                        boolean updated = replay;
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Only downloadable, non-live items are fetched. With the cache service
                        // bound the call is direct; otherwise a DOWNLOAD intent carrying the uri
                        // and autoplay false starts the service with the same request.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_DOWNLOAD_PLAY:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        // Differs from GROUP_ID_DOWNLOAD only in passing true as the last download
                        // argument and in the AUTOPLAY extra.
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", true);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_DOWNLOAD_STOP:
                    // Cancelling needs the bound cache service; without it, the request is
                    // dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    handled = true;
                    break;
                case GROUP_ID_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            // Like download, delete falls back to a DELETE intent that starts the
                            // cache service when it is not bound.
                            if (cacheService != null) {
                                cacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", deleteItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    handled = true;
                    break;
            }
        }

        return handled || super.onContextItemSelected(item);
    }

    /**
     * type is a RingtoneManager TYPE_ constant. A toast refuses the request when external storage
     * is not mounted, there is no playlist, the index is invalid, the item is live, or a ringtone
     * is asked for on a device without a phone. Otherwise SetRingtoneService receives the item,
     * the playlist folder and the type; SetRingtoneReceiver listens for its RINGTONE_SET and ERROR
     * broadcasts.
     */
    private void setAsSound(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            return;
                        }
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the toasts. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeName(int type) {
        String typeName = "";
        switch (type) {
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
     * Stores the request, then asks the user. Yes opens the system write-settings page for this
     * package under REQUEST_WRITE_SETTINGS, and onActivityResult resumes from there. No, neutral
     * or cancelling the dialog clear the pending fields.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri chooses which app's write-settings toggle the
                                // system page shows.
                                intent.setData(Uri.parse("package:com.mivorio.dev641155.app653382"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            case DialogInterface.BUTTON_NEUTRAL:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                }
        );
    }

    /**
     * Yes and no share one listener, which tells them apart by its which argument. Dismissing with
     * back or an outside touch goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, okClickListener)
                .setNegativeButton(android.R.string.no, okClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * type is one of the REQUEST_WRITE_STORAGE codes. With storage permission already granted, the
     * sound is set at once and the pending fields are cleared. Otherwise the permission is
     * requested with type as the request code, after an explanation dialog when the platform says
     * one should be shown; onRequestPermissionsResult then completes the request using
     * pendingIndex.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio179061.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType
                                        );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    case DialogInterface.BUTTON_NEUTRAL:
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation is needed, as on a first request, so the system prompt appears
                // directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // An unknown type sets nothing, but the pending fields are still cleared below.
            switch (type) {
                case REQUEST_WRITE_STORAGE_RINGTONE:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_NOTIFICATION:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_ALARM:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Request codes 1–3 set the matching sound at pendingIndex when the first result is granted;
     * an empty result array counts as refused. The pending fields are cleared for every code,
     * including codes passed to the parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * On return from the write-settings page, resultCode is ignored and canWriteSettings is
     * checked directly. If access was granted, the stored request continues to the storage
     * permission step; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        // setSoundWithPermission stores the pending values again before it handles
                        // the storage permission.
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two info dialogs. Cancelling the progress dialog cancels a running fetch and
     * removes the dialog, so the next showDialog builds it anew; with no task running, the cancel
     * does nothing more. The info dialog inflates trackInfoView for updateTrackInfo to fill, and
     * OK or cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:

                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // removeDialog discards the cached dialog, so the next showDialog
                            // creates and prepares a fresh one.
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progress;

                break;

            case DIALOG_TRACK_INFO:
                // Kept in a field so updateTrackInfo and onSaveInstanceState can reach its
                // children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * For the progress dialog, starts the fetch that fits the item. Live streams use
     * MetadataFetchTask unless their uri is lastBadStatusUrl, assets use AssetInfoTask on an
     * opened asset descriptor, and other items use RemoteInfoTask on the uri; each task gets a
     * callback built with this activity and the item. A null pendingItem posts an error task
     * instead. For the info dialog, the text is refilled.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_PROGRESS:

                AudioItem item = pendingItem;

                if (item != null) {
                    if (item.type.isLive()) {
                        // A stream whose uri equals lastBadStatusUrl skips the metadata fetch and shows
                        // only the item's own title and description.
                        if (isNewStatusUrl(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                    new Audio179061_TrackLoadCallback(this, item)
                            );
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
                        } else {
                            handler.post(new Audio179061_ShowTrackInfoTask(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoListener listener = new Audio179061_TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String src = item.uri;
                                // A dialog restored before the playlist has loaded takes the folder from the playlist id.
                                String folder = playlist != null ? playlist.folder : Playlist.folderOf("Audio179061/playlist_653382_641155_179061");
                                boolean hasFolder = folder != null && !"".equals(folder);
                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                                // empty or null folder opens the uri as given.
                                String assetPath = hasFolder ? folder + "/" + src : src;
                                assetTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Toast.makeText(
                                                    Audio179061.this,
                                                    getString(
                                                            Audio179061.this.getResources().getIdentifier(
                                                                    "failed_to_get_track_info",
                                                                    "string",
                                                                    Audio179061.this.getPackageName()
                                                            ),
                                                            item.title),
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Audio179061_TrackInfoErrorTask(this));
                    }
                }
                break;

            case DIALOG_TRACK_INFO:
                updateTrackInfo();
                break;
        }
    }

    /**
     * Fills the track info view from the track fields; onPrepareDialog and the track info
     * callbacks call it.
     */
    void updateTrackInfo() {
        // Does nothing unless the dialog should be showing and its view has been built.
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleView = trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleView.setText(trackInfoTitle);
                } else {
                    titleView.setText(getString(R.string.track_has_no_title));
                }
            }
            // Artist, album, year, shoutcast and description follow one rule. A non-empty value
            // shows its heading, divider line and text; a null or empty value hides all three with
            // GONE, so they take no space.
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistView != null) {
                    artistView.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumView != null) {
                    albumView.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearView != null) {
                    yearView.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastView != null) {
                    shoutcastView.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);
                    // The scroll is applied in a post, so it runs after the new text has been laid
                    // out; before that, the content height could cap the offset.
                    final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                ((ScrollView) scrollView).scrollTo(0, trackScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionView != null) {
                    descriptionView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless isPlayingCurrent holds, so events about another playlist
     * leave these controls as they are.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        // Receives status updates from the audio service

        @Override
        public void onReceive(Context context, Intent intent) {
            // Check to see what is broadcast
            String action = intent.getAction();
            if (isPlayingCurrent()) {
                if ("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    // valueOf throws on a null state name or one that is not a PlayerState.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                    // Preparing and Playing show the pause button with a steady time, Paused
                    // starts the blinking time, and Stopped resets to 0:00, shows play and blanks
                    // the title unless it already reads no_track.
                    switch (state) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getTitle());
                            }
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            break;
                        case Stopped:
                            // seekBar is null after onStop until updateSeekBar runs, so it is
                            // looked up here.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTime("0:00");
                            updatePlayPauseButtons(false);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinkController != null) {
                                blinkController.start();
                            }
                            break;
                    }
                    // Every state change redraws all rows so they reflect the new player state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev641155.app653382.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track. When the service is stopped and the title is
                    // not already no_track, the new text is blanked instead, matching the Stopped
                    // case.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev641155.app653382.broadcast.ERROR".equals(action)) {
                    String errorText = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE");
                    // A null message leaves the title unchanged.
                    if (errorText != null) {
                        setTrackTitle(errorText);
                    }
                }
            }
        }
    }

    /**
     * Cancels any info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves what onCreate reads back, under the same keys. The scroll offset is read from the live
     * view only while the info dialog shows; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadStatusUrl);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * After a stop, an expandable playlist is refreshed according to the manager's last status.
     * EXPANDED runs a new expansion, SAVED reloads the file with a one-day max age, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Audio179061_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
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
     * Records that a non-configuration instance is being retained; the parent's value is still
     * returned.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands the playlist to the service and starts it at the playlist's current index, or at
     * 0 without a playlist. Prev and next go to the service only while it plays this playlist;
     * otherwise they move the playlist's own position and redraw, or show a toast when there is no
     * playlist. Shuffle toggles its mode, and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = VALID_INDEX;
                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

                    int trackIndex = VALID_INDEX;
                    if (playlist != null) {
                        // getCurrentIndex may return -1, which is sent unchanged.
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", trackIndex);
                    // Player type 0 matches the value sent with the bind intent in onStart.
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(
                                    audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    startService(new Intent(
                                    audioService.getPreviousAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            )
                    );
                } else if (playlist != null) {
                    // Only the playlist's current index moves; no service action is sent.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    startService(new Intent(
                            audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass()
                    )
                    );
                } else if (playlist != null) {
                    // Advances by the playlist's own rules with reason MANUAL, without involving
                    // the service.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Toggles between the two modes; the toast names the mode now in force.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Each tap goes from OFF to ONE_TRACK, from ONE_TRACK to ALL_TRACKS and from
                // ALL_TRACKS back to OFF, with a toast for the new mode.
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

    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored.
        if (index >= VALID_INDEX) {
            playTrack(index);
        }
    }

    /**
     * Marks index as current, then starts it through the service with the error count reset and
     * autoplay off. The item is read from the adapter, so nothing plays until the adapter exists.
     * When not yet bound, the same intent is used to bind, and the connection callback refreshes
     * the seek bar later; otherwise the bar is refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = ((PlaylistAdapter) adapter).getItem(index);
            if (item != null && audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackErrorCount = VALID_INDEX;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                playIntent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", index);
                startService(playIntent);
                // Clearing titleView makes updateSeekBar take the new track's title from the
                // service.
                titleView = null;
                if (!audioBound) {
                    bindRequested = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Looks the bar up again on every call. It stays disabled unless the service plays this
     * playlist. Then max is the duration, a position or duration of -1 shows as 0:00, user drags
     * seek the service, the 1000 ms updater starts while playing, and the play and pause buttons
     * follow the service's playing flag.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || (!isPlayingCurrent())) {
                seekBar.setEnabled(false);
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. The updater's setProgress calls arrive with
                        // fromUser false and are ignored, so they are not echoed back to the
                        // service.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Exactly one of play and pause is visible: pause when playing is true and the service plays
     * this playlist, play otherwise. A button missing from the layout is skipped.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean appearsPlaying = playing && isPlayingCurrent();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (appearsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (appearsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when both objects exist and isSamePlaylist judges the service's playlist equal to
     * this one; false before the service connects.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * LOADED and EXPANDED replace the activity's playlist with the manager's, stamp the stored
     * shuffle and repeat modes on it, reconcile it with the service and rebind the adapter. LOADED
     * also saves the playlist and refreshes the seek bar, while EXPANDED hides the spinner.
     * NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced, so it compares the service's playlist
                // with the old one.
                boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = VALID_INDEX;
                    }
                    updateSeekBar();

                    // A service paused on this list restarts the blinking time, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingCurrent() && audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean syncPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179061_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (syncPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = VALID_INDEX;
                    }
                }
                hideRefreshProgress();
            } else if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws if the status string names no PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the service with a new playlist. Without a service playlist, the new one is
     * simply handed over. When the service's playlist matches the activity's, only the player
     * state is copied. For the same playlist otherwise, the current index is taken from the
     * service's list if its item there is the playing track, else found in newPlaylist by item and
     * then by uri. An unrelated service playlist returns early and nothing is set.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSamePlaylist(newPlaylist)) {
                        int currentIndex = servicePlaylist.getCurrentIndex();
                        boolean match = currentIndex != -1
                                && AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem());
                        if (!match) {
                            currentIndex = -1; // Default to no current track
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null) {
                                // Example: the service's list has current index 4, but the track
                                // there is not the one playing. The playing track is then searched
                                // for in newPlaylist; if it is found at 2, then 2 becomes current.
                                int i = newPlaylist.indexOf(currentItem);
                                if (i != -1) {
                                    currentIndex = i;
                                } else {
                                    currentIndex = newPlaylist.indexOf(currentItem.uri);
                                }
                            }
                        }
                        // Only an index that newPlaylist accepts as valid is applied.
                        if (newPlaylist.isValidIndex(currentIndex)) {
                            newPlaylist.setCurrentIndex(currentIndex);
                        }
                    } else {
                        return; // Playlists are not related
                    }
                }
                // Copied whether or not the index step ran, so newPlaylist carries the service's
                // play state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playbackErrorCount = VALID_INDEX;
        }
    }

    /**
     * Creates the PlaylistAdapter on first use, with this activity as context and both listeners;
     * afterwards it only swaps the adapter's playlist. It then scrolls to the saved listIndex, and
     * when refreshPending is set it may start track 0.
     */
    private void updateAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio179061
                ));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                // Written by savePosition before each manual refresh; 0 when nothing has been
                // saved.
                int listIndex = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (refreshPending && playlist != null && audioService != null) {
                boolean match = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: a stopped service, or one paused on a different playlist, starts track
                // 0. A service that is playing, or is paused on this playlist, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && !match)) {
                    playTrack(VALID_INDEX);
                }
                refreshPending = false;
            }
        }
    }

    /**
     * The stored REPEAT_MODE name wins and defaults to OFF when absent, so the playlist and
     * service fallbacks are reached only when the preferences are null. valueOf throws on a stored
     * name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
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
     * Mirrors getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            String name = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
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
     * Stores the first fully visible row, or 0 when none is, in this activity's private
     * preferences, together with the playlist's player state and current index. commit writes
     * synchronously.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must not be null here, since name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Replaces the refresh icon with an indeterminate progress view. If the menu item does not
     * exist yet, the request is kept in progressStartPending for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressStartPending = false;
    }

    /**
     * Builds a playlist from a builder given only the fixed id, the stored modes and this class
     * name, and hands it to the manager through setCurrentPlaylist. It then starts EXPAND with the
     * four resource array ids, the file name and save-after-expanding. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641155.app653382.Audio179061.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio179061_PlaylistManager.class);
        Playlist.Builder expander = new Playlist.Builder(this);
        expander.id = "Audio179061/playlist_653382_641155_179061";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Audio179061_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179061_track_files);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179061_track_titles);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179061_track_descriptions);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179061_track_types);
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179061_playlist.json");
        intent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * SHUFFLE tints the current icon with activeColor; SEQUENTIAL and any other mode reset the
     * shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon, while OFF and ALL_TRACKS use the plain repeat
     * icon. OFF ends tinted with inactiveColor; ONE_TRACK and ALL_TRACKS end with activeColor in
     * SRC_IN mode.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int materialColorPrimary = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(materialColorPrimary);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Each time view is cached on its first lookup; when the layout lacks it, the text is dropped.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Reuses one Toast, so quick mode changes replace its text instead of stacking toasts; a null
     * or empty message is ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator and stores the mode
     * under REPEAT_MODE, which getRepeatMode reads back. A toast appears only when a message is
     * given; the menu paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the activity's and the service's playlists and reshuffles each one on
     * SHUFFLE. The service's list is reshuffled only when its order differs from the activity's,
     * which avoids a second shuffle when both fields hold one instance, as after
     * onServiceConnected adopts the service's list. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service playlist unless it already has the activity playlist's order
                if (playlist == null || !servicePlaylist.isSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Before API level 23 this always returns true; from that level the user must allow
     * write-settings access in system settings.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * False for a null url and for the uri last recorded in lastBadStatusUrl, so such streams skip
     * the metadata fetch.
     */
    private boolean isNewStatusUrl(String streamUrl) {
        return streamUrl != null && !streamUrl.equals(lastBadStatusUrl);
    }

    /**
     * When no telephony service is returned, the device counts as having a phone, so the ringtone
     * entry is still offered.
     */
    private boolean hasPhone() {
        boolean hasPhone;
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephony != null) {
            hasPhone = telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        } else {
            hasPhone = true; // Assume there's a phone
        }
        return hasPhone;
    }

    /**
     * Drops the finished or abandoned info request.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }

    /**
     * A newly shown track info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        trackScrollY = 0;
    }

    /**
     * Takes a stream's metadata or null. It clears the fetch state at once, then on the handler's
     * thread removes the progress dialog, fills the info fields and shows the info dialog. Artist,
     * album and year are blanked, the description is the item's own, and scrolling restarts at the
     * top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String title = "";
                    String shoutcast = "";
                    String sep = System.getProperty("line.separator");
                    // != compares references with the value that TrackMetadata.empty() returns.
                    // With usable metadata, the current song follows the item title after a blank
                    // line.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        if (metadata.getSong().length() > 0) {
                            title = item.title + sep + sep + metadata.getSong();
                        } else {
                            title = item.title;
                        }
                        // online 0 reads as offline and any other value as online. Listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        shoutcast = (metadata.online != 0
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline)
                        )
                                + sep +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners
                                )
                                + sep +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners
                                )
                                + sep +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners
                                )
                                + sep +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate
                                );
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    prepareTrackInfoDialog();

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewStatusUrl(item.uri);
                }
            });
        }
    }

    /**
     * A background pass that reconciles cache records with the playlist and the player state;
     * activity must be set before execute. It returns whether any record changed, and
     * onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio179061 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] nothing) {
            boolean dirty = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Both settings are read once per pass.
                boolean keep = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean match = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, rows are compared with
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = match
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    int max = activity.playlist.size();

                    for (int i = 0; i < max && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem != null) {
                            String key = playlistItem.uri;
                            boolean sameName = playlistItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);

                                if (cacheItem.downloaded) {
                                    // A downloaded record is kept only when keep-cached is on and
                                    // its file exists at the cache path; otherwise it is marked as
                                    // not downloaded.
                                    boolean keepItem = keep && activity.cacheService != null && key != null && key.length() > 0
                                            && new File(activity.cacheService.getPath(key)).exists();
                                    if (!keepItem) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued records for downloadable, non-live
                                // items restart. PLAYING or STREAMING records that are not the
                                // current track of this playlist are set to STOPPED.
                                if (autoDownload && status == CacheItem.Status.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLive()) {
                                        activity.cacheService.download(playlistItem.uri, false, false); // Resume download
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!match || !sameName)) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.STOPPED);
                                    dirty = true;
                                }
                            }
                            // The playing track's row is then stamped STREAMING, PLAYING or PAUSED
                            // from the service; a service that is neither playing nor paused
                            // leaves it unchanged.
                            if (match && sameName) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                        dirty = true;
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                        dirty = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else if (activity.playlist != null) {
                    if (activity.cacheService != null) {
                        int max = activity.playlist.size();
                        for (int i = 0; i < max && !isCancelled(); ++i) {
                            AudioItem playlistItem = activity.playlist.getItem(i);

                            if (playlistItem != null) {
                                String key = playlistItem.uri;

                                if (activity.cacheService.hasItem(key)) {
                                    CacheItem cacheItem = activity.cacheService.getItem(key);

                                    if (cacheItem.downloaded) {
                                        boolean keepItem = keep && activity.cacheService != null && key != null && key.length() > 0
                                                && new File(activity.cacheService.getPath(key)).exists();
                                        if (!keepItem) {
                                            activity.cacheService.setDownloaded(key, false);
                                            dirty = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(dirty);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean dirty = (Boolean) result;
            // doInBackground always returns a Boolean, so the cast holds.
            if (!isCancelled() && dirty) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * On connect, takes the service from the binder's serviceRef, refreshes the seek bar and
     * starts blinking if paused. An empty service playlist receives the activity's playlist. A
     * service holding the same playlist is adopted: its instance replaces the activity's, and the
     * adapter shows it. A pending refresh then starts track 0, and the indicators follow the
     * stored modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            updateSeekBar();

            // A service already paused when the activity binds starts the blinking time without
            // waiting for a Paused broadcast.
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = VALID_INDEX;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's instance makes later mode and index changes apply to
                    // the list the service plays.
                    playlist = servicePlaylist;
                    audioService.playbackErrorCount = VALID_INDEX;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Cleared after starting track 0, so the start happens once.
                if (refreshPending) {
                    playTrack(VALID_INDEX);
                    refreshPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag changes; audioService keeps its reference until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * On connect, switches the service to this activity's cache file and starts a CacheSyncTask
     * over the playlist. onStop cancels the task held in cacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheConnected = true;
            // The cache file is switched before the sync task starts, so the task reads this
            // activity's records.
            cacheService.switchCache("Audio179061_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio179061.this;
            cacheSyncTask.execute();
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            loadTask = null;
        }
    };
}
