/*
 * Runs AudioService and SoundboardService under Robolectric, driving them with the same intents
 * the screens send and checking the broadcasts they send back. setUp installs a media info
 * provider so that every data source prepares at once as a 10-second track, except the live
 * stream. setUp also registers a receiver that records each broadcast as "ACTION:value" in events.
 * Each test binds a service first, because play, send and the assertions all use the controller
 * and service fields that bind sets. Time moves only when the main looper is idled, so every step
 * that expects a change is followed by idle.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class AudioServiceTest {
    /**
     * Prefix shared by the service's actions, extras and broadcasts, so each key here is built
     * from it.
     */
    private static final String P = "com.mivorio.dev641155.app653382.";
    private static final String TRACK_INDEX = P + "extra.TRACK_INDEX";

    private Application app;
    private ServiceController<? extends AudioService> controller;
    private AudioService service;
    /** What the screens' AudioServiceReceiver gets, as "ACTION:value". */
    private final List<String> events = new ArrayList<String>();
    /**
     * Last STATE_CHANGED intent, kept whole so that tests can read its other extras, such as
     * CURRENT_ITEM and PLAYER_TYPE.
     */
    private Intent lastState;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The host's part: every data source is a 10 s track, prepared at once; the live stream has no end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Any source other than the live URL gets a 10000 ms duration, so one idle(10000)
            // plays a whole track through to completion.
            if (!source.equals(DataSource.toDataSource("http://example.invalid/live1.ogg"))) {
                return new ShadowMediaPlayer.MediaInfo(10000, 0);
            }
            // A duration of -1 marks the live stream, and seeksWhereTheTrackHasAnEnd expects seeks
            // on it to be ignored.
            ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(-1, 0);
            // Clearing the default events drops the scheduled completion; the only event left sits
            // at Integer.MAX_VALUE ms and does nothing, so no idle in these tests reaches an end.
            live.events.clear();
            live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
            return live;
        });
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        // With the default category added, broadcasts that carry CATEGORY_DEFAULT still match this
        // filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so an event reads like "STATE_CHANGED:Playing".
                String action = intent.getAction().substring((P + "broadcast.").length());
                String value = "";
                if (action.equals("STATE_CHANGED")) {
                    value = intent.getStringExtra(P + "extra.STATE");
                    lastState = intent;
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    value = intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                } else if (action.equals("POSITION_CHANGED")) {
                    // The -2 default makes a position broadcast that has no SEEK_POSITION show up
                    // as "POSITION_CHANGED:-2".
                    value = "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -2);
                } else if (action.equals("ERROR")) {
                    value = intent.getStringExtra(P + "extra.ERROR_MESSAGE");
                }
                // TRACK_CHANGED has no branch, so it is recorded with an empty value, as
                // "TRACK_CHANGED:".
                events.add(action + ":" + value);
            }
        }, filter);
    }

    /** Binds the service as the screens do, with the START action, and takes it from the binder. */
    private <T extends AudioService> T bind(Class<T> type) {
        Intent start = new Intent(P + "audio.action.START", null, app, type);
        ServiceController<T> c = Robolectric.buildService(type, start).create();
        controller = c;
        // The instance comes from the binder's serviceRef, so the tests act on the same object the
        // screens would get when they bind.
        service = (AudioService) ((ServiceBinder<?>) c.get().onBind(start)).serviceRef.get();
        return type.cast(service);
    }

    private static Playlist playlist(String... types) {
        Playlist list = new Playlist("Audio179054/test", "Test");
        String[] files = new String[types.length];
        String[] titles = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            // Remote and live entries get an http URL built from their type and index, and all
            // others get "t<i>.ogg". For example, playlist("remote", "live") makes index 1 the
            // live1.ogg URL that setUp treats as endless.
            files[i] = types[i].equals("remote") || types[i].equals("live") ? "http://example.invalid/" + types[i] + i + ".ogg" : "t" + i + ".ogg";
            titles[i] = "Track " + i;
        }
        // The titles array is passed twice, so each description equals its title.
        list.addTracks(files, titles, titles, types);
        return list;
    }

    private static Playlist remote(int size, Playlist.RepeatMode mode) {
        String[] types = new String[size];
        Arrays.fill(types, "remote");
        Playlist list = playlist(types);
        list.repeatMode = mode;
        return list;
    }

    /** The screens' playTrack: hand the playlist over, then send PLAY with TRACK_INDEX. */
    private void play(Playlist list, int index) {
        service.setPlaylist(list);
        // Resetting the error count lets anItemThatCannotBePlayedGivesError expect exactly 1 on
        // each of its loops.
        service.playbackErrorCount = 0;
        service.setAutoPlay(false);
        send(service.getPlayAction(), new Intent().putExtra(TRACK_INDEX, index));
    }

    private void send(String action, Intent extras) {
        // new Intent(extras) copies TRACK_INDEX or the data, and then the action and the service
        // class are set. idle(0) runs the tasks this posts, so broadcasts and state changes have
        // landed before the caller asserts.
        controller.withIntent(new Intent(extras).setAction(action).setClass(app, service.getClass())).startCommand(0, 1);
        idle(0);
    }

    private void send(String action) {
        send(action, new Intent());
    }

    private static void idle(long millis) {
        // Moves the paused main-looper clock forward and runs whatever falls due, such as the 1000
        // ms position ticks and the track completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Keeps events in the order they arrived and filters by prefix. It then clears the whole list,
     * dropped events included, so the next check sees only what came after.
     */
    private List<String> events(String... actions) {
        List<String> kept = new ArrayList<String>();
        for (String event : events) {
            for (String action : actions) {
                if (event.startsWith(action + ":")) {
                    kept.add(event);
                }
            }
        }
        events.clear();
        return kept;
    }

    private void assertPlaying(Playlist list, int index) {
        assertTrue(service.isPlaying());
        assertEquals(index, list.getCurrentIndex());
        assertSame(list.getItem(index), service.getCurrentItem());
    }

    @Test
    public void playsTrackNOfThePlaylist() {
        bind(AudioService.class);
        // Audio179061's playlist, built as the screen builds it; its tracks are assets.
        Playlist.Builder expander = new Playlist.Builder(app);
        expander.id = "Audio179061/playlist_653382_641155_179061";
        Playlist list = expander.fromResources(app, R.array.Audio179061_track_files, R.array.Audio179061_track_titles,
                R.array.Audio179061_track_descriptions, R.array.Audio179061_track_types).build();
        play(list, 1);

        // The test expects the item's text to arrive between Preparing and Playing.
        assertEquals(Arrays.asList("STATE_CHANGED:Preparing", "NOW_PLAYING_TEXT_CHANGED:Second chime", "STATE_CHANGED:Playing"),
                events("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED"));
        // The asset file name of index 1 is the item carried in the last state broadcast.
        assertEquals("chime_2.ogg", ((AudioItem) lastState.getParcelableExtra(P + "extra.CURRENT_ITEM")).uri);
        // The test expects player type 0 for an asset; the URL clip in the soundboard test expects
        // source type 1.
        assertEquals(0, lastState.getIntExtra(P + "extra.PLAYER_TYPE", -1));
        assertPlaying(list, 1);
        assertEquals("Second chime", service.getTitle());
        assertFalse(service.isStreaming());
        assertEquals(10000, service.getDuration());
        assertEquals(AudioService.PlayerState.Playing, list.playerState);

        // Two seconds give two ticks, at 1000 and 2000.
        idle(2000);
        assertEquals(2000, service.getPosition());
        assertEquals(Arrays.asList("POSITION_CHANGED:1000", "POSITION_CHANGED:2000"), events("POSITION_CHANGED"));
    }

    @Test
    public void aRemoteTrackPlaysFromItsCachedFileOnceDownloaded() throws Exception {
        bind(AudioService.class);
        Playlist list = remote(2, Playlist.RepeatMode.OFF);
        // The cache path is derived from the track's URI. An empty file at that path is enough for
        // the service to play the file, while track 1 has no file and streams.
        File cached = new File(new AudioCacheMap().createPath(list.getUri(0)));
        cached.getParentFile().mkdirs();
        cached.createNewFile();

        play(list, 0);
        assertPlaying(list, 0);
        assertFalse(service.isStreaming());
        assertEquals(DataSource.toDataSource(cached.getPath()), shadowOf(service.mediaPlayer.player).getDataSource());
        play(list, 1);
        assertPlaying(list, 1);
        assertTrue(service.isStreaming());
    }

    @Test
    public void pausesResumesAndStops() {
        bind(AudioService.class);
        Playlist list = remote(2, Playlist.RepeatMode.OFF);
        play(list, 0);
        idle(3000);
        events.clear();

        send(service.getPauseAction());
        // While paused, the 2000 ms idle must not move the position off 3000.
        idle(2000);
        assertTrue(service.isPaused());
        assertEquals(3000, service.getPosition());

        // Play on the paused track (the row's "resume") continues where it was.
        play(list, 0);
        assertPlaying(list, 0);
        assertEquals(3000, service.getPosition());

        // Stop clears the track, reports position -1 and sends an empty now-playing text.
        send(service.getStopAction());
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(Arrays.asList("STATE_CHANGED:Paused", "STATE_CHANGED:Playing", "STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"),
                events("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED"));
    }

    @Test
    public void nextAndPreviousFollowTheRepeatModeToTheEndOfTheList() {
        bind(AudioService.class);
        Playlist off = remote(3, Playlist.RepeatMode.OFF);
        play(off, 0);
        // With repeat OFF, previous on index 0 stays on 0.
        send(service.getPreviousAction());
        assertPlaying(off, 0);
        send(service.getNextAction());
        send(service.getNextAction());
        assertPlaying(off, 2);
        events.clear();
        // Next past the last track with OFF stops playback and resets the playlist index to -1.
        send(service.getNextAction());
        assertTrue(service.isStopped());
        assertEquals(-1, off.getCurrentIndex());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), events("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED"));

        Playlist all = remote(3, Playlist.RepeatMode.ALL_TRACKS);
        play(all, 2);
        // ALL_TRACKS wraps both ways: next goes from 2 to 0, and previous goes from 0 back to 2.
        send(service.getNextAction());
        assertPlaying(all, 0);
        send(service.getPreviousAction());
        assertPlaying(all, 2);

        Playlist one = remote(3, Playlist.RepeatMode.OFF);
        play(one, 2);
        // Set through the service after play. Even with ONE_TRACK, next still advances and wraps
        // from 2 to 0.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getNextAction());
        assertPlaying(one, 0);
    }

    @Test
    public void completionFollowsRepeatAndShuffle() {
        bind(AudioService.class);
        Playlist one = remote(2, Playlist.RepeatMode.ONE_TRACK);
        play(one, 1);
        Object first = service.mediaPlayer;
        // At completion ONE_TRACK restarts the same index on a new player object, so the position
        // is back under 1000.
        idle(10000);
        assertPlaying(one, 1);
        assertNotSame(first, service.mediaPlayer);
        assertTrue(service.getPosition() < 1000);

        Playlist all = remote(2, Playlist.RepeatMode.ALL_TRACKS);
        play(all, 1);
        idle(10000);
        assertPlaying(all, 0);

        Playlist off = remote(2, Playlist.RepeatMode.OFF);
        play(off, 0);
        idle(10000);
        assertPlaying(off, 1);
        events.clear();
        // With OFF, the end of the last track stops playback, just as next does.
        idle(10000);
        assertTrue(service.isStopped());
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped", "NOW_PLAYING_TEXT_CHANGED:"), events("STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED"));

        Playlist shuffled = remote(5, Playlist.RepeatMode.OFF);
        shuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The current index is set before shuffle. The loop expects each 10-second completion to
        // walk order from its position 1 onward.
        shuffled.setCurrentIndex(2);
        shuffled.shuffle();
        play(shuffled, 2);
        for (int step = 1; step < 5; step++) {
            idle(10000);
            assertPlaying(shuffled, shuffled.order.get(step));
        }
    }

    @Test
    public void seeksWhereTheTrackHasAnEnd() {
        bind(AudioService.class);
        Playlist list = playlist("remote", "live");
        play(list, 0);
        events.clear();
        // Called directly rather than by intent; idle(0) delivers the single POSITION_CHANGED at
        // 4000.
        service.seekTo(4000);
        idle(0);
        assertEquals(4000, service.getPosition());
        assertEquals(Arrays.asList("POSITION_CHANGED:4000"), events("POSITION_CHANGED"));

        play(list, 1);
        assertPlaying(list, 1);
        events.clear();
        // On the endless stream the seek is dropped: the position stays below 4000 and no position
        // broadcast is sent.
        service.seekTo(4000);
        idle(0);
        assertTrue(service.getPosition() < 4000);
        assertEquals(Arrays.asList(), events("POSITION_CHANGED"));
    }

    @Test
    public void anItemThatCannotBePlayedGivesError() {
        bind(AudioService.class);
        // No such asset, a playlist entry, and a stream that fails while it plays.
        Playlist list = playlist("asset", "playlist", "remote");
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(10000, 0);
        // This override for the remote URL raises an error 500 ms into the track, which the
        // idle(1000) below passes.
        failing.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(list.getUri(2)), failing);

        for (int index = 0; index < 3; index++) {
            play(list, index);
            idle(1000);
            // All three kinds of failure, a missing asset, a playlist entry and a stream error,
            // end stopped with "Unable to play Track <i>" and a count of 1.
            assertTrue(service.isStopped());
            assertEquals("ERROR:Unable to play Track " + index, events("ERROR").get(0));
            assertEquals(1, service.playbackErrorCount);
        }
    }

    @Test
    public void soundboardTakesEachOfItsActions() {
        bind(SoundboardService.class);
        String action = P + "soundboard.action.";
        Playlist clips = remote(3, Playlist.RepeatMode.OFF);
        service.setPlaylist(clips);

        send(action + "PLAY", new Intent().putExtra(TRACK_INDEX, 1));
        assertPlaying(clips, 1);
        idle(3000);
        assertEquals(3000, service.getPosition());
        Object player = service.mediaPlayer;
        // Tapping the clip that is playing restarts it.
        send(action + "PLAY", new Intent().putExtra(TRACK_INDEX, 1));
        assertSame(player, service.mediaPlayer);
        assertEquals(0, service.getPosition());
        assertPlaying(clips, 1);

        send(action + "PAUSE");
        assertTrue(service.isPaused());
        // PLAY_IF_PAUSED resumes only when its index matches the paused clip: index 0 is ignored,
        // and index 1 resumes.
        send(action + "PLAY_IF_PAUSED", new Intent().putExtra(TRACK_INDEX, 0));
        assertTrue(service.isPaused());
        send(action + "PLAY_IF_PAUSED", new Intent().putExtra(TRACK_INDEX, 1));
        assertPlaying(clips, 1);
        send(action + "PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        send(action + "SKIP");
        assertPlaying(clips, 2);
        send(action + "REWIND");
        assertPlaying(clips, 1);
        send(action + "STOP");
        assertTrue(service.isStopped());

        // A URL clip plays from the intent's data, and its title is the last path segment.
        send(action + "URL", new Intent().setData(Uri.parse("http://example.invalid/clips/bell.ogg")));
        assertTrue(service.isPlaying());
        assertEquals("bell.ogg", service.getTitle());
        // A clip plays once: at its end the soundboard stops.
        idle(10000);
        assertTrue(service.isStopped());
        assertEquals(1, service.getSourceType());
        // Scans everything recorded since setUp, so the soundboard must never have sent an error,
        // position or track broadcast during this test.
        assertEquals(Arrays.asList(), events("ERROR", "POSITION_CHANGED", "TRACK_CHANGED"));
    }
}
