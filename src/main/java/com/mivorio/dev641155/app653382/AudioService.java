package com.mivorio.dev641155.app653382;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;

/**
 * The app's player service. The screens bind it with the audio.action.START intent, hand it their
 * playlist and send it the play, pause, stop, next and previous actions; it plays the playlist's
 * tracks on a MediaPlayer and tells the screens what happens through broadcasts.
 */
public class AudioService extends Service {
    public enum PlayerState {
        Stopped, Preparing, Playing, Paused
    }

    enum FocusState {
        NoFocus, Focused
    }

    private static final String PREFIX = "com.mivorio.dev641155.app653382.";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String CHANNEL_ID = "playback";
    private static final long PROGRESS_INTERVAL_MS = 1000;

    /** Playback errors since a screen last handed a playlist over; the screens reset it to 0. */
    public int playbackErrorCount;

    PlayerState playerState = PlayerState.Stopped;
    FocusState focusState = FocusState.NoFocus;
    AudioFocus audioFocus;
    /** The player of the current track; null while stopped. */
    MediaPlayerWrapper mediaPlayer;

    private Playlist playlist;
    private boolean autoPlay;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTick = new Runnable() {
        @Override
        public void run() {
            if (playerState == PlayerState.Playing && mediaPlayer != null) {
                onTrackProgress(mediaPlayer.item.uri, getPosition());
                handler.postDelayed(this, PROGRESS_INTERVAL_MS);
            }
        }
    };

    /** Audio focus for the playback stream; losing it pauses playback. */
    final class AudioFocus implements AudioManager.OnAudioFocusChangeListener {
        boolean requestFocus(int streamType) {
            AudioManager manager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            return manager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
                    == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        void abandonFocus() {
            ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).abandonAudioFocus(this);
            focusState = FocusState.NoFocus;
        }

        @Override
        public void onAudioFocusChange(int change) {
            if (change == AudioManager.AUDIOFOCUS_GAIN) {
                focusState = FocusState.Focused;
            }
            else {
                // Any loss, lasting or for a while, pauses playback.
                focusState = FocusState.NoFocus;
                if (playerState == PlayerState.Playing) {
                    pausePlayback(false);
                }
            }
        }
    }

    /** The MediaPlayer of one item, with the commands it can take in its current state. */
    static final class MediaPlayerWrapper {
        final MediaPlayer player;
        final AudioItem item;
        /** Played from its URL rather than from the APK or the cache. */
        boolean streaming;
        boolean prepared;

        MediaPlayerWrapper(MediaPlayer player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        /** Seeking needs a prepared player and a track with an end; a live stream has none. */
        boolean supportsCommand(MediaCommand.Command command) {
            return command == MediaCommand.Command.SEEK_TO && prepared && player.getDuration() > 0;
        }

        void seekTo(int position) {
            if (supportsCommand(MediaCommand.Command.SEEK_TO)) {
                player.seekTo(position);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        audioFocus = new AudioFocus();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // audio.action.START (the bind intent) and unknown actions only keep the service running.
        if (intent != null) {
            String action = intent.getAction();
            if (playAction().equals(action)) {
                playFromIntent(intent);
            } else if (pauseAction().equals(action)) {
                pausePlayback(true);
            } else if (stopAction().equals(action)) {
                stopPlayback();
            } else if (skipAction().equals(action)) {
                skipToNext();
            } else if (rewindAction().equals(action)) {
                skipToPrevious();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTick);
        releasePlayer();
        audioFocus.abandonFocus();
        super.onDestroy();
    }

    // Intent actions. Subclasses answer their own through the hooks.

    public String playAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String pauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String stopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String skipAction() {
        return PREFIX + "audio.action.SKIP";
    }

    public String rewindAction() {
        return PREFIX + "audio.action.REWIND";
    }

    public String getPlayAction() {
        return playAction();
    }

    public String getPauseAction() {
        return pauseAction();
    }

    public String getStopAction() {
        return stopAction();
    }

    public String getNextAction() {
        return skipAction();
    }

    public String getPreviousAction() {
        return rewindAction();
    }

    // The playlist and the state, as the screens read them.

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Takes over a screen's playlist; with auto-play on, its current track starts at once. */
    public void setPlaylist(Playlist newPlaylist) {
        boolean changed = newPlaylist != playlist;
        playlist = newPlaylist;
        if (changed) {
            onQueueChanged();
        }
        if (autoPlay && mediaPlayer == null && playlist != null && playlist.getCurrentItem() != null) {
            playCurrent();
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** The item being played, or else the playlist's current item; null when there is none. */
    public AudioItem getCurrentItem() {
        if (mediaPlayer != null) {
            return mediaPlayer.item;
        }
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    public PlayerState getState() {
        return playerState;
    }

    /** The now-playing text: the current track's title, or "" while stopped. */
    public String getTitle() {
        return getCurrentTitle();
    }

    public boolean hasTrack() {
        return mediaPlayer != null && mediaPlayer.prepared;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    /** The track plays from its URL (not from the APK or the cache). */
    public boolean isStreaming() {
        return mediaPlayer != null && mediaPlayer.streaming;
    }

    /** Position in ms, or -1 without a prepared track. */
    public int getPosition() {
        return hasTrack() ? mediaPlayer.player.getCurrentPosition() : -1;
    }

    /** Duration in ms, or -1 without a prepared track. */
    public int getDuration() {
        return hasTrack() ? mediaPlayer.player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (mediaPlayer != null && mediaPlayer.supportsCommand(MediaCommand.Command.SEEK_TO)) {
            mediaPlayer.seekTo(position);
            onTrackProgress(mediaPlayer.item.uri, position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    // Commands.

    /**
     * Plays the track at TRACK_INDEX, else the playlist's current track, else its first. The track
     * the player already holds is not restarted: a paused one resumes.
     */
    void playFromIntent(Intent intent) {
        if (playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (!playlist.isValidIndex(index)) {
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            index = playlist.getCurrentIndex();
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (mediaPlayer != null && AudioItem.isSameTrack(mediaPlayer.item, playlist.getItem(index))) {
            if (playerState == PlayerState.Paused) {
                resume();
            }
        }
        else {
            playCurrent();
        }
    }

    /** Pauses; a pause the user asked for also gives the audio focus back. */
    void pausePlayback(boolean abandonFocus) {
        if (playerState != PlayerState.Playing && playerState != PlayerState.Preparing) {
            return;
        }
        if (mediaPlayer.prepared) {
            mediaPlayer.player.pause();
        }
        setPlayerState(PlayerState.Paused);
        if (abandonFocus) {
            audioFocus.abandonFocus();
        }
        onPlaybackPaused();
        notifyStateChanged();
    }

    void pauseIfPlaying() {
        if (playerState == PlayerState.Playing) {
            pausePlayback(true);
        }
    }

    /** Resumes the paused track, if it is the one the intent names (TRACK_INDEX, else any). */
    void resumeIfPaused(Intent intent) {
        if (playerState != PlayerState.Paused || playlist == null) {
            return;
        }
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        if (index == -1 || AudioItem.isSameTrack(playlist.getItem(index), mediaPlayer.item)) {
            resume();
        }
    }

    void stopPlayback() {
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        audioFocus.abandonFocus();
        stopForeground(true);
        notifyStateChanged();
        onPlaybackStopped();
        stopSelf();
    }

    /** Next track of the playlist, by its shuffle and repeat modes; past the end playback stops. */
    void skipToNext() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            playCurrent();
        }
    }

    /** Previous track of the playlist, by its shuffle and repeat modes. */
    void skipToPrevious() {
        if (playlist != null) {
            playlist.previous();
            playCurrent();
        }
    }

    /** Plays the URL in the intent's data as a playlist of its own. */
    void handleUrlIntent(Intent intent) {
        String url = intent.getDataString();
        if (url == null || url.length() == 0) {
            return;
        }
        Playlist urlPlaylist = new Playlist(url, null);
        String name = intent.getData().getLastPathSegment();
        urlPlaylist.add(new AudioItem(url, name != null ? name : url, "", AudioItem.ItemType.REMOTE));
        urlPlaylist.setCurrentIndex(0);
        playlist = urlPlaylist;
        playCurrent();
    }

    // Helpers the hooks and subclasses use.

    void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        handler.removeCallbacks(progressTick);
        if (state == PlayerState.Playing) {
            handler.postDelayed(progressTick, PROGRESS_INTERVAL_MS);
        }
    }

    String getCurrentTitle() {
        AudioItem item = getCurrentItem();
        return playerState == PlayerState.Stopped || item == null || item.title == null ? "" : item.title;
    }

    /** Shows the text in the playback notification; the service is in the foreground while it plays. */
    void updateNotification(String text) {
        android.app.Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(isPlaying() ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(isPlaying())
                .build();
        if (playerState == PlayerState.Playing || playerState == PlayerState.Preparing) {
            startForeground(getNotificationId(), notification);
        }
        else {
            stopForeground(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getNotificationId(), notification);
        }
    }

    /** Broadcasts STATE_CHANGED with the state, the current item and the player type. */
    void notifyStateChanged() {
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", playerState.name());
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", getCurrentItem());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", getSourceType());
        sendBroadcast(intent);
    }

    // Hooks that subclasses override.

    /** Called once the track is prepared; playback has started by then. */
    public void onPrepared(MediaPlayer mp) {
        setPlayerState(PlayerState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        notifyStateChanged();
    }

    /** Before playback starts or resumes. */
    void requestAudioFocus() {
        if (focusState != FocusState.Focused && audioFocus.requestFocus(AudioManager.STREAM_MUSIC)) {
            focusState = FocusState.Focused;
        }
    }

    /** The PLAYER_TYPE extra of STATE_CHANGED. */
    int getSourceType() {
        return PlayerType.STREAM.ordinal();
    }

    int getNotificationId() {
        return 1;
    }

    protected void onPlaybackPaused() {
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_paused) + ")");
    }

    /** The track played to its end: the next one follows by the playlist's repeat and shuffle modes. */
    protected void onPlaybackComplete() {
        if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
            playCurrent();
        }
    }

    /** The playlist or its current track changed. */
    protected void onQueueChanged() {
        sendBroadcast(broadcast("TRACK_CHANGED"));
    }

    protected void onPlaybackStopped() {
        sendNowPlayingText("");
    }

    protected void onTrackProgress(String currentMediaUrl, long currentPosition) {
        Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(PREFIX + "extra.SEEK_POSITION", (int) currentPosition);
        sendBroadcast(intent);
    }

    protected void onTrackError(String errorMessage) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    // The player.

    /**
     * Prepares the playlist's current track; it starts once prepared. Without a current track
     * (past the end of the playlist) playback stops.
     */
    private void playCurrent() {
        AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
        if (item == null) {
            stopPlayback();
            return;
        }
        releasePlayer();
        final MediaPlayerWrapper wrapper = new MediaPlayerWrapper(new MediaPlayer(), item);
        mediaPlayer = wrapper;
        wrapper.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                wrapper.prepared = true;
                // A pause during preparation leaves the track paused until it is resumed.
                if (mediaPlayer == wrapper && playerState == PlayerState.Preparing) {
                    requestAudioFocus();
                    mp.start();
                    AudioService.this.onPrepared(mp);
                }
            }
        });
        wrapper.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onPlaybackComplete();
                if (mediaPlayer == wrapper) {
                    stopPlayback();
                }
            }
        });
        wrapper.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                playbackFailed(wrapper.item);
                return true;
            }
        });
        try {
            setDataSource(wrapper);
        } catch (IOException | RuntimeException e) {
            playbackFailed(item);
            return;
        }
        setPlayerState(PlayerState.Preparing);
        notifyStateChanged();
        sendNowPlayingText(getCurrentTitle());
        onQueueChanged();
        updateNotification(getCurrentTitle());
        wrapper.player.prepareAsync();
    }

    /** Assets play from assets/&lt;folder&gt;/&lt;uri&gt;; remote items from the cache, else from their URL. */
    private void setDataSource(MediaPlayerWrapper wrapper) throws IOException {
        AudioItem item = wrapper.item;
        if (item.isAsset()) {
            AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
            wrapper.player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
        }
        else if (item.isDownloadable()) {
            // AudioCacheService downloads to its cache map's path for the uri; the file is there
            // once the download is complete.
            File cached = new File(new AudioCacheMap().createPath(item.uri));
            if (!item.type.isLive() && cached.exists()) {
                wrapper.player.setDataSource(cached.getPath());
            }
            else {
                wrapper.streaming = true;
                wrapper.player.setDataSource(item.uri);
            }
        }
        else {
            throw new IOException("Not a playable item: " + item.uri);
        }
    }

    /** The item cannot be played: the player stops and the screens get ERROR with a message. */
    private void playbackFailed(AudioItem item) {
        playbackErrorCount++;
        releasePlayer();
        setPlayerState(PlayerState.Stopped);
        stopForeground(true);
        notifyStateChanged();
        onTrackError(getString(R.string.audio_error_playing, item.title));
    }

    private void resume() {
        if (mediaPlayer.prepared) {
            requestAudioFocus();
            mediaPlayer.player.start();
            setPlayerState(PlayerState.Playing);
            updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            notifyStateChanged();
        }
        else {
            setPlayerState(PlayerState.Preparing);
            notifyStateChanged();
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.player.release();
            mediaPlayer = null;
        }
    }

    private void sendNowPlayingText(String text) {
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        sendBroadcast(intent);
    }

    private Intent broadcast(String name) {
        Intent intent = new Intent(PREFIX + "broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }
}
