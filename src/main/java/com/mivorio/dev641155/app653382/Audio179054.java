/*
 * Runs a playlist screen built from resource arrays. It binds AudioService for playback and
 * AudioCacheService for per-track download records, and reacts to broadcasts from both services
 * and from Audio179054_PlaylistManager. onStart binds the services and registers three receivers;
 * onStop saves the playlist, cancels the cache refresh task, unbinds and unregisters, so the two
 * must stay paired. The playlist field reaches the service through syncServicePlaylist, playTrack
 * and the play button, while shuffle and repeat modes live in shared preferences that override
 * what a loaded playlist carried. Set-as-sound actions pass through write-settings and storage
 * permission steps, and track-info dialogs run background lookups.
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
import android.graphics.Color;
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

public class Audio179054 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectionListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once and keeps it until
     * removeDialog, while onPrepareDialog runs on every showing, which is where the track info is
     * filled in or the lookup is started.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches on it. It is kept apart from the values 1 to 3, which go to
     * requestPermissions and come back through a different callback.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // Request types used for the ringtone permission flow
    private static final int REQUEST_SET_RINGTONE = 1;
    /**
     * Each request type is also passed as the request code to ActivityCompat.requestPermissions,
     * which is how onRequestPermissionsResult tells ringtone, notification and alarm apart when
     * the storage grant comes back.
     */
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Group ids for context menu entries. onContextItemSelected switches on the group and reads
     * the track position from the item id. onCreateItemContextMenu in this class adds only the
     * ringtone, notification, alarm, share and track info groups; the remaining groups are still
     * handled when they are selected.
     */
    private static final int CONTEXT_MENU_GROUP_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_SET_AS_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_MP3 = 11;
    private static final int CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESTART = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE_DOWNLOAD = 19;

    static private boolean firstLaunch = true;

    /**
     * Static, so every instance of this screen shares one helper; isParentReachable asks it about
     * the "material" parent.
     */
    static private ParentNavigationHelper parentChecker = new ParentNavigationHelper();

    /**
     * Mirrors AudioService broadcasts into the player controls and the list. The first check drops
     * every broadcast while the service holds another playlist or is not yet bound, so playback
     * elsewhere in the app never touches this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean thisPlaylist = isPlayingThisPlaylist();
            if (!thisPlaylist) {
                return;
            }
            String action = intent.getAction();
            // valueOf needs the extra to hold an exact PlayerState name; a missing or unknown name
            // makes valueOf throw instead of reaching the switch.
            if ("com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlayerState.valueOf(newState)) {
                    case Playing:
                        // updateSeekBar re-reads the duration and position and, since the service
                        // is playing, schedules progressRunnable to poll the position every
                        // second.
                        updateSeekBar();
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;

                    // A new track is loading, so the title is taken from the service and the bar
                    // and elapsed time go back to zero before any position broadcast arrives.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlaybackButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // onStop sets seekBar to null, so the view is looked up again before it is
                    // reset to zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlaybackButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The empty branch keeps a no_track message, or a null status, on screen;
                        // any other title is cleared because nothing is playing any more.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Leave status text as-is
                        }
                        else {
                            setTrackTitle("");
                        }
                        break;
                }
                // The rows are redrawn after every state change so that their play, pause and stop
                // indicators follow the player; recyclerView is set in onCreate, before onStart
                // registers this receiver.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in the same unit as the bar's maximum, which updateSeekBar
                    // sets from getDuration. When seekBar is null, as after onStop, the broadcast
                    // is ignored.
                    int pos = intent.getIntExtra("com.mivorio.dev641155.app653382.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While stopped, incoming text is shown only if the
                // title is null or no_track; otherwise it is replaced by an empty title. Example:
                // stopped with "Song A" shown and "Song B" arriving gives an empty title, while
                // stopped with no_track shown and "Song B" arriving shows "Song B".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped) {
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        // Leave status as "No Track"
                    }
                    else {
                        // Don't allow spurious track info to override track text at end of playlist
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev641155.app653382.broadcast.ERROR".equals(action)) {
                // A broadcast without a message changes nothing. Otherwise the message takes the
                // title slot, and setTrackTitle also stores it in statusText, so it survives
                // recreation through the instance state.
                String msg = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE");
                if (msg == null) {
                    return;
                }
                setTrackTitle(msg);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded playlist is installed and saved, a failed
     * load falls back to expanding, an expanded playlist is installed, and an expansion error
     * hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updatePlayer = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    updatePlayer = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
                }
                // The modes come from preferences, not from the loaded playlist, so the user's
                // last choice overrides whatever the saved file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already holds the loaded list here; syncServicePlaylist compares
                    // the service's list against that field, so this assignment must stay before
                    // the call.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back with the current modes. The expanded branch
                    // below skips this step because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }
                    // The seek bar is refreshed for the new list. If the service is paused on this
                    // playlist the blink toggler is stopped, as in the Paused broadcast case.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlayerState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was loaded; expand the playlist instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as PLAYLIST_LOADED, without the save. The spinner is hidden
                // even when the manager returned no playlist, so a failed expansion does not leave
                // it spinning.
                boolean updatePlayer = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    updatePlayer = (audioPlaylist == null) || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio179054_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (updatePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playbackErrorCount = 0;
                    }
                }
                hideRefreshSpinner();
            }
            else if ("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING has an effect here, and it only hides the spinner. valueOf
                // throws if the extra is not an exact PlaylistStatus name.
                String statusString = intent.getStringExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records with the files on disk and with
     * the player's current track. It returns Boolean true when any record changed, and
     * onPostExecute then redraws the list once. The activity field must be set before execute, as
     * cacheConnectionCallback does.
     */
    final class PlaylistRefreshTask extends AsyncTask {
        /**
         * Set by the creator before execute; doInBackground dereferences it with no null check.
         */
        Audio179054 activity;

        PlaylistRefreshTask() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Returns false when there is nothing to reconcile yet, so onPostExecute leaves the
            // list alone.
            if (activity.playlist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }
            // Both settings are read once per run, so a change made while the task runs applies on
            // the next run.
            boolean keepCached = CacheSettings.isKeepCached();
            boolean autoDownload = CacheSettings.isAutoDownload();
            if (activity.audioService != null) {
                Playlist servicePlaylist = activity.audioService.getPlaylist();
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(servicePlaylist);
                // When the service is on another playlist, currentTrack has no effect, because
                // every status step below that uses it also requires playingThisPlaylist.
                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop ends early once onStop cancels the task, so a long playlist does not
                // keep the cache service busy after the screen is gone.
                for (int n = 0; n < count && !isCancelled(); ++n) {
                    AudioItem item = activity.playlist.getItem(n);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    boolean currentTrack = item.isSameAs(currentItem);
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        // With keepCached off, every downloaded record is marked not downloaded.
                        // With it on, a record is marked only when its file is missing. Example:
                        // keepCached is on and the file at cacheService.getPath(uri) was removed,
                        // so setDownloaded(uri, false) runs and changed becomes true.
                        if (cacheItem.downloaded) {
                            boolean tryDeleting = true;
                            if (keepCached) {
                                tryDeleting = !activity.hasCachedFile(uri);
                            }
                            if (tryDeleting) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                        CacheItem.Status oldStatus = cacheItem.status;
                        // With auto-download on, a queued, downloadable, non-live item is handed
                        // to download with the same arguments the queue-download menu action uses.
                        // This does not set changed, so it alone causes no redraw.
                        if (autoDownload && oldStatus == CacheItem.Status.QUEUED) {
                            if (item.isDownloadable()) {
                                boolean isLive = item.type.isLive();
                                if (!isLive) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            }
                        }
                        else {
                            // Check if the current status looks wrong and update it if necessary
                            if ((oldStatus == CacheItem.Status.PLAYING || oldStatus == CacheItem.Status.STREAMING) &&
                                (!playingThisPlaylist || !currentTrack)) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's status is then set from the live service state. Because
                    // this comes after the reset above, it has the final word for that track. It
                    // runs whether or not the cache had a record for the uri, and it sets changed
                    // on every run while the track plays or is paused.
                    if (playingThisPlaylist && currentTrack) {
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                changed = true;
                            }
                            else {
                                activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                changed = true;
                            }
                        }
                        else if (activity.audioService.isPaused()) {
                            activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
                            changed = true;
                        }
                    }
                }
            }
            else {
                // No player is bound yet, so only the downloaded flags are reconciled, by the same
                // keepCached rule as above.
                int count = activity.playlist.size();
                for (int n = 0; n < count && !isCancelled(); ++n) {
                    AudioItem item = activity.playlist.getItem(n);
                    if (item == null) {
                        continue;
                    }
                    String uri = item.uri;
                    if (activity.cacheService.hasItem(uri)) {
                        CacheItem cacheItem = activity.cacheService.getItem(uri);
                        if (cacheItem.downloaded) {
                            boolean tryDeleting = true;
                            if (keepCached) {
                                tryDeleting = !activity.hasCachedFile(uri);
                            }
                            if (tryDeleting) {
                                activity.cacheService.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object data) {
            Boolean result = (Boolean) data;
            // A task cancelled by onStop skips the redraw, because the views may already be
            // detached.
            if (!isCancelled() && result) {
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
     * -1 means not yet resolved; onCreate fills it from AppInfo.getAppNameKey.
     */
    int appNameKey = -1;

    /**
     * Builds share text from an item's tags. For example, title T with album A and artist B gives
     * "T (A, B)", and title T with only year Y gives "T (Y)". A shareable uri is appended after a
     * space. Without a title the uri alone is used. The text is formatted through listening_to,
     * and with neither it stays empty, so the caller's fallback applies.
     */
    private String describeNowPlaying(AudioItem item) {
        String textWithTitle = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            textWithTitle = item.title;

            String album = item.album;
            boolean hasAlbum = (album != null) && (album.length() > 0);
            String artist = item.artist;
            boolean hasArtist = (artist != null) && (artist.length() > 0);
            String year = item.year;
            boolean hasYear = (year != null) && (year.length() > 0);
            if (hasAlbum || hasArtist || hasYear) {
                textWithTitle += " (";
                if (hasAlbum) {
                    textWithTitle += album;
                    if (hasArtist) {
                        textWithTitle += ", " + artist;
                    }
                    if (hasYear) {
                        textWithTitle += ", " + year;
                    }
                }
                else {
                    if (hasArtist) {
                        textWithTitle += artist;
                        if (hasYear) {
                            textWithTitle += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        textWithTitle += year;
                    }
                }
                textWithTitle += ")";
            }
            if (item.showsUri()) {
                if (textWithTitle.length() > 0) {
                    textWithTitle += " ";
                }
                textWithTitle += item.uri;
            }
        } else {
            if (item != null && item.uri != null && item.uri.length() > 0) {
                textWithTitle = item.uri;
            }
        }
        return textWithTitle.length() > 0 ? getString(R.string.listening_to, textWithTitle) : "";
    }

    /**
     * State of the track-info dialog. showTrackInfo fills these fields, updateTrackInfo renders
     * them, and onSaveInstanceState and onCreate carry them across recreation, so a rotated dialog
     * reopens with the same text and scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the binding connects and set to null in onDestroy. Most uses check it for null,
     * because clicks and broadcasts can arrive before the bind completes.
     */
    AudioService audioService;
    /**
     * Item whose info is being looked up. It is saved as a Parcelable, so that after recreation
     * the progress dialog's onPrepareDialog can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask currentTrackTask;
    /**
     * URL compared by isDifferentFromLastBadUrl to skip the live-stream metadata lookup. It is
     * carried through the instance state, and volatile makes each read see the latest write from
     * any thread.
     */
    volatile String lastBadStatusUrl;

    /**
     * Set-as-sound request waiting on permission dialogs or the settings screen; -1 in both fields
     * means none. Every decline, cancel and finished result resets both to -1, so a stale request
     * is never replayed.
     */
    private int pendingRequestType = -1;
    private int pendingRequestItem = -1;

    /**
     * Created during construction on the main thread, so everything posted to it, including the
     * dialog work in showTrackInfo, runs on the main looper.
     */
    private final Handler handler = new Handler();

    /**
     * The preference wins. valueOf on the stored or default name returns a value or throws, so the
     * fallback chain is reached only if getSharedPreferences returned null. Example: nothing
     * stored gives OFF; a stored name that is not a RepeatMode makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode under the key PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Last toolbar background from onToolbarSwatchReady, also applied to the music controls.
     */
    private int toolbarColor;

    /**
     * Stores the first fully visible row in this activity's own preferences for refreshTrackList
     * to scroll back to. NO_POSITION, given when no row is fully visible, is stored as 0. Nothing
     * is written while layoutManager is null.
     */
    private void savePlaybackState() {
        int listIndex = 0;
        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate for everything that drives the service from this screen: it needs both objects and
     * requires that the service's list is this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists only from API 23, so earlier versions count as allowed and
     * go straight to the storage check.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A device without a TelephonyManager counts as having telephony. Otherwise PHONE_TYPE_NONE
     * means the device has no phone radio, which hides the ringtone entry and makes setAsSound
     * refuse ringtones.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm == null) {
            return true;
        }
        return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * False for an empty uri or an unbound cache. Otherwise it checks that the file at the cache's
     * path for the uri exists on disk.
     */
    private boolean hasCachedFile(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the service on the track it is playing. If
     * the service has no list, it is handed over directly. If the service's list differs from the
     * playlist field, which both callers have already set to newPlaylist, and is a different
     * playlist altogether, the method returns and the service keeps its own. The player state is
     * copied over before handing over in both other cases.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.matches(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // A refresh of the playlist the service is using; keep its current track selected
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentTrack.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playbackErrorCount = 0;
        }
    }

    /**
     * Registers an empty placeholder playlist with this screen's id, source, modes and class name
     * as the manager's current playlist, then starts the EXPAND action with the resource arrays
     * and the file name. The manager is asked to save afterwards, and its PLAYLIST_EXPANDED or
     * ERROR broadcast hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio179054_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio179054/playlist_653382_641155_179054";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio179054_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILES_RES_ID", R.array.Audio179054_track_files);
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio179054_track_titles);
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio179054_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio179054_track_types);
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179054_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshSpinner();
    }

    /**
     * The playlist itself goes through Audio179054_PlaylistManager.setCurrentPlaylist; the intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.action.SAVE",
            null, Audio179054.this, Audio179054_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179054_playlist.json");
        Audio179054_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Each entry's item id is the row position, which onContextItemSelected reads back. An invalid
     * position adds nothing, a missing item leaves out track info, and the ringtone entry also
     * needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SET_AS_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to the superclass. For the set-as entries, missing write-settings access
     * opens its dialog first. Example on API 26 without it: row 4, then Ringtone, then Yes, then
     * the settings screen; onActivityResult sees code 50 and calls requestStorageAndSave(1, 4),
     * which calls setAsSound(4, TYPE_RINGTONE) once storage is granted.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = false;
        int position = item.getItemId();
        if (position != -1) {
            selected = true;
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_SET_AS_RINGTONE:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(REQUEST_SET_RINGTONE, position);
                        }
                        else {
                            requestWriteSettingsAndSave(REQUEST_SET_RINGTONE, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_AS_NOTIFICATION:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(REQUEST_SET_NOTIFICATION, position);
                        }
                        else {
                            requestWriteSettingsAndSave(REQUEST_SET_NOTIFICATION, position);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SET_AS_ALARM:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestStorageAndSave(REQUEST_SET_ALARM, position);
                        }
                        else {
                            requestWriteSettingsAndSave(REQUEST_SET_ALARM, position);
                        }
                    }
                    break;
                // Only records the item and opens the progress dialog; onPrepareDialog starts the
                // actual lookup.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem trackItem = playlist.getItem(position);
                    if (trackItem != null) {
                        boolean isLiveStream = trackItem.type.isLive();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;
                // With the cache bound, download is called with true as its third argument;
                // without it, an intent with AUTOPLAY true starts the cache service. The queue
                // variant below passes false in both paths. Live and non-downloadable items are
                // skipped.
                case CONTEXT_MENU_GROUP_DOWNLOAD_MP3:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem downloadItem = playlist.getItem(position);
                    if (downloadItem == null) {
                        break;
                    }
                    if (!downloadItem.isDownloadable() || downloadItem.type.isLive()) {
                        // Nothing to do
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.download(downloadItem.uri, false, true);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", downloadItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_QUEUE_DOWNLOAD:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem queueItem = playlist.getItem(position);
                    if (queueItem == null) {
                        break;
                    }
                    if (!queueItem.isDownloadable() || queueItem.type.isLive()) {
                        // Nothing to do
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.download(queueItem.uri, false, false);
                        }
                        else {
                            Intent serviceIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", queueItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent path, unlike download
                // and delete.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist == null || cacheService == null) {
                        break;
                    }
                    AudioItem cancelItem = playlist.getItem(position);
                    if (cancelItem == null) {
                        break;
                    }
                    cacheService.cancelDownload(cancelItem.uri);
                    break;
                case CONTEXT_MENU_GROUP_DELETE_DOWNLOAD:
                    if (playlist == null) {
                        break;
                    }
                    AudioItem deleteItem = playlist.getItem(position);
                    if (deleteItem == null) {
                        break;
                    }
                    if (cacheService != null) {
                        cacheService.deleteItem(deleteItem.uri);
                    }
                    else {
                        Intent serviceIntent = new Intent("com.mivorio.dev641155.app653382.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", deleteItem.uri);
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                    playTrack(position);
                    break;
                case CONTEXT_MENU_GROUP_PLAY_TRACK:
                    playTrack(position);
                    break;
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. Autoplay is turned off before the intent is sent.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio179054.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio179054.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // For the playing row, playback seeks to 0 and the stored progress is cleared. Any
                // other row only has its stored progress cleared, which needs the cache. The list
                // redraws whenever something changed.
                case CONTEXT_MENU_GROUP_RESTART:
                    if (audioService != null && playlist != null) {
                        boolean refreshNeeded;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                            audioService.playbackErrorCount = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(position), 0);
                            }
                            refreshNeeded = true;
                        }
                        else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(position), 0);
                            refreshNeeded = true;
                        }
                        else {
                            refreshNeeded = false;
                        }
                        if (refreshNeeded) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_SHARE:
                    Intent shareIntent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                // An empty description falls back to "listening to" with the app
                                // name resolved through appNameKey.
                                String textToShare = describeNowPlaying(sharedItem);
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameKey));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                    break;
                default:
                    selected = super.onContextItemSelected(item);
                    break;
            }
        }
        else {
            selected = super.onContextItemSelected(item);
        }
        return selected;
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indexes, such as a row position of -1, are ignored.
        if (itemIndex >= 0) {
            playTrack(itemIndex);
        }
    }

    /**
     * Moves the activity playlist to index, then plays the adapter's item at that index through
     * the service. Nothing starts while audioService is null.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? adapter.getItem(index) : null);
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackErrorCount = 0;
                audioService.setAutoPlay(false);
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio179054.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", index);
                startService(serviceIntent);
                // Clearing titleView makes the next updateSeekBar write the service's title, since
                // it sets the title only when titleView is null.
                titleView = null;
                // After a disconnect the binding is restored with the same play intent; otherwise
                // the seek bar is refreshed straight away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * Stores the pending request and asks first. Yes opens the system write-settings page for this
     * package with code 50; No, any other button, or backing out clears the request. The result
     * comes back through onActivityResult.
     */
    private void requestWriteSettingsAndSave(final int ringtoneType, final int ringtonePosition) {
        pendingRequestType = ringtoneType;
        pendingRequestItem = ringtonePosition;
        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int whichButton) {
                    switch (whichButton) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev641155.app653382"));
                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestType = -1;
                    pendingRequestItem = -1;
                }
            });
    }

    /**
     * Stores the pending request, then checks storage permission. When it is missing, the request
     * is made directly or after a rationale dialog, with the request type as code, and
     * onRequestPermissionsResult finishes the job. When it is granted, the sound is set at once
     * and the request is cleared.
     */
    private void requestStorageAndSave(int ringtoneType, int ringtonePosition) {
        pendingRequestType = ringtoneType;
        pendingRequestItem = ringtonePosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the positive button requests the permission.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int whichButton) {
                            switch (whichButton) {
                                case DialogInterface.BUTTON_NEGATIVE:
                                    pendingRequestType = -1;
                                    pendingRequestItem = -1;
                                    break;
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The code comes from the field, which still holds
                                    // ringtoneType unless another request replaced it while the
                                    // dialog was open.
                                    ActivityCompat.requestPermissions(Audio179054.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestType);
                                    break;
                                default:
                                    pendingRequestType = -1;
                                    pendingRequestItem = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestType = -1;
                            pendingRequestItem = -1;
                        }
                    });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
                // Result of the request is handled in onRequestPermissionsResult() callback method
            }
        }
        else {
            // Permission has already been granted
            switch (ringtoneType) {
                case REQUEST_SET_RINGTONE:
                    setAsSound(ringtonePosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION:
                    setAsSound(ringtonePosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM:
                    setAsSound(ringtonePosition, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestItem = -1;
        }
    }

    /**
     * Checks in order, each failure showing a toast and returning: external storage mounted, a
     * playlist, a valid item, not a live stream, and telephony when the type is ringtone. On
     * success SetRingtoneService receives the item, the playlist folder and the RingtoneManager
     * type.
     */
    private void setAsSound(int itemIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                        soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        soundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Accepts only the three RingtoneManager types and throws for any other. In this class
     * setAsSound is only ever given one of those three.
     */
    private String soundTypeName(int type) {
        String name = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * One listener serves both buttons and tells them apart by BUTTON_POSITIVE or BUTTON_NEGATIVE.
     * The cancel listener covers back and outside taps, which reach neither button.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, clickListener)
            .setNegativeButton(android.R.string.no, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Flipped on each run of the blink runnable; the view is shown when it is true, so visibility
     * alternates between calls.
     */
    private boolean blinkVisible = false;

    /**
     * Each call toggles currentTimeView between visible and invisible; BlinkController decides
     * when it is called.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the position once a second. It re-posts itself only while the service reports playing,
     * so the chain ends by itself on pause or stop. A position of -1 shows 0:00, and ProgressBar
     * clamps the -1 progress to its minimum.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The bar is looked up again on every call because onStop clears it. It is enabled only while
     * the service holds this playlist; with a track, the maximum becomes the duration and the
     * position, elapsed and total times are filled in, and -1 values show 0:00. A disabled bar
     * keeps its last position.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        boolean enableSeekBar = (audioService != null && isPlayingThisPlaylist());
        if (enableSeekBar) {
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                seekBar.setMax(audioService.getDuration());
                if (titleView == null) {
                    setTrackTitle(audioService.getTitle());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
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
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                seekBar.setProgress(0);
            }
            // A listener is installed on each call. The manual flag separates user drags from the
            // setProgress calls above, so programmatic updates never seek. A drag seeks only while
            // this playlist plays, but the elapsed time text follows the thumb either way.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int value, boolean manual) {
                    if (manual && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(value);
                        }
                        setCurrentTimeText(TimeFormatter.format(value));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // The play and pause buttons are brought in line with the service;
            // updatePlaybackButtons checks the playlist again.
            updatePlaybackButtons(audioService.isPlaying());
        }
        else {
            seekBar.setEnabled(false);
        }
    }

    /**
     * Starts as white with its alpha byte masked down to 0xDF. applyColors replaces it, and
     * secondaryColor starts equal until then.
     */
    private int primaryColor = Color.WHITE & 0xDFFFFFFF;
    private int secondaryColor = primaryColor;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Exactly one of the two buttons is visible. Pause shows only when playing and the service
     * holds this playlist. Example: the service is playing another screen's list, so play stays
     * visible here.
     */
    private void updatePlaybackButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A single Toast is reused, so each message replaces the previous text instead of another
     * toast joining the queue.
     */
    private Toast toast = null;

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

    /**
     * serviceBinding means bindService was called and not yet undone; serviceBound means the
     * connection arrived. onStop unbinds when either is set, so a bind still in flight is released
     * too.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service instance comes from the ServiceBinder's reference; everything below
            // assumes it is non-null.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            if (audioService.getState() == AudioService.PlayerState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, takes this screen's playlist without
                // autoplay. One holding the same playlist has its instance adopted below, so the
                // screen and the service share one object.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playbackErrorCount = 0;
                    audioService.setAutoPlay(false);
                }
                else {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        // The service already holds this playlist; use its instance
                        playlist = audioPlaylist;
                        audioService.playbackErrorCount = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
            // The icons come from preferences, because the service's list may have been created
            // with other modes.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnectionCallback = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at this screen's cache file before the refresh task reads
            // any records. Each connection starts a new task, and onStop cancels it.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchCache("Audio179054_cache.dat");
            // The cache's records are checked against the files and the player once it is known.
            playlistTask = new PlaylistRefreshTask();
            playlistTask.activity = Audio179054.this;
            playlistTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheConnection = null;
        }
    };

    private boolean pendingRefresh;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Switches consulted when building and handling the context menu and the share action.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text written to the title slot, saved in the instance state and compared against
     * no_track by the receivers.
     */
    private String statusText;
    /**
     * Refresh menu item, or null when the menu has none. progressPending records a spinner
     * requested before the menu existed; onCreateOptionsMenu shows it then. needRefreshAction
     * decides whether the refresh item is kept at all.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open; its OK button and cancel listener clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCache cacheConnection;
    private PlaylistRefreshTask playlistTask;

    /**
     * A color of -1 takes the primary text color from the toolbar theme, otherwise the given color
     * is used. The secondary color is derived from the theme and the primary. Transport buttons
     * and time and title texts use the primary color; the shuffle and repeat indicators use the
     * secondary one, the color of their off state.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeResId));
            }
        }
        else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), primaryColor);
        }

        ImageView img = findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView view = findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
        img = findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(primaryColor);
        }
    }

    private int lastRotation = -1;

    /**
     * Inflates the controls, wires the buttons to onClick, sets up the list and restores saved
     * state. When the manager is idle, an expandable playlist is loaded from its file and a fixed
     * one is built straight from the resource arrays. When the manager is busy, its broadcast will
     * deliver the playlist.
     */
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        setToolbarTitle(R.string.Audio179054_activity_title);
        ViewStub controlContainer = findViewById(R.id.music_controls);
        if (controlContainer != null) {
            controlContainer.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout instead of one assigned here.
            controlContainer.setInflatedId(View.NO_ID);
            View controlView = controlContainer.inflate();
            if (controlView == null) {
                controlContainer.setVisibility(View.GONE);
            }
        }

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
        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameKey == -1) {
            appNameKey = AppInfo.getAppNameKey(this);
        }

        boolean trackInfoPending = false;
        // Restores the dialog, status and spinner state saved by onSaveInstanceState.
        // trackInfoPending records whether an info dialog was open or a lookup was running.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            lastBadStatusUrl = state.getString("LastBad7Html");
            pendingTrackItem = state.getParcelable("GettingTrackInfo");
            trackInfoPending = pendingTrackItem != null || showingTrackInfo;
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        pendingRefresh = false;
        if (!Audio179054_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio179054_track_types, R.array.Audio179054_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than 24*60*60*1000 = 86,400,000 ms, one day, is not
                // accepted; a max age of 0 is passed instead while an info dialog is being
                // restored.
                long expirationTime = (!showingTrackInfo && !trackInfoPending ? 24 * 60 * 60 * 1000L : 0L);
                startPlaylistLoad(expirationTime);
            }
            else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio179054/playlist_653382_641155_179054";
                Playlist.Builder expanded = builder.fromResources(
                        this, R.array.Audio179054_track_files,
                        R.array.Audio179054_track_titles,
                        R.array.Audio179054_track_descriptions,
                        R.array.Audio179054_track_types);
                expanded.source = Playlist.PlaylistSource.AUTOMATIC;
                expanded.shuffleMode = getShuffleMode();
                expanded.repeatMode = getRepeatMode();
                expanded.className = getClass().getName();
                playlist = expanded.build();
                refreshTrackList();
            }
        }
        else {
            // Without saved state, expandability is decided fresh; with it, the restored flags
            // stand while the manager finishes.
            if (state == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Audio179054_track_types, R.array.Audio179054_track_files);
            }
            if (Audio179054_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.attach(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The toolbar theme's colors are used until onToolbarSwatchReady supplies a swatch color.
        applyColors(-1);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;

    /**
     * Saves the playlist unless the manager is already saving or expanding; an expansion saves its
     * own result. Then the refresh task is cancelled, both services unbound and the receivers
     * unregistered, so nothing updates detached views; onStart repeats the reverse. The cached
     * views are cleared because they are looked up again when the screen returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio179054_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnectionCallback);
            cacheBound = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track; refreshTrackList scrolls back to the saved
        // row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // An info lookup still running is cancelled so it does not report into a destroyed screen.
        if (currentTrackTask != null) {
            currentTrackTask.cancel(true);
            currentTrackTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup runs, so the restored progress dialog can
        // start it again.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise none
        // is saved, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private AudioCacheService cacheService;
    private boolean cacheBound = false;
    private boolean playlistExpandable;

    /**
     * The first call creates the adapter, later calls swap its playlist. Either way the list
     * scrolls to the row saved by savePlaybackState, so a reload keeps the user's place.
     */
    private void refreshTrackList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio179054));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, on which the receiver
     * expands the playlist instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent serviceIntent = new Intent("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.action.LOAD",
                null, Audio179054.this, Audio179054_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.FILENAME", "Audio179054_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev641155.app653382.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds the player with the START action and player type 0 unless a bind is done or in
        // flight. The cache is bound whenever it is not connected.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.mivorio.dev641155.app653382.audio.action.START",
                    null, this, AudioService.class);
            i.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
            bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnectionCallback, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so a repeated onStart does not
        // register it twice; onStop sets the fields back to null.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter(
                    "com.mivorio.dev641155.app653382.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641155.app653382.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641155.app653382.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641155.app653382.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev641155.app653382.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev641155.app653382.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev641155.app653382.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev641155.app653382.Audio179054.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Brings the bar up to date at once if the service is already connected; otherwise
        // onServiceConnected does it.
        updateSeekBar();
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On returning to the screen, an expandable playlist is refreshed according to the
        // manager's last status: EXPANDED expands again, SAVED reloads with a one-day maximum age,
        // and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio179054_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * Pins the share item. The refresh item is kept only for expandable playlists, and a spinner
     * requested before this point is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share:
                String textToShare = "";
                // Prefers the service's title when it has a track, unless that title is no_track,
                // and adds the current item's uri after a space when the item shows it. Without a
                // service track, the playlist's current item is described instead. Anything still
                // empty becomes "listening to" with the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String streamTitle = audioService.getTitle();
                    if (streamTitle != null && streamTitle.length() > 0 && !streamTitle.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, streamTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    textToShare = describeNowPlaying(currentItem);
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppInfo.getAppName(this, appNameKey));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio179054.this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so the reloaded list returns to
                // the same row.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                break;
            // The shuffle entries leave handled false, so super.onOptionsItemSelected also sees
            // them.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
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
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Clears the spinner and any pending request for one.
     */
    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        progressPending = false;
    }

    /**
     * Without a menu yet, the request is remembered in progressPending and onCreateOptionsMenu
     * shows the spinner once the menu exists.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.actionbar_indeterminate_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * statusText is stored even when no view is found, so the text still reaches the instance
     * state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The settings screen's resultCode is not used; permission is checked again with
        // canWriteSettings, and only a granted permission with a full pending request moves on to
        // the storage step.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            boolean permissionGranted = canWriteSettings();
            if (permissionGranted) {
                if (pendingRequestType != -1 && pendingRequestItem != -1) {
                    requestStorageAndSave(pendingRequestType, pendingRequestItem);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestItem = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                            String permissions[], int[] grantResults) {
        // The request code is the request type, so each case maps to one RingtoneManager type. An
        // empty grant array means the request was cancelled. The pending request is cleared
        // afterwards on every path, including the default one.
        switch (requestCode) {
            case REQUEST_SET_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_SET_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_SET_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingRequestItem = -1;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Hands the playlist to the service and plays its current index, or 0 without a playlist,
        // with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playbackErrorCount = 0;
                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio179054.this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev641155.app653382.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio179054.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio179054.this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev) {
            // When the service holds this playlist, prev and next move playback. Otherwise only
            // the activity playlist's current row moves and the list redraws; no playback starts.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, Audio179054.this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, Audio179054.this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, and setShuffleMode persists the
            // choice and shows the toast.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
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
                default:
                    break;
            }
        }
    }

    /**
     * The info view is kept in trackInfoView for updateTrackInfo and for saving its scroll offset.
     * Cancelling the progress dialog while a lookup runs stops the lookup and removes the dialog,
     * so the next showDialog builds a new one and onPrepareDialog starts afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTrackTask != null) {
                            currentTrackTask.cancel(true);
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_SHOW_TRACK_INFO) {
            // Fills the dialog from the trackInfo fields each time it is shown.
            updateTrackInfo();
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Preparing the progress dialog starts the lookup for pendingTrackItem: live streams
            // through MetadataFetchTask, assets by opening the file, and other items through
            // RemoteInfoTask. Without an item, TrackInfoErrorTask is posted.
            AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                boolean isLiveStream = trackItem.type.isLive();
                if (isLiveStream) {
                    String trackUrl = trackItem.uri;
                    // A live stream whose URL equals lastBadStatusUrl, or has no URL, shows the dialog
                    // without metadata.
                    if (isDifferentFromLastBadUrl(trackUrl)) {
                        // Skip the metadata lookup for the URL remembered in lastBadStatusUrl
                        pendingTrackItem = trackItem;
                        TrackLoadCallback callback = new TrackLoadCallback(this, trackItem);
                        MetadataFetchTask loader = new MetadataFetchTask(callback);
                        currentTrackTask = loader;
                        loader.execute(new String[]{trackUrl});
                    }
                    else {
                        showTrackInfo(trackItem, TrackMetadata.empty());
                        return;
                    }
                }
                else {
                    pendingTrackItem = trackItem;
                    TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        currentTrackTask = task;
                        try {
                            String fileName = trackItem.uri;
                            // A dialog restored before the playlist has loaded takes the folder from the playlist id.
                            String folder = playlist != null ? playlist.folder : Playlist.folderOf("Audio179054/playlist_653382_641155_179054");
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            // openFd throws an IOException, caught below, for a missing asset and
                            // also for one stored compressed in the package.
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // A missing asset clears the lookup state and posts ShowTrackInfoTask,
                            // which opens the info dialog with the item's own title and description.
                            e.printStackTrace();
                            currentTrackTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new ShowTrackInfoTask(this, trackItem));
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        currentTrackTask = task;
                        task.execute(new String[]{trackItem.uri});
                    }
                }
            }
            else {
                // No item means no lookup. The error task goes through handler, so it runs after
                // onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Each section's heading, divider line and text are shown together when its value is non-empty
     * and hidden together otherwise; an empty title shows track_has_no_title instead.
     */
    void updateTrackInfo() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleTextView.setText(trackInfoTitle);
                }
                else {
                    titleTextView.setText(getString(R.string.track_has_no_title));
                }
            }
            View heading = trackInfoView.findViewById(R.id.artist_heading);
            View line = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the new text has been laid
                        // out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (heading != null) {
                    heading.setVisibility(View.GONE);
                }
                if (line != null) {
                    line.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries from the preference values, so the options menu matches the
        // indicator icons.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int resIdToCheck = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(resIdToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resIdToCheck = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resIdToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resIdToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resIdToCheck = R.id.repeat_mode_all;
                        break;
                    default:
                        resIdToCheck = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(resIdToCheck);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Sets the mode on the activity playlist, reshuffling it, and then on the service's list,
     * which is reshuffled unless its order already matches. When both are one object, as after
     * onServiceConnected adopted the service's instance, the second check sees the order just
     * produced. The mode is then stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && audioPlaylist.isSameOrder(playlist)) {
                    // Leave the shuffle order alone
                }
                else {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SHUFFLE only tints the current image with the primary color, while SEQUENTIAL restores the
     * shuffle drawable in the secondary color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (mode) {
                case SHUFFLE:
                    shuffle.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service takes the mode through its setter and the activity playlist directly; the mode
     * is stored under REPEAT_MODE so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev641155.app653382.AudioActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK gets the repeat-one image. ALL_TRACKS and OFF share the plain repeat image and
     * differ only in color, primary against secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeat.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Clears the lookup state at once and posts the dialog work to handler, so the work runs on
     * the main looper after the caller returns. Missing metadata keeps the item title alone.
     * Otherwise the song follows the title after two line separators, and the stream block lists
     * online status, listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are cleared, and the description comes from the item.
     */
    void showTrackInfo(final AudioItem trackItem, final TrackMetadata metaData) {
        resetTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (metaData == null || metaData == TrackMetadata.empty()) {
                        trackInfoTitle = trackItem.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String lineEnding = System.getProperty("line.separator");
                        if (metaData.getSong().length() > 0) {
                            trackInfoTitle = trackItem.title + lineEnding + lineEnding + metaData.getSong();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
                        trackInfoShoutcast = (metaData.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineEnding;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_current_listeners, metaData.currentListeners, metaData.uniqueListeners) + lineEnding;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_peak_listeners, metaData.peakListeners) + lineEnding;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_max_listeners, metaData.maxListeners) + lineEnding;
                        trackInfoShoutcast +=
                            getString(R.string.metadata_bitrate, metaData.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    prepareTrackInfoDialog();
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isDifferentFromLastBadUrl(trackItem.uri);
                }
            });
        }
    }

    /** Clears the lookup state once a lookup has answered. */
    void resetTrackInfo() {
        currentTrackTask = null;
        pendingTrackItem = null;
    }

    /** The info dialog opens scrolled to its top. */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * False for a null URL. With lastBadStatusUrl null, any non-null URL counts as different; with
     * it set to the same string, the lookup is skipped.
     */
    private boolean isDifferentFromLastBadUrl(String trackUrl) {
        return trackUrl != null && !trackUrl.equals(lastBadStatusUrl);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int darkForegroundColor) {
        // A background of -1 leaves the controls unchanged. The foreground always goes to
        // applyColors, where -1 again means the theme's colors.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(darkForegroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

}
