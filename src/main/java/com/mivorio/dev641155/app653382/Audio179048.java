/*
 * Runs one playlist screen with play, pause, previous and next controls, a seek bar and shuffle
 * and repeat indicators. Playback goes through a bound AudioService, and download state goes
 * through a bound AudioCacheService. The playlist is built straight from resource arrays, or, when
 * it is expandable, loaded, expanded and saved by Audio179048_PlaylistManager through intents,
 * with replies arriving as broadcasts at PlaylistManagerReceiver. onStart binds both services and
 * registers three receivers, and onStop saves, cancels the cache sync, unbinds and unregisters
 * them in turn. Shuffle and repeat modes live in a named SharedPreferences file and are read back
 * whenever they are needed. The track-info flow runs from a context-menu entry to a progress
 * dialog (id 3) that starts a background fetch, and then to an info dialog (id 2).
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
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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

public class Audio179048 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Key for AppInfo.getAppName, used for the fallback share text. -1 means not yet looked up;
     * onCreate fills it once.
     */
    int appNameKey = -1;
    private static boolean firstLaunch = true;
    /**
     * Static, so all instances of this activity share one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentNavigationHelper parentNavigationHelper = new MivorioActivity.ParentNavigationHelper();
    /**
     * Pending ringtone action kept across the permission dialogs and the write-settings screen.
     * The type is 1, 2 or 3 for ringtone, notification or alarm, and -1 in both fields means
     * nothing is pending. Every path that finishes or abandons the action resets both fields to
     * -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;
    /**
     * Replaced in onStart from PodcastPreferences each time the activity becomes visible.
     */
    private PlayerType playerType;
    /**
     * One Toast is reused by showToast, so a new message replaces the visible one instead of
     * queueing behind it.
     */
    private Toast toast;
    /**
     * Tint for controls and for indicators whose mode is on; applyThemeColors replaces it from the
     * toolbar theme or swatch.
     */
    private int activeColor;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off; derived from activeColor
     * in applyThemeColors.
     */
    private int inactiveColor;
    /**
     * serviceBound is true once playbackConnection has connected; serviceBinding is true from the
     * bindService call until onStop. Together they stop onStart from binding twice.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the context-menu entries and the toolbar share action; the constructor sets
     * all of them to true.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareOptionEnabled;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Set by playbackConnection on connect and cleared in onDestroy; null until the first
     * connection, so every use checks it.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The running cache sync started on cache-service connect; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask loadCacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private Playlist playlist;
    private AudioCache pendingLoad;
    private int toolbarColor;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * When set, the next service connection or playlist view refresh starts track 0 and then
     * clears the flag.
     */
    private boolean restorePending;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Phase of the current-time blink; flipped on each blinker tick.
     */
    private boolean blinkOn;
    /**
     * Created with the activity, so posted track-info work runs on the thread that built the
     * activity.
     */
    private final Handler handler;
    /**
     * The fields of the track-info dialog. They are filled by setTrackInfo, shown by
     * updateTrackInfo and kept across recreation through the instance-state bundle.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so a recreated activity can
     * show dialog 3 again and restart the lookup.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Stream uri whose status page is not fetched again; saved under the key "LastBad7Html".
     */
    volatile String lastBadStatusUrl;
    /**
     * True while info dialog 2 is on screen; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. It is saved and restored, and compared with the no_track
     * string to decide when to blank the title.
     */
    private String statusText;
    /**
     * True when the playlist comes from Audio179048_PlaylistManager instead of directly from
     * resources; this drives the load, save and refresh behaviour.
     */
    private boolean playlistExpandable;
    /**
     * Refresh item of the options menu; null until the menu is built or when the refresh entry has
     * been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the menu existed; onCreateOptionsMenu replays it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh entry in the options menu; set when the playlist is expandable.
     */
    private boolean refreshNeeded;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private ServiceConnection playbackConnection;
    private ServiceConnection cachingConnection;
    private BlinkController blinker;
    private Runnable progressUpdater;

    public Audio179048() {
        // Defaults for a new instance; applyThemeColors(-1) at the end of onCreate replaces both
        // colour values before any control is tinted.
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareOptionEnabled = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The cast expects the binder to be a ServiceBinder holding a reference to the
                // running service, which is only possible when the service runs in this process.
                Audio179048.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
                Audio179048.this.serviceBound = true;
                // The seek bar is refreshed before the playlists are compared, so it reflects
                // whatever the service holds at connect time.
                Audio179048.this.updateSeekBar();
                // A paused service freezes the blink at once, so the current-time label does not
                // flash while nothing plays.
                if(Audio179048.this.audioService.getState() == AudioService.PlayerState.Paused) {
                    if(Audio179048.this.blinker != null) {
                        Audio179048.this.blinker.stop();
                    }
                }

                // Reconciles the two playlists. If the service holds a non-empty playlist that
                // isSamePlaylist with ours, we adopt the service's instance so the list shows its
                // cursor and state. If the service has none or an empty one, ours is handed over.
                // A different non-empty playlist is left alone, and that other playback continues.
                if(Audio179048.this.playlist != null && Audio179048.this.audioService != null) {
                    Playlist sp = Audio179048.this.audioService.getPlaylist();
                    if(sp != null && sp.size() != 0) {
                        if(Audio179048.this.playlist.isSamePlaylist(sp)) {
                            Audio179048.this.playlist = sp;
                            // Handing a playlist over resets the error count and disables
                            // auto-play, so the connect itself does not start playback.
                            Audio179048.this.audioService.playbackErrorCount = 0;
                            Audio179048.this.audioService.setAutoPlay(false);
                            PlaylistAdapter pa = (PlaylistAdapter)Audio179048.this.recyclerView.getAdapter();
                            if(pa != null) {
                                pa.setPlaylist(sp);
                            }
                        }
                    } else {
                        Audio179048.this.audioService.setPlaylist(Audio179048.this.playlist);
                        Audio179048.this.audioService.playbackErrorCount = 0;
                        Audio179048.this.audioService.setAutoPlay(false);
                    }

                    // Restoration plays the first track only after the service holds our playlist.
                    if(Audio179048.this.restorePending) {
                        Audio179048.this.playTrackAt(0);
                        Audio179048.this.restorePending = false;
                    }
                }

                // The indicators follow the stored preferences, not the service, so they match
                // what loadShuffleMode and loadRepeatMode report elsewhere.
                Audio179048.this.updateShuffleIndicator(Audio179048.this.loadShuffleMode());
                Audio179048.this.updateRepeatIndicator(Audio179048.this.loadRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its last reference, so null checks
                // elsewhere do not notice the disconnect.
                Audio179048.this.serviceBound = false;
            }
        };
        this.cachingConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                Audio179048.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
                Audio179048.this.cacheBound = true;
                // Points the cache service at this screen's own cache file before the sync reads
                // any entries.
                Audio179048.this.cacheService.switchCache("Audio179048_cache.dat");
                // Brings the cache's flags in line with the files on disk; onStop cancels it.
                Audio179048.this.loadCacheTask = new CacheSyncTask();
                Audio179048.this.loadCacheTask.activity = Audio179048.this;
                Audio179048.this.loadCacheTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio179048.this.cacheBound = false;
                // The cache reference is not cleared here; only the bound flag and pendingLoad are
                // reset.
                Audio179048.this.pendingLoad = null;
            }
        };
        // Toggles the current-time label each tick. INVISIBLE rather than GONE keeps the
        // label's space, so the row does not shift while blinking.
        this.blinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if(Audio179048.this.currentTimeView != null) {
                    if(Audio179048.this.blinkOn) {
                        Audio179048.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Audio179048.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }

                    // Flipping after the update makes the next tick reverse this one, so the label
                    // alternates between shown and hidden.
                    Audio179048.this.blinkOn = !Audio179048.this.blinkOn;
                }

            }
        });
        // Ticks about once per 1000 ms while the service reports playing. When playback is not
        // running it simply stops rescheduling, and the next updateSeekBar call posts it again.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if(Audio179048.this.audioService != null) {
                    if(Audio179048.this.seekBar != null) {
                        int seekPos = Audio179048.this.audioService.getPosition();
                        // -1 means the service has no position. The bar still receives -1, which
                        // the widget clamps to its minimum, and the label shows "0:00".
                        if(seekPos != -1) {
                            Audio179048.this.seekBar.setProgress(seekPos);
                            Audio179048.this.setCurrentTime(TimeFormatter.format(seekPos));
                        } else {
                            Audio179048.this.seekBar.setProgress(seekPos);
                            Audio179048.this.setCurrentTime("0:00");
                        }

                        if(Audio179048.this.audioService.isPlaying()) {
                            // Posting through the seek bar keeps the tick on the UI thread, which
                            // owns the bar and the label.
                            Audio179048.this.seekBar.postDelayed(Audio179048.this.progressUpdater, 1000L);
                        }
                    }

                }
            }
        };
    }

    /**
     * Builds the "listening to" share text. Examples: title "Song", artist "A", year "1999" gives
     * "Song (A, 1999)". Title only gives "Song". A shareable link adds " " plus the uri. With no
     * title the bare uri is used. The text goes through R.string.listening_to, and with nothing
     * to name it is empty, so the caller's fallback applies.
     */
    private String formatNowPlaying(AudioItem item) {
        // Worked example for a partial tag set: title "Song", no artist, album "B", year "2001"
        // gives "Song (B, 2001)"; title "Song" with only year "2001" gives "Song (2001)".
        String nowPlaying = "";
        if(item != null && item.title != null && item.title.length() > 0) {
            nowPlaying = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean artistValid = artist != null && artist.length() > 0;
            boolean albumValid = album != null && album.length() > 0;
            boolean yearValid = year != null && year.length() > 0;
            // Parentheses are added only when at least one of artist, album or year is non-empty,
            // so a bare title never gets an empty "()".
            if(artistValid || albumValid || yearValid) {
                nowPlaying = nowPlaying + " (";
                if(artistValid) {
                    nowPlaying = nowPlaying + artist;
                    if(albumValid) {
                        nowPlaying = nowPlaying + ", " + album;
                    }

                    if(yearValid) {
                        nowPlaying = nowPlaying + ", " + year;
                    }
                } else if(albumValid) {
                    nowPlaying = nowPlaying + album;
                    if(yearValid) {
                        nowPlaying = nowPlaying + ", " + year;
                    }
                } else if(yearValid) {
                    nowPlaying = nowPlaying + year;
                }

                nowPlaying = nowPlaying + ")";
            }

            // The uri is appended only when the item allows it, separated by a space from any
            // earlier text.
            if(item.showsUri()) {
                if(nowPlaying.length() > 0) {
                    nowPlaying = nowPlaying + " ";
                }

                nowPlaying = nowPlaying + item.uri;
            }
        } else if(item != null && item.uri != null && item.uri.length() > 0) {
            nowPlaying = item.uri;
        }

        return nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : "";
    }

    private void showToast(String toastText) {
        // Null or empty text is ignored, so callers may pass an unset message without checking it
        // first.
        if(toastText != null && toastText.length() > 0) {
            if(this.toast == null) {
                // The Toast is created once with empty text; setText then swaps the message, so
                // rapid calls update one Toast.
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(toastText);
                this.toast.show();
            }
        }

    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves Yes and No and tells them apart by the button constant.
        // Back or a tap outside goes only to the cancel listener, so callers pass both to clear
        // their pending state on every exit.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * color == -1 takes the active colour from the toolbar theme's primary text colour. Any other value
     * is used directly as the active colour, as passed from onToolbarSwatchReady. If the toolbar
     * theme attribute does not resolve, activeColor keeps its previous value.
     */
    private void applyThemeColors(int color) {
        if(color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0) {
                this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            this.activeColor = color;
        }

        // inactiveColor starts equal to the active colour and is then replaced by the toolbar
        // theme's secondary text colour, with activeColor passed as that lookup's fallback
        // argument.
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.activeColor);
        }

        // Play, pause, title, times and previous/next get the active colour. Both indicators get
        // the inactive colour here, and updateShuffleIndicator and updateRepeatIndicator apply the
        // active colour when their mode is on.
        ImageView playIcon = this.findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = this.findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = this.findViewById(R.id.track_title);
        if(titleText != null) {
            titleText.setTextColor(this.activeColor);
        }

        TextView currentTimeText = this.findViewById(R.id.time_current);
        if(currentTimeText != null) {
            currentTimeText.setTextColor(this.activeColor);
        }

        ImageView prevIcon = this.findViewById(R.id.prev);
        if(prevIcon != null) {
            prevIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = this.findViewById(R.id.next);
        if(nextIcon != null) {
            nextIcon.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = this.findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicator = this.findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null) {
            repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = this.findViewById(R.id.time_total);
        if(totalTimeText != null) {
            totalTimeText.setTextColor(this.activeColor);
        }

    }

    private boolean canWriteSettings() {
        // Below Android M, WRITE_SETTINGS is granted at install time, so no runtime check is
        // needed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
    }

    private void requestWriteSettingsPermission(final int type, int index) {
        // The action is stored before the dialog appears, so onActivityResult can resume it after
        // the user returns from the system settings screen.
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // Anything but BUTTON_POSITIVE, and also cancelling, clears the pending action.
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio179048.this.pendingPermissionType = -1;
                        Audio179048.this.pendingPermissionIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system screen that lets the user allow this package to change
                        // settings; request code 50 brings control back to onActivityResult.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev641155.app653382"));
                        Audio179048.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio179048.this.pendingPermissionType = -1;
                        Audio179048.this.pendingPermissionIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio179048.this.pendingPermissionType = -1;
                Audio179048.this.pendingPermissionIndex = -1;
            }
        };
        String message = this.getString(R.string.write_settings_permission_request);
        this.showConfirmDialog(message, okListener, cancelListener);
    }

    private void checkStoragePermission(final int type, int index) {
        // The pending action is recorded first. The permission request code equals the type, which
        // lets onRequestPermissionsResult map the result back to ringtone, notification or alarm.
        this.pendingPermissionType = type;
        this.pendingPermissionIndex = index;
        // With the storage permission missing, one of two routes is taken. When the platform says
        // a rationale is due, typically after an earlier denial, the app's own message is shown
        // first. Otherwise the system prompt opens directly.
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio179048.this.pendingPermissionType = -1;
                                Audio179048.this.pendingPermissionIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code comes from the stored pending type, which
                                // equals the type passed in.
                                ActivityCompat.requestPermissions(Audio179048.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio179048.this.pendingPermissionType);
                                break;
                            default:
                                Audio179048.this.pendingPermissionType = -1;
                                Audio179048.this.pendingPermissionIndex = -1;
                        }

                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio179048.this.pendingPermissionType = -1;
                        Audio179048.this.pendingPermissionIndex = -1;
                    }
                };
                String message = this.getString(R.string.file_save_permission_request);
                this.showConfirmDialog(message, okListener, cancelListener);
            } else {
                // The result arrives in onRequestPermissionsResult with requestCode == type.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission already held: run the action now. Menu types 1, 2, 3 map to
            // RingtoneManager types for ringtone, notification and alarm.
            switch(type) {
                case 1:
                    this.setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setRingtone(index, RingtoneManager.TYPE_ALARM);
            }

            // Cleared after the immediate run, because no callback will arrive to clear it.
            this.pendingPermissionType = -1;
            this.pendingPermissionIndex = -1;
        }

    }

    /**
     * False only when the device reports PHONE_TYPE_NONE. A missing TelephonyManager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the TELEPHONY_SERVICE name.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no view is found, so saved state and the no_track
        // comparisons see the latest text.
        this.statusText = title;
        if(this.titleView == null) {
            // The view is looked up lazily and cached; onStop and playTrackAt null the cache, so
            // it is looked up again after layout changes.
            this.titleView = this.findViewById(R.id.track_title);
        }

        if(this.titleView != null) {
            this.titleView.setText(title);
        }

    }

    private void setCurrentTime(String formattedTime) {
        // Cached lookup; the label may be missing from the layout, in which case the call is a
        // no-op.
        if(this.currentTimeView == null) {
            this.currentTimeView = this.findViewById(R.id.time_current);
        }

        if(this.currentTimeView != null) {
            this.currentTimeView.setText(formattedTime);
        }

    }

    private void setTotalTime(String formattedTime) {
        // Same lazy lookup as for the current time; a missing label makes the call a no-op.
        if(this.totalTimeView == null) {
            this.totalTimeView = this.findViewById(R.id.time_total);
        }

        if(this.totalTimeView != null) {
            this.totalTimeView.setText(formattedTime);
        }

    }

    private void updateSeekBar() {
        // Always looked up again, because onStop clears the seekBar field.
        this.seekBar = this.findViewById(R.id.seekbar);
        if(this.seekBar != null) {
            // The bar is usable only while the service holds this activity's playlist. Otherwise
            // it is disabled, and its listener and progress are left as they were.
            if(this.audioService != null && this.isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if(this.audioService.hasTrack()) {
                    // The range is the service's duration, in the same unit as getPosition, so
                    // progress values map directly onto seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is fetched here only when the cached title view was cleared, for
                    // example by onStop or playTrackAt, so a fresh start picks up the service's
                    // current title.
                    if(this.titleView == null) {
                        String title = this.audioService.getTitle();
                        this.setTrackTitle(title);
                    }

                    int seekPos = this.audioService.getPosition();
                    if(seekPos != -1) {
                        this.seekBar.setProgress(seekPos);
                        this.setCurrentTime(TimeFormatter.format(seekPos));
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // A -1 duration shows "0:00" instead of being formatted.
                    int total = this.audioService.getDuration();
                    if(total != -1) {
                        this.setTotalTime(TimeFormatter.format(total));
                    } else {
                        this.setTotalTime("0:00");
                    }

                    // The updater is started only while audio is playing; it then reschedules
                    // itself.
                    if(this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    // Without a loaded track the bar is reset to 0 but stays enabled.
                    this.seekBar.setProgress(0);
                }

                // The listener reacts only to user drags. Programmatic setProgress calls from the
                // updater and the broadcasts have fromUser false, so they never seek the service
                // back to a stale position.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if(fromUser && Audio179048.this.audioService != null) {
                            if(Audio179048.this.isPlayingPlaylist()) {
                                Audio179048.this.audioService.seekTo(progress);
                            }

                            // The label follows the thumb even when the seek itself was skipped
                            // because another playlist is active.
                            Audio179048.this.setCurrentTime(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                };
                this.seekBar.setOnSeekBarChangeListener(listener);
                // Buttons are synced here so a freshly bound service shows the right one of play
                // or pause.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }

    }

    /**
     * Shows exactly one of play or pause. Playback of some other
     * playlist shows Play here, because playing is masked by isPlayingPlaylist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingPlaylist();
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            // GONE rather than INVISIBLE lets the visible button take the shared slot.
            if(playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = this.findViewById(R.id.indicator_shuffle);
        if(indicator != null) {
            // SHUFFLE keeps the current drawable and switches to the active tint. SEQUENTIAL and
            // any other value reset the drawable to the plain shuffle icon in the inactive tint.
            switch(mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Our own playlist is reshuffled when SHUFFLE is chosen, and its mode field is set in
        // every case.
        if(this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist sp;
        if(this.audioService != null) {
            sp = this.audioService.getPlaylist();
        } else {
            sp = null;
        }

        if(sp != null) {
            sp.shuffleMode = mode;
            // The service's playlist is shuffled only when its order differs from ours, or when we
            // have none. When both fields point at the same instance, adopted in
            // onServiceConnected, isSameOrder is true and the list is not shuffled a second time.
            if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !sp.isSameOrder(this.playlist) : true)) {
                sp.shuffle();
            }
        }

        this.updateShuffleIndicator(mode);
        // The same preference file and key that loadShuffleMode reads. commit writes
        // synchronously, so the next load sees the new mode.
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                // Stored as the enum constant name and parsed back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = this.findViewById(R.id.indicator_repeat);
        if(indicator != null) {
            // OFF and the default branch show the plain repeat icon in the inactive tint,
            // ONE_TRACK shows the repeat-one icon, and ALL_TRACKS shows the plain icon in the
            // active tint. So OFF and ALL_TRACKS differ only by colour.
            switch(mode) {
                case OFF:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    indicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, our playlist, the indicator and the preferences are all set, so they agree;
        // the service is updated even when no playlist is loaded.
        if(this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIndicator(mode);
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if(prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to OFF when nothing is stored. valueOf throws IllegalArgumentException if
            // the stored text is not a RepeatMode constant name.
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // The playlist, service and OFF fallbacks apply only when the preferences object is null.
        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", Context.MODE_PRIVATE);
        if(prefs != null) {
            // Defaults to SEQUENTIAL when nothing is stored; a stored name that is not a
            // ShuffleMode constant makes valueOf throw.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if(mode == null) {
            if(this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void playTrackAt(int index) {
        // The cursor is moved first, so the playlist handed to the service already points at the
        // chosen track.
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The adapter lookup only confirms that the index has an item. Nothing is played when the
        // adapter is missing or the index is out of its range.
        PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = pa != null?pa.getItem(index):null;
        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playbackErrorCount = 0;
            // Error count and auto-play are reset before the explicit play intent, so the service
            // starts from a clean state on this track.
            this.audioService.setAutoPlay(false);
            // The intent targets the service's own class with its play action, and carries the
            // chosen index as TRACK_INDEX.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the following updateSeekBar fetch the new
            // track's title from the service.
            this.titleView = null;
            if(!this.serviceBound) {
                this.serviceBinding = true;
                // The connection callback refreshes the UI; when already bound the refresh
                // happens now.
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateSeekBar();
            }
        }

    }

    /**
     * type is a RingtoneManager type (ringtone, notification or alarm); getRingtoneTypeName
     * throws for anything else. Needs mounted external storage. The work itself runs in
     * SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtone(int index, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; any other storage state gives the
        // no-external-storage message.
        if("mounted".equals(Environment.getExternalStorageState())) {
            if(this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(index)? this.playlist.getItem(index) : null;
                if(item != null) {
                    // A live stream cannot be saved as a sound, so it is refused with a message
                    // naming the requested sound type.
                    if(item.type.isLive()) {
                        String typeName = this.getRingtoneTypeName(type);
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else if(!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type travel as extras.
                        // SetRingtoneReceiver registers for the service's completion and error
                        // broadcasts.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        service.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = this.getRingtoneTypeName(type);
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Accepts only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; any other value throws
     * IllegalArgumentException. Menu type 3 must be mapped to TYPE_ALARM before calling.
     */
    private String getRingtoneTypeName(int type) {
        String name;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return name;
    }

    private void showRefreshProgress() {
        // Before the options menu exists, the request is remembered in progressPending and
        // replayed by onCreateOptionsMenu.
        if(this.refreshMenuItem != null) {
            // The refresh icon is replaced by an indeterminate spinner layout until
            // hideRefreshProgress clears it.
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            // A null action view restores the normal refresh icon. The pending flag is cleared
            // even without a menu, so a later menu build does not show a spinner.
            MenuItemCompat.setActionView(this.refreshMenuItem, null);
        }

        this.progressPending = false;
    }

    private void refreshPlaylistView() {
        if(this.recyclerView != null) {
            // The first call creates the adapter, passing the activity for its context and both
            // listener interfaces. Later calls just swap the playlist into the existing adapter.
            if(this.recyclerView.getAdapter() == null) {
                PlaylistAdapter pa = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio179048);
                this.recyclerView.setAdapter(pa);
            } else {
                PlaylistAdapter pa = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(pa != null) {
                    pa.setPlaylist(this.playlist);
                }
            }

            // getPreferences is this activity's own file, where savePlaylistState stores
            // listIndex; the list returns to that row, or to 0 when none is stored.
            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(index);
                }
            }

            // Restoration plays track 0 when the service is stopped, or when it is paused on a
            // different playlist. The && binds first, so the condition reads stopped || (paused &&
            // not same).
            if(this.restorePending && this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isStopped() || this.audioService.isPaused() && !isSamePlaylist) {
                    this.playTrackAt(0);
                }

                this.restorePending = false;
            }
        }

    }

    private void loadPlaylist(long maxAgeMillisecs) {
        // The manager loads the saved JSON file unless it is older than maxAgeMillisecs.
        // PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
        // that can answer this request.
        Intent service = new Intent("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.LOAD", null, this, Audio179048_PlaylistManager.class);
        service.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179048_playlist.json");
        service.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(service);
    }

    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.SAVE", null, this, Audio179048_PlaylistManager.class);
        service.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179048_playlist.json");
        // The playlist reaches the manager through its static setCurrentPlaylist, because the
        // intent carries only the file name.
        Audio179048_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(service);
    }

    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio179048_PlaylistManager.class);
        // A playlist shell with this screen's id, stored modes and class name is handed over
        // first. The manager fills it from the four resource arrays named in the extras and saves
        // it afterwards.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio179048/playlist_653382_641155_179048";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.loadShuffleMode();
        builder.repeatMode = this.loadRepeatMode();
        builder.className = this.getClass().getName();
        Playlist newPlaylist = builder.build();
        Audio179048_PlaylistManager.setCurrentPlaylist(newPlaylist);
        expandIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179048_track_files);
        expandIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179048_track_titles);
        expandIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179048_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179048_track_types);
        expandIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179048_playlist.json");
        expandIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
        // hides it.
        this.showRefreshProgress();
    }

    private boolean isPlayingPlaylist() {
        boolean isPlaying = false;
        // True whenever the service holds a playlist that isSamePlaylist with ours, whether it is
        // playing, paused or stopped. False when either the service or our playlist is missing.
        if(this.audioService != null && this.playlist != null) {
            Playlist sp = this.audioService.getPlaylist();
            isPlaying = this.playlist.isSamePlaylist(sp);
        }

        return isPlaying;
    }

    private boolean isCachedFileAvailable(String uri) {
        // True only when the cache service is bound, the uri is non-empty and the cache file it
        // maps to exists on disk.
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Gives a newly loaded playlist to the service while keeping the service's current track.
        // Nothing happens without a service or a new playlist.
        if(this.audioService != null && newPlaylist != null) {
            Playlist sp = this.audioService.getPlaylist();
            if(sp != null) {
                Playlist.prepare();
                // When the service's playlist does not match ours, it has to be the same playlist
                // as the new one. Otherwise the method returns, and the service keeps its
                // unrelated playlist untouched.
                if(!sp.matches(this.playlist)) {
                    if(!sp.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // If the service's cursor is -1 or no longer points at the item it is playing,
                    // the current item is located in the new list, first as an item and then by
                    // uri. -1 remains when neither is found.
                    int currentIndex = sp.getCurrentIndex();
                    if(currentIndex == -1 || !AudioItem.isSameTrack(sp.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if(currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if(currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    // Only a valid index moves the new playlist's cursor, so a track that was not
                    // found leaves the cursor unchanged.
                    if(newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The player state is copied, so the new list shows the service's state even
                // though it was never playing itself.
                newPlaylist.playerState = this.audioService.getState();
            }

            // When the service had no playlist at all, the new one is set without any index work.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playbackErrorCount = 0;
        }

    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if(index >= 0) {
            this.playTrackAt(index);
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // The group id chooses the action and the item id carries the track index;
        // onContextItemSelected decodes both.
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; it is offered only when the item itself is present.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check setRingtone makes
            // later.
            if(this.ringtoneMenuEnabled && this.hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        // Parent activity class names come from a resource array.
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentNavigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Request code 50 is the return from the write-settings screen. The result code is
            // ignored and the permission is re-queried, because that screen does not report a
            // meaningful result.
            case 50:
                if(this.canWriteSettings()) {
                    if(this.pendingPermissionType != -1 && this.pendingPermissionIndex != -1) {
                        // With write access now granted, the pending action moves on to the
                        // storage-permission step.
                        this.checkStoragePermission(this.pendingPermissionType, this.pendingPermissionIndex);
                    }
                } else {
                    this.pendingPermissionType = -1;
                    this.pendingPermissionIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                if(this.audioService != null) {
                    // Play always hands our playlist to the service, so tapping it switches
                    // playback to this list. It resumes at the playlist's cursor, or at 0 when no
                    // playlist is loaded.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playbackErrorCount = 0;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                }
            } else if(viewId == R.id.pause) {
                if(this.audioService != null) {
                    // Pause and stop go to the service whatever playlist it holds.
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
            } else if(viewId == R.id.stop) {
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
            } else if(viewId == R.id.prev) {
                // When the service holds our playlist it performs the previous step. Otherwise
                // only our cursor moves and the list redraws, with no playback.
                if(this.isPlayingPlaylist()) {
                    Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(previousIntent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter pa = this.recyclerView.getAdapter();
                    if(pa != null) {
                        pa.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.next) {
                if(this.isPlayingPlaylist()) {
                    Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(nextIntent);
                } else if(this.playlist != null) {
                    // Like previous, but the cursor moves with the MANUAL advance reason.
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter pa = this.recyclerView.getAdapter();
                    if(pa != null) {
                        pa.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // Toggles based on the stored mode, not on the indicator's look.
                Playlist.ShuffleMode mode = this.loadShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for
                // each step.
                Playlist.RepeatMode mode = this.loadRepeatMode();
                switch(mode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        // The item id is the track index set in onCreateItemContextMenu; -1 marks an item not
        // built there, which goes to the superclass.
        int index = item.getItemId();
        if(index != -1) {
            // Groups 1 to 3 first need write-settings access, granted through the settings screen
            // with code 50, and then the storage permission. Each stage stores the pending type
            // and index so the chain can resume.
            switch(item.getGroupId()) {
                case 1:
                    if(this.ringtoneMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(1, index);
                        } else {
                            this.requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                case 2:
                    if(this.notificationMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(2, index);
                        } else {
                            this.requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                case 3:
                    if(this.alarmMenuEnabled) {
                        if(this.canWriteSettings()) {
                            this.checkStoragePermission(3, index);
                        } else {
                            this.requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                case 4:
                    if(this.shareMenuEnabled) {
                        Intent shareIntent = null;
                        if(this.playlist != null) {
                            // Share builds text from the chosen item, not from whatever the
                            // service is playing.
                            AudioItem shareItem = this.playlist.getItem(index);
                            if(shareItem != null) {
                                String shareText = this.formatNowPlaying(shareItem);
                                // Fallback share text names the app, using the label looked up
                                // through appNameKey.
                                if(shareText.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameKey));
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

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if(this.playlist != null) {
                        AudioItem infoItem = this.playlist.getItem(index);
                        if(infoItem != null) {
                            infoItem.type.isLive();
                            // The item is stored before showDialog(3), because onPrepareDialog
                            // reads pendingTrackItem to start the lookup.
                            this.pendingTrackItem = infoItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        // Groups 11 and 12 differ only in the auto-play flag, as the AUTOPLAY
                        // extras of the intent route show. Non-downloadable items and live streams
                        // are skipped. Without a bound cache service the request goes to
                        // AudioCacheService by intent.
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", true);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 12:
                    if(this.playlist != null) {
                        AudioItem downloadItem = this.playlist.getItem(index);
                        if(downloadItem != null && downloadItem.isDownloadable() && !downloadItem.type.isLive()) {
                            if(this.cacheService != null) {
                                this.cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; with no binding the request is
                    // dropped.
                    if(this.playlist != null && this.cacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(index);
                        if(cancelItem != null) {
                            this.cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                case 14:
                    // Groups 14 and 15 both play the item at that index.
                    this.playTrackAt(index);
                    break;
                case 15:
                    this.playTrackAt(index);
                    break;
                case 16:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        // Pause (16) and stop (17) only act when the service holds this playlist
                        // and the index is the current track.
                        if(isSamePlaylist && this.playlist.isCurrent(index)) {
                            this.audioService.playbackErrorCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                        }
                    }
                    break;
                case 17:
                    if(this.audioService != null && this.playlist != null) {
                        boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(isSamePlaylist && this.playlist.isCurrent(index)) {
                            this.audioService.playbackErrorCount = 0;
                            this.audioService.setAutoPlay(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                        }
                    }
                    break;
                case 18:
                    if(this.audioService != null && this.playlist != null) {
                        // Reset rewinds to 0. For the service's current track this seeks playback
                        // and clears cached progress. For any other track it clears only cached
                        // progress, which needs the cache service. The list redraws only when
                        // something was reset.
                        boolean reset = false;
                        boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                        if(isSamePlaylist && this.playlist.isCurrent(index)) {
                            this.audioService.playbackErrorCount = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if(this.cacheService != null) {
                                String uri = this.playlist.getUri(index);
                                this.cacheService.setProgress(uri, 0);
                            }
                            reset = true;
                        } else if(this.cacheService != null) {
                            String uri = this.playlist.getUri(index);
                            this.cacheService.setProgress(uri, 0);
                            reset = true;
                        }

                        if(reset) {
                            RecyclerView.Adapter pa = this.recyclerView.getAdapter();
                            if(pa != null) {
                                pa.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if(this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(index);
                        if(deleteItem != null) {
                            if(this.cacheService != null) {
                                // Deletion prefers the bound service, falling back to a DELETE
                                // intent that starts AudioCacheService.
                                this.cacheService.deleteItem(deleteItem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", deleteItem.uri);
                                this.startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the superclass, and its answer is returned directly.
                    consumed = super.onContextItemSelected(item);
                    return consumed;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio179048_activity_title);
        // The control strip is inflated from a ViewStub; if inflating yields nothing, the stub is
        // hidden.
        ViewStub stub = this.findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root's own id in place.
            stub.setInflatedId(View.NO_ID);
            if(stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is wired to onClick, which switches on the view id.
        if(this.playButton == null) {
            this.playButton = this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton pb = this.findViewById(R.id.prev);
        if(pb != null) {
            pb.setOnClickListener(this);
        }

        ImageButton nb = this.findViewById(R.id.next);
        if(nb != null) {
            nb.setOnClickListener(this);
        }

        ImageButton sib = this.findViewById(R.id.indicator_shuffle);
        if(sib != null) {
            sib.setOnClickListener(this);
        }

        ImageButton rib = this.findViewById(R.id.indicator_repeat);
        if(rib != null) {
            rib.setOnClickListener(this);
        }

        this.recyclerView = this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.appNameKey == -1) {
            this.appNameKey = AppInfo.getAppNameKey(this);
        }

        boolean trackInfoPending;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info counts as pending when a lookup item was saved or the info dialog was
            // showing.
            trackInfoPending = this.pendingTrackItem != null || this.showingTrackInfo;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored title is put back on screen at once, before any service broadcast
            // arrives.
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        this.restorePending = false;
        // A new load starts only when the manager is idle. An expandable list is loaded with a
        // 24-hour maximum age (86,400,000 ms), or 0 when the track-info dialog was showing or
        // pending.
        if(!Audio179048_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179048_track_types, R.array.Audio179048_track_files);
            if(this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and shown at once, with no round trip to the manager.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio179048/playlist_653382_641155_179048";
                builder = builder.fromResources(this, R.array.Audio179048_track_files, R.array.Audio179048_track_titles, R.array.Audio179048_track_descriptions, R.array.Audio179048_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = this.loadShuffleMode();
                builder.repeatMode = this.loadRepeatMode();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        } else {
            // The manager is already busy, for example after a rotation mid-load. The result comes
            // through the receiver registered in onStart, and the flags are recomputed only when
            // there is no saved state to restore.
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio179048_track_types, R.array.Audio179048_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if(Audio179048_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The hardware volume keys change playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the window service name; the current rotation is recorded in lastRotation.
        WindowManager wm = (WindowManager)this.getSystemService("window");
        Display display = wm.getDefaultDisplay();
        if(display != null) {
            this.lastRotation = display.getRotation();
        }

        // Tints the controls from the toolbar theme; onToolbarSwatchReady may apply a swatch
        // colour later.
        this.applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            // Dialog 2 shows track info. Its inflated view is kept so updateTrackInfo can fill it
            // and onSaveInstanceState can read its scroll position. OK and cancel both clear
            // showingTrackInfo.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio179048.this.showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio179048.this.showingTrackInfo = false;
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();
                break;
            case 3:
                // Dialog 3 is an indeterminate progress dialog shown while track info loads.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                DialogInterface.OnCancelListener progressCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup, forgets the item and removes the dialog, so
                        // the next showDialog(3) builds it fresh and onPrepareDialog starts a new
                        // lookup. Nothing happens when no task is running.
                        if(Audio179048.this.trackInfoTask != null) {
                            Audio179048.this.trackInfoTask.cancel(true);
                            Audio179048.this.trackInfoTask = null;
                            Audio179048.this.pendingTrackItem = null;
                            Audio179048.this.removeDialog(3);
                        }

                    }
                };
                progressDialog.setOnCancelListener(progressCancelListener);
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = this.getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        // Share is forced into the toolbar with its icon; when sharing is disabled the entry is
        // removed.
        if(this.shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept only while refreshNeeded is set. A spinner requested before
        // the menu existed is applied now.
        if(this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressPending) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running lookup is cancelled, so it cannot report to a destroyed activity.
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch(item.getItemId()) {
            case R.id.share:
                String shareText = "";
                // With a track loaded in the service, the text uses the service's title (unless it
                // is the no_track text) plus the uri when showsUri allows. Otherwise it describes
                // our playlist's current item, and when that is empty it falls back to naming the
                // app.
                if(this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getTitle();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.showsUri()) {
                        if(shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.formatNowPlaying(this.playlist.getCurrentItem());
                }

                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameKey));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(shareIntent);
                consumed = true;
                break;
            case R.id.stop:
                if(this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                consumed = true;
                break;
            case R.id.refresh:
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back after the new list arrives.
                this.savePlaylistState();
                this.expandPlaylist();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                // The two shuffle items leave consumed false, so super.onOptionsItemSelected also
                // sees them.
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only with a loaded playlist and count as consumed only
                // then.
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                // Scrolls to the cursor row, or toasts when no track is current.
                if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    this.layoutManager.scrollToPosition(this.playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
        }

        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and cursor are saved at every pause, so a later refreshPlaylistView
        // can restore them.
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Persists the list position and the playlist cursor in the activity's own preferences.
     * NO_POSITION, meaning no row fully visible, is stored as 0, so scrollToPosition gets a valid
     * index.
     */
    private void savePlaylistState() {
        if(this.layoutManager != null) {
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if(prefsEditor != null) {
                    // commit writes synchronously, so the values are on disk before the activity
                    // goes further into the background.
                    prefsEditor.putInt("listIndex", firstVisiblePosition);
                    if(this.playlist != null) {
                        prefsEditor.putString("playerState", this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    prefsEditor.commit();
                }
            }
        }

    }

    void updateTrackInfo() {
        // Fills the dialog only while it is showing and inflated. Each field's heading, divider
        // line and text are shown or set to GONE together, so an empty field leaves no blank
        // section.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    // An empty title shows the track_has_no_title text instead.
                    titleText.setText(this.getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if(artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if(artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }

                if(artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if(artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if(albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if(albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }

                if(albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if(albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if(yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if(yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }

                if(yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if(yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if(shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }

                if(shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if(shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if(descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView descriptionScroll = this.trackInfoView.findViewById(R.id.scrollview);
                    if(descriptionScroll != null) {
                        // The scroll is posted so it runs after the text has been laid out;
                        // scrolling before layout would be clamped to the top and lose the
                        // restored trackInfoScrollY.
                        descriptionScroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                descriptionScroll.scrollTo(0, Audio179048.this.trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if(descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }

                if(descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if(descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // This runs each time a dialog is shown, including re-shows after recreation. Dialog 2 is
        // refilled from the fields, and dialog 3 starts a lookup for the pending item.
        if(id == 2) {
            this.updateTrackInfo();
        } else if(id == 3) {
            // Dialog 3 starts the fetch. A live stream gets its status page, an asset is read from
            // the APK, and anything else goes to RemoteInfoTask. Each path ends in showing
            // dialog 2.
            final AudioItem pendingItem = this.pendingTrackItem;
            if(pendingItem != null) {
                if(pendingItem.type.isLive()) {
                    // The status fetch is skipped for the uri in lastBadStatusUrl; the
                    // dialog then shows with empty metadata.
                    if(this.differsFromLastBadStatusUrl(pendingItem.uri)) {
                        // The item is stored again so a save during the lookup can restore it.
                        this.pendingTrackItem = pendingItem;
                        // The lookup runs in the background with the uri as its only argument; the
                        // callback object receives the activity and the item.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio179048_TrackLoadCallback(this, pendingItem));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingItem.uri});
                    } else {
                        this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingItem;
                    TrackInfoListener infoListener = new Audio179048_TrackInfoCallback(this, pendingItem);
                    if(pendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        this.trackInfoTask = assetTask;
                        try {
                            String fileName = pendingItem.uri;
                            // A dialog restored before the playlist has loaded takes the folder from the playlist id.
                            String folder = this.playlist != null ? this.playlist.folder : Playlist.folderOf("Audio179048/playlist_653382_641155_179048");
                            // Worked example: folder "music" and file "a.mp3" open "music/a.mp3";
                            // a null or empty folder opens "a.mp3" at the asset root.
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws IOException when the asset cannot be opened as a
                            // descriptor; the catch below handles it.
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        } catch(IOException e) {
                            e.printStackTrace();
                            // On failure the lookup state is cleared and a task is posted with
                            // just the item, so the user still gets an answer.
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if(this.handler != null) {
                                this.handler.post(new Audio179048_ShowTrackInfoTask(this, pendingItem));
                            }
                        }
                    } else {
                        // Any other item is looked up remotely by its uri.
                        RemoteInfoTask metadataTask = new RemoteInfoTask(infoListener);
                        this.trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{pendingItem.uri});
                    }
                }
            } else if(this.handler != null) {
                // Dialog 3 shown without an item, for example after recreation with nothing saved,
                // posts an error task instead of hanging.
                this.handler.post(new Audio179048_TrackInfoErrorTask(this));
            }
        }

    }

    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        // Metadata is compared by identity with the empty() instance, so only real status data
        // builds the status block.
        if(metadata != null && metadata != TrackMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A current song is added below a blank line. Worked example: title "Show" and song
            // "Tune" give "Show", separator, separator, "Tune", which is two line breaks.
            if(metadata.getSong().length() > 0) {
                this.trackInfoTitle = item.title + separator + separator + metadata.getSong();
            } else {
                this.trackInfoTitle = item.title;
            }

            // Five status lines: online or offline, current and unique listeners, peak, maximum
            // and bitrate, each formatted through a string resource.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.online != 0 ? this.getString(R.string.metadata_status_online) : this.getString(R.string.metadata_status_offline))
                    .append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(this.getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked, so updateTrackInfo hides those sections;
        // description comes from the item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Pending state is cleared before the posted work runs, so a save in between does not
        // record an item to fetch again.
        this.resetTrackInfo();
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup gets a new
                    // one. The fields are filled before showDialog(2), whose onPrepareDialog reads
                    // them.
                    Audio179048.this.removeDialog(3);
                    Audio179048.this.setTrackInfo(item, metadata);
                    Audio179048.this.prepareTrackInfoDialog();
                    Audio179048.this.showingTrackInfo = true;
                    Audio179048.this.showDialog(2);
                    Audio179048.this.differsFromLastBadStatusUrl(item.uri);
                }
            });
        }

    }

    /**
     * Drops the running lookup and its item, so a later save does not re-request the item.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * A new info dialog starts scrolled to the top.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked submenu item follows the stored mode each time the menu opens, so it stays
        // in step with toolbar taps.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if(subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if(subMenu != null) {
                // A mode outside the three known values checks "off".
                Playlist.RepeatMode mode = this.loadRepeatMode();
                int checkedId;
                switch(mode) {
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

                MenuItem checkedItem = subMenu.findItem(checkedId);
                if(checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the pending type (1, 2, 3), mapped to a RingtoneManager type.
        // grantResults is empty when the request was interrupted, which counts as denied.
        switch(requestCode) {
            case 1:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // The pending action is cleared for every request code, including codes passed to the
        // superclass.
        this.pendingPermissionType = -1;
        this.pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Runs only for an expandable list. A status of EXPANDED leads to a new expansion, SAVED
        // leads to a reload with a 24-hour maximum age, and any other status does nothing.
        if(this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio179048_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated by a configuration change; onPause clears the
        // mark.
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Stored only when a lookup is pending, so onCreate reads null and does not restart one
        // otherwise.
        if(this.pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadStatusUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                // The scroll offset is read from the live dialog view, so a recreated dialog
                // reopens at the same place.
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        // The spinner, refresh and expandable flags are saved so onCreate can rebuild the menu
        // state without asking the manager again.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // serviceBinding stays true until onStop, which blocks a second bind while the first
        // is pending.
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binding uses the START action with PLAYER_TYPE 0 and BIND_AUTO_CREATE, so the service is
        // created if it is not running.
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent audioServiceIntent = new Intent("com.mivorio.dev641155.app653382.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
            this.bindService(audioServiceIntent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if(!this.cacheBound) {
            // The cache service is bound whenever it is not already bound; its connection switches
            // the cache file and starts CacheSyncTask.
            this.bindService(new Intent(this, AudioCacheService.class), this.cachingConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so starts and stops stay balanced.
        if(this.audioServiceReceiver == null) {
            IntentFilter audioServiceReceiverFilter = new IntentFilter("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED");
            audioServiceReceiverFilter.addAction("com.mivorio.dev641155.app653382.broadcast.ERROR");
            audioServiceReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, audioServiceReceiverFilter);
            }
        }

        if(this.ringtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneReceiverFilter);
            }
        }

        if(this.playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistReceiverFilter);
            }
        }

        // Refreshes the bar from the current reference, which may be the one left from the
        // previous binding until the new connection arrives.
        this.updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved at stop, unless the manager is already saving or expanding.
        if(this.playlistExpandable && !Audio179048_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        // The sync is cancelled, so it cannot touch the cache service after the unbind below.
        if(this.loadCacheTask != null) {
            this.loadCacheTask.cancel(true);
            this.loadCacheTask = null;
        }

        // Also unbinds while a bind is still pending, because bindService has already registered
        // the connection.
        if(this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if(this.cacheBound) {
            this.unbindService(this.cachingConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if(this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Cached views are dropped, so the next start looks them up again.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int background, int text) {
        // A background of -1 leaves the strip colour unchanged; the text colour goes to
        // applyThemeColors, where -1 means taking it from the theme.
        if(background != -1) {
            this.toolbarColor = background;
            LinearLayout musicControls = this.findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColors(text);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    // True when the stream URL differs from the last one whose status page could not be read.
    private boolean differsFromLastBadStatusUrl(String url) {
        boolean differs = false;
        if(url != null) {
            differs = !url.equals(this.lastBadStatusUrl);
        }

        return differs;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET".equals(action)) {
                ;
            } else if("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR".equals(action)) {
                ;
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean restart = true;
                // The restart decision is made before the playlist is replaced. It is false with
                // no service, or when the service holds a different playlist; it is true when the
                // service has none or the same one.
                if(Audio179048.this.audioService == null || Audio179048.this.audioService.getPlaylist() != null && !Audio179048.this.audioService.getPlaylist().isSamePlaylist(Audio179048.this.playlist)) {
                    restart = false;
                }

                // The stored modes override those in the loaded file, so toolbar choices survive a
                // reload.
                Playlist.RepeatMode repeatMode = Audio179048.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179048.this.loadShuffleMode();
                Playlist newPlaylist = Audio179048_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio179048.this.playlist = newPlaylist;
                    Audio179048.this.playlist.repeatMode = repeatMode;
                    Audio179048.this.playlist.shuffleMode = shuffleMode;
                    // The service is synced first so the redrawn list shows the current track; the
                    // loaded list is then saved back through the manager.
                    Audio179048.this.syncServicePlaylist(Audio179048.this.playlist);
                    Audio179048.this.refreshPlaylistView();
                    Audio179048.this.updateShuffleIndicator(Audio179048.this.loadShuffleMode());
                    Audio179048.this.updateRepeatIndicator(Audio179048.this.loadRepeatMode());
                    Audio179048.this.savePlaylist();
                    if(restart) {
                        Audio179048.this.audioService.setPlaylist(Audio179048.this.playlist);
                        Audio179048.this.audioService.playbackErrorCount = 0;
                    }

                    Audio179048.this.updateSeekBar();
                    // A paused service on this list freezes the blink, as on connect.
                    if(Audio179048.this.audioService != null && Audio179048.this.isPlayingPlaylist() && Audio179048.this.audioService.getState() == AudioService.PlayerState.Paused) {
                        if(Audio179048.this.blinker != null) {
                            Audio179048.this.blinker.stop();
                        }
                    }
                }
            } else if("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is expanded from the resource arrays
                // instead.
                Audio179048.this.expandPlaylist();
            } else if("com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, except that no save is requested here, since the expand intent
                // asked the manager to save. The spinner is hidden even when no playlist came
                // back.
                boolean restart = true;
                if(Audio179048.this.audioService == null || Audio179048.this.audioService.getPlaylist() != null && !Audio179048.this.audioService.getPlaylist().isSamePlaylist(Audio179048.this.playlist)) {
                    restart = false;
                }

                Playlist.RepeatMode repeatMode = Audio179048.this.loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio179048.this.loadShuffleMode();
                Playlist newPlaylist = Audio179048_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    Audio179048.this.playlist = newPlaylist;
                    Audio179048.this.playlist.repeatMode = repeatMode;
                    Audio179048.this.playlist.shuffleMode = shuffleMode;
                    Audio179048.this.syncServicePlaylist(Audio179048.this.playlist);
                    Audio179048.this.refreshPlaylistView();
                    Audio179048.this.updateShuffleIndicator(Audio179048.this.loadShuffleMode());
                    Audio179048.this.updateRepeatIndicator(Audio179048.this.loadRepeatMode());
                    if(restart) {
                        Audio179048.this.audioService.setPlaylist(Audio179048.this.playlist);
                        Audio179048.this.audioService.playbackErrorCount = 0;
                    }
                }

                Audio179048.this.hideRefreshProgress();
            } else if(!"com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev641155.app653382.Audio179048.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status hides the spinner; valueOf throws if the status
                // text is not a PlaylistStatus name.
                String statusExtra = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS");
                if(statusExtra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusExtra);
                    switch(status) {
                        case ERROR_EXPANDING:
                            Audio179048.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every service broadcast is ignored unless the service holds this activity's
            // playlist, so playback of another list does not repaint this screen.
            if(Audio179048.this.isPlayingPlaylist()) {
                if("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlayerState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, restarts the blink
                        // and resets the bar and label to zero.
                        case Preparing:
                            if(Audio179048.this.audioService != null) {
                                Audio179048.this.setTrackTitle(Audio179048.this.audioService.getTitle());
                            }

                            Audio179048.this.updatePlayPauseButtons(true);
                            if(Audio179048.this.blinker != null && Audio179048.this.currentTimeView != null) {
                                Audio179048.this.blinker.start();
                                Audio179048.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio179048.this.seekBar != null) {
                                Audio179048.this.seekBar.setProgress(0);
                            }

                            Audio179048.this.setCurrentTime("0:00");
                            break;
                        // Stopped looks the bar up again if needed, zeroes it, shows play and
                        // blanks the title unless it already reads no_track.
                        case Stopped:
                            if(Audio179048.this.seekBar == null) {
                                Audio179048.this.seekBar = Audio179048.this.findViewById(R.id.seekbar);
                            }

                            if(Audio179048.this.seekBar != null) {
                                Audio179048.this.seekBar.setProgress(0);
                            }

                            Audio179048.this.setCurrentTime("0:00");
                            Audio179048.this.updatePlayPauseButtons(false);
                            if(Audio179048.this.blinker != null && Audio179048.this.currentTimeView != null) {
                                Audio179048.this.blinker.start();
                                Audio179048.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if(Audio179048.this.statusText != null && !Audio179048.this.statusText.equals(Audio179048.this.getString(R.string.no_track))) {
                                Audio179048.this.setTrackTitle("");
                            }
                            break;
                        case Playing:
                            // Playing calls updateSeekBar, which sets the range and restarts the
                            // one-second updater.
                            Audio179048.this.updateSeekBar();
                            Audio179048.this.updatePlayPauseButtons(true);
                            if(Audio179048.this.blinker != null && Audio179048.this.currentTimeView != null) {
                                Audio179048.this.blinker.start();
                                Audio179048.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        case Paused:
                            Audio179048.this.updatePlayPauseButtons(false);
                            if(Audio179048.this.blinker != null) {
                                Audio179048.this.blinker.stop();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the list, so rows reflect the new player state.
                    RecyclerView.Adapter adapter = Audio179048.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED".equals(action)) {
                    if(Audio179048.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        int position = intent.getIntExtra("com.mivorio.dev641155.app653382.extra.SEEK_POSITION", 0);
                        Audio179048.this.seekBar.setProgress(position);
                        Audio179048.this.setCurrentTime(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Non-empty text is blanked when the service is stopped and the title is not
                    // already no_track; empty or missing text shows no_track.
                    String nowPlaying = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.NOW_PLAYING_TEXT");
                    if(nowPlaying != null && nowPlaying.length() != 0) {
                        if(Audio179048.this.audioService != null && Audio179048.this.audioService.getState() == AudioService.PlayerState.Stopped
                                && Audio179048.this.statusText != null
                                && !Audio179048.this.statusText.equals(Audio179048.this.getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    } else {
                        nowPlaying = Audio179048.this.getString(R.string.no_track);
                    }

                    Audio179048.this.setTrackTitle(nowPlaying);
                } else if(!"com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev641155.app653382.broadcast.ERROR".equals(action)) {
                    // TRACK_CHANGED is matched by no branch; an ERROR broadcast shows its message
                    // in the title when one is given.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE");
                    if(errorMessage != null) {
                        Audio179048.this.setTrackTitle(errorMessage);
                    }
                }
            }

        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by the caller before execute; the task reads the activity's playlist and services
         * through it.
         */
        Audio179048 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean downloadedChanged = false;
            // Runs off the UI thread. It needs both a playlist and a bound cache service, and
            // checks for cancellation before each item.
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                boolean keepCached = CacheSettings.isKeepCached();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if(this.activity.audioService != null) {
                    boolean isSamePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service is on another playlist, the current item is the empty item,
                    // so isSameAs matches nothing.
                    AudioItem current = isSamePlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count; ++i) {
                        if(this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            if(this.activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // The downloaded flag is cleared unless keep-cached is on and the
                                // file still exists. Worked example: keep-cached off clears every
                                // downloaded flag; keep-cached on with a missing file clears just
                                // that one.
                                if(cacheItem.downloaded && !(keepCached && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setDownloaded(uri, false);
                                    downloadedChanged = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // With auto-download on, queued items start downloading, except
                                // live streams and non-downloadable ones.
                                if(autoDownload && status == CacheItem.Status.QUEUED) {
                                    if(item.isDownloadable() && !item.type.isLive()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!isSamePlaylist || !isCurrent)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    downloadedChanged = true;
                                }
                            }

                            // The current track's status is rewritten from the service: STREAMING
                            // or PLAYING while it plays, PAUSED while paused.
                            if(isSamePlaylist && isCurrent) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        downloadedChanged = true;
                                    } else {
                                        this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        downloadedChanged = true;
                                    }
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    downloadedChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are checked; statuses are left
                    // as they are.
                    int count = this.activity.playlist.size();

                    for(int i = 0; i < count; ++i) {
                        if(this.isCancelled()) {
                            break;
                        }

                        AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            String uri = item.uri;
                            if(this.activity.cacheService.hasItem(uri) && this.activity.cacheService.getItem(uri).downloaded && !(keepCached && this.activity.isCachedFileAvailable(uri))) {
                                this.activity.cacheService.setDownloaded(uri, false);
                                downloadedChanged = true;
                            }
                        }
                    }
                }
            }

            // The result says whether any cache entry changed, so onPostExecute can decide whether
            // to redraw.
            return new Boolean(downloadedChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean downloadedChanged = ((Boolean)result).booleanValue();
            // The list redraws only when an entry changed and the task was not cancelled.
            if(!this.isCancelled() && downloadedChanged && this.activity.recyclerView != null) {
                RecyclerView.Adapter pa = this.activity.recyclerView.getAdapter();
                if(pa != null) {
                    pa.notifyDataSetChanged();
                }
            }

        }
    }
}
