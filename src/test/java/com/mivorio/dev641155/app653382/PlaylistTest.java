/*
 * Tests Playlist's JSON save and load through PlaylistLoader, the expansion of playlist entries
 * through Expander, the isExpandable check, and how advance and previous move the current index
 * under each repeat and shuffle mode. Most tests start from a playlist built by the static helper.
 * The loader tests write and read files in the Robolectric application's private storage. Each
 * test builds its own playlist, so tests share only the files they write.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class PlaylistTest {
    /**
     * The Robolectric application, configured as MivorioApplication, supplies the resources and
     * the private file storage that the loader and expansion tests use.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of asset items in which item i has uri "t<i>.ogg", title "T<i>" and
     * description "D<i>", so item 3's description is "D3", as checked after the round trip.
     */
    private static Playlist playlist(int tracks) {
        Playlist playlist = new Playlist("Audio179061/test", "Test");
        for (int i = 0; i < tracks; i++) {
            playlist.add(new AudioItem("t" + i + ".ogg", "T" + i, "D" + i, AudioItem.ItemType.ASSET));
        }
        return playlist;
    }

    @Test
    public void jsonRoundTripKeepsEveryFieldTheIndexAndTheShuffleOrder() throws IOException {
        // Every string field, both modes, the player state, two items' extra fields, the index and
        // a shuffle are set before saving, so a field lost by save or load fails one of the checks
        // below.
        Playlist saved = playlist(4);
        saved.author = "a";
        saved.description = "d";
        saved.imageUrl = "http://localhost/i.png";
        saved.link = "http://localhost/";
        saved.category = "c";
        saved.copyright = "(c)";
        saved.album = "al";
        saved.year = "2001";
        saved.className = "x.Y";
        saved.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        saved.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        saved.playerState = AudioService.PlayerState.Paused;
        saved.getItem(1).artist = "ar";
        saved.getItem(1).remix = "rx";
        saved.getItem(3).type = AudioItem.ItemType.LIVE;
        saved.setCurrentIndex(2);
        saved.shuffle();
        // The loaded timestamp must fall between this moment, taken before saving, and the clock
        // read at the check after loading.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(saved).save(app, "round.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "round.json");
        Playlist loaded = loader.toPlaylist(app);
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.title, loaded.title);
        // The ten string fields are joined into one comparison; folder is never set here, so it
        // compares whatever both sides hold.
        assertEquals(
                saved.author + saved.description + saved.imageUrl + saved.link + saved.category + saved.copyright
                        + saved.album + saved.year + saved.folder + saved.className,
                loaded.author + loaded.description + loaded.imageUrl + loaded.link + loaded.category + loaded.copyright
                        + loaded.album + loaded.year + loaded.folder + loaded.className);
        assertEquals(saved.repeatMode, loaded.repeatMode);
        assertEquals(saved.shuffleMode, loaded.shuffleMode);
        assertEquals(saved.playerState, loaded.playerState);
        assertEquals(2, loaded.getCurrentIndex());
        // The order made by shuffle() must come back, not just the items.
        assertTrue(loaded.isSameOrder(saved));
        assertEquals("ar", loaded.getItem(1).artist);
        assertEquals("rx", loaded.getItem(1).remix);
        // Album was never set on item 1 and must load as null, not as an empty string.
        assertNull(loaded.getItem(1).album);
        assertEquals("D3", loaded.getItem(3).description);
        assertTrue(loaded.getItem(3).type.isLive());
    }

    @Test
    public void loadingAMissingOrMalformedFileFails() throws IOException {
        try {
            // A file that was never written must surface as FileNotFoundException.
            new Playlist.PlaylistLoader().load(app, "missing.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
        // Mode 0 is Context.MODE_PRIVATE; the file holds a JSON object with a timestamp and
        // nothing else.
        FileOutputStream out = app.openFileOutput("bad.json", 0);
        out.write("{\"timestamp\": 1}".getBytes("UTF-8"));
        out.close();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.load(app, "bad.json");
            fail();
        }
        catch (FileNotFoundException unexpected) {
            fail();
        }
        catch (IOException expected) {
            assertTrue(loader.hasFailed());
        }
    }

    private static String[] array(Resources res, String name) {
        // The resource name is "Audio179054_track_<name>", so this reads the 179054 screen's
        // arrays, such as the files array for "files".
        return res.getStringArray(res.getIdentifier("Audio179054_track_" + name, "array", "com.mivorio.dev641155.app653382"));
    }

    @Test
    public void expandingReplacesAPlaylistEntryByTheTracksOfItsM3uAsset() {
        Resources res = app.getResources();
        // The expected five uris show that the playlist-typed entry is replaced by the tracks it
        // lists: four bell assets and one remote URL, with the remote one typed REMOTE.
        Playlist playlist = new Playlist.Expander("Audio179054/playlist", "Bells")
                .expand(array(res, "files"), array(res, "titles"), array(res, "descriptions"), array(res, "types")).build();
        List<String> uris = new ArrayList<String>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getItem(i).uri);
        }
        assertEquals("[bell_1.ogg, bell_2.ogg, bell_3.ogg, bell_4.ogg, http://localhost:8080/Audio179054/bell_5.ogg]",
                uris.toString());
        AudioItem fromList = playlist.getItem(2);
        assertEquals("Door bell", fromList.title);
        assertEquals("From the bell list.", fromList.description);
        assertTrue(fromList.isAsset());
        assertEquals(AudioItem.ItemType.REMOTE, playlist.getItem(4).type);
    }

    @Test
    public void aCancelledOrFailedExpansionBuildsNothing() {
        Playlist.Expander cancelled = new Playlist.Expander("Audio179054/playlist", null);
        // Cancelling before expand makes build return null even for a plain track entry.
        cancelled.cancel();
        assertNull(cancelled.expand(new String[] {"bell_1.ogg"}, null, null, null).build());
        assertTrue(cancelled.isCancelled());

        Playlist.Expander failed = new Playlist.Expander("Audio179054/playlist", null);
        // A single playlist-typed entry whose expansion fails also makes build return null and
        // leaves the expander not running.
        assertNull(failed.expand(new String[] {"none.m3u"}, null, null, new String[] {"playlist"}).build());
        assertFalse(failed.isRunning());
    }

    @Test
    public void aPlaylistIsExpandableWhenAnEntryIsAPlaylistFile() {
        // The 179054 arrays hold a playlist-typed entry and the 179061 arrays hold none.
        assertTrue(Playlist.isExpandable(app, R.array.Audio179054_track_types, R.array.Audio179054_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio179061_track_types, R.array.Audio179061_track_files));
    }

    @Test
    public void advanceAtTheEndFollowsTheRepeatMode() {
        Playlist playlist = playlist(3);
        // Trace for three tracks. A fresh playlist's manual advance lands on 0. With the default
        // repeat mode, a completed advance at 2 gives -1. Under ONE_TRACK, a completed advance at
        // 2 stays on 2, but a manual one wraps to 0. Under ALL_TRACKS, a completed advance at 2
        // wraps to 0.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(2, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousWrapsOnlyUnderAllTracks() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(1);
        // Previous steps 1 to 0, stays at 0 under the default repeat mode, and wraps from 0 to 2
        // only under ALL_TRACKS.
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(4);
        playlist.shuffle();
        List<Integer> played = new ArrayList<Integer>();
        // The loop starts at 4, the current track, and follows each completed advance until -1
        // ends play. Six entries that are all distinct mean each track was visited exactly once.
        for (int index = 4; index != -1; index = playlist.getCurrentIndex()) {
            played.add(index);
            playlist.advance(Playlist.AdvanceReason.COMPLETED);
        }
        assertEquals(6, played.size());
        assertEquals(6, new java.util.HashSet<Integer>(played).size());
        // Previous from the fourth track played must return to the third one played, so previous
        // follows the shuffle order, not the list order.
        playlist.setCurrentIndex(played.get(3));
        playlist.previous();
        assertEquals(played.get(2).intValue(), playlist.getCurrentIndex());
    }
}
