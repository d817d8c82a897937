/*
 * Each parameter row names one manager by its screen number and gives its IntentService class, its
 * static playlist setter and getter, and its status reader. Every test then runs the same jobs
 * against that manager. run queues intents in order on a fresh service and drains its worker
 * looper, so a CANCEL queued before a LOAD or EXPAND acts on that job. Results are checked three
 * ways: through the last broadcast in the shadow application, through the stored status, and
 * through the playlist the getter returns. Files go into the app's files directory under a name
 * for each manager.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

/** The nine playlist managers' jobs, started with the intents the screens send. */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class PlaylistManagerTest {
    private static final String APP = "com.mivorio.dev641155.app653382.";
    private static final String EXTRA = APP + "PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> managers() {
        // There are nine rows, and the first element of each is the name the runner shows. Some
        // managers expose getStatus or setPlaylist instead of readStatus or setCurrentPlaylist, so
        // the method references smooth over those names.
        return Arrays.asList(new Object[][] {
            manager("179048", Audio179048_PlaylistManager.class, Audio179048_PlaylistManager::setCurrentPlaylist,
                    Audio179048_PlaylistManager::getCurrentPlaylist, Audio179048_PlaylistManager::readStatus),
            manager("179049", Audio179049_PlaylistManager.class, Audio179049_PlaylistManager::setCurrentPlaylist,
                    Audio179049_PlaylistManager::getCurrentPlaylist, Audio179049_PlaylistManager::getStatus),
            manager("179054", Audio179054_PlaylistManager.class, Audio179054_PlaylistManager::setCurrentPlaylist,
                    Audio179054_PlaylistManager::getCurrentPlaylist, Audio179054_PlaylistManager::readStatus),
            manager("179061", Audio179061_PlaylistManager.class, Audio179061_PlaylistManager::setCurrentPlaylist,
                    Audio179061_PlaylistManager::getCurrentPlaylist, Audio179061_PlaylistManager::readStatus),
            manager("179066", Audio179066_PlaylistManager.class, Audio179066_PlaylistManager::setCurrentPlaylist,
                    Audio179066_PlaylistManager::getCurrentPlaylist, Audio179066_PlaylistManager::getStatus),
            manager("179070", Audio179070_PlaylistManager.class, Audio179070_PlaylistManager::setCurrentPlaylist,
                    Audio179070_PlaylistManager::getCurrentPlaylist, Audio179070_PlaylistManager::getStatus),
            manager("179078", Audio179078_PlaylistManager.class, Audio179078_PlaylistManager::setPlaylist,
                    Audio179078_PlaylistManager::getPlaylist, Audio179078_PlaylistManager::getStatus),
            manager("198380", Audio198380_PlaylistManager.class, Audio198380_PlaylistManager::setCurrentPlaylist,
                    Audio198380_PlaylistManager::getCurrentPlaylist, Audio198380_PlaylistManager::readStatus),
            manager("198382", Audio198382_PlaylistManager.class, Audio198382_PlaylistManager::setPlaylist,
                    Audio198382_PlaylistManager::getPlaylist, Audio198382_PlaylistManager::readStatus),
        });
    }

    /**
     * Packs one parameter row in the order the constructor takes.
     */
    private static Object[] manager(String n, Class<? extends IntentService> type, Consumer<Playlist> setter,
            Supplier<Playlist> getter, Function<ContextWrapper, PlaylistStatus> status) {
        return new Object[] {n, type, setter, getter, status};
    }

    private final String n;
    private final Class<? extends IntentService> type;
    private final Consumer<Playlist> setPlaylist;
    private final Supplier<Playlist> getPlaylist;
    private final Function<ContextWrapper, PlaylistStatus> readStatus;
    private final Application app = RuntimeEnvironment.getApplication();
    private final String fileName;

    public PlaylistManagerTest(String n, Class<? extends IntentService> type, Consumer<Playlist> setter,
            Supplier<Playlist> getter, Function<ContextWrapper, PlaylistStatus> status) {
        this.n = n;
        this.type = type;
        this.setPlaylist = setter;
        this.getPlaylist = getter;
        this.readStatus = status;
        // For example, manager "179048" reads and writes Audio179048_playlist.json.
        this.fileName = "Audio" + n + "_playlist.json";
    }

    private Intent intent(String action) {
        // The action name includes the manager's screen number, as in
        // ...Audio179048.PlaylistManager.action.LOAD.
        return new Intent(APP + "Audio" + n + ".PlaylistManager.action." + action, null, app, type);
    }

    private Intent load(long maxAgeMillis) {
        Intent intent = intent("LOAD");
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // The maximum age is a long extra in milliseconds. Files older than this are expected to
        // come back STALE.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis);
        return intent;
    }

    private int array(String part) {
        // Looks up the arrays by name for this manager, such as Audio179048_track_files;
        // getIdentifier returns 0 if none exists.
        return app.getResources().getIdentifier("Audio" + n + "_track_" + part, "array", app.getPackageName());
    }

    /** As the screens' expandPlaylist: seed the manager with an empty template, ask to expand and save. */
    private Intent expand() {
        Playlist.Builder template = new Playlist.Builder(app);
        // The test later expects folder to equal the part of this id before the slash, "Audio<n>".
        template.id = "Audio" + n + "/playlist_653382_641155_" + n;
        template.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        template.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        template.className = APP + "Audio" + n;
        // The manager expands from the playlist it holds, so the template has to be set before
        // EXPAND runs.
        setPlaylist.accept(template.build());
        Intent intent = intent("EXPAND");
        intent.putExtra(EXTRA + "FILES_RES_ID", array("files"));
        intent.putExtra(EXTRA + "TITLES_RES_ID", array("titles"));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"));
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // With saving turned on, a single run sends PLAYLIST_EXPANDED followed by PLAYLIST_SAVED.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /** Starts the intents on one manager, as startService does, and waits for its worker thread. */
    private void run(Intent... intents) {
        // The service is created without an intent. Each intent then gets its own start id, 1, 2,
        // and so on, and queues in the order given.
        ServiceController<? extends IntentService> controller = Robolectric.buildService(type).create();
        for (int i = 0; i < intents.length; i++) {
            controller.withIntent(intents[i]).startCommand(0, i + 1);
        }
        // The IntentService keeps its worker looper in a private field, so it is read by
        // reflection and idled until the queued jobs have all run.
        Looper looper = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
        shadowOf(looper).idle();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws if nothing has been broadcast yet.
        return sent.get(sent.size() - 1);
    }

    private String broadcast(String name) {
        return APP + "Audio" + n + ".PlaylistManager.broadcast." + name;
    }

    private void assertNotLoaded(PlaylistStatus expected) {
        assertEquals(broadcast("PLAYLIST_NOT_LOADED"), lastBroadcast().getAction());
        // The broadcast carries the status as its enum name, while readStatus returns the status
        // the manager stored in the context.
        assertEquals(expected.name(), lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(expected, readStatus.apply(app));
    }

    @Test
    public void loadOfAMissingFileIsNotLoaded() {
        // 86400000 ms is one day. No file exists yet, so the result is NOT_FOUND whatever the age
        // limit.
        run(load(86400000L));
        assertNotLoaded(PlaylistStatus.NOT_FOUND);
    }

    @Test
    public void expandBuildsFromTheArraysAndSavesAndLoadReadsItBack() {
        run(expand());
        Playlist expanded = getPlaylist.get();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Expanding and saving send two broadcasts, so EXPANDED is the second-to-last one.
        assertEquals(broadcast("PLAYLIST_EXPANDED"), sent.get(sent.size() - 2).getAction());
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        assertTrue(new File(app.getFilesDir(), fileName).isFile());

        Resources res = app.getResources();
        String[] files = res.getStringArray(array("files"));
        assertEquals(files[0], expanded.getItem(0).uri);
        assertEquals(res.getStringArray(array("titles"))[0], expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isAsset());
        // Entries can expand into more tracks than the arrays list, so the check is at least as
        // many, and no PLAYLIST item may remain.
        assertTrue(expanded.size() >= files.length);
        for (int i = 0; i < expanded.size(); i++) {
            assertFalse(expanded.getItem(i).type == AudioItem.ItemType.PLAYLIST);
        }
        assertEquals("Audio" + n, expanded.folder);
        assertEquals(APP + "Audio" + n, expanded.className);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.repeatMode);

        // Clearing the in-memory playlist makes the next run's LOAD read it back from the saved
        // file.
        setPlaylist.accept(null);
        run(load(86400000L));
        assertEquals(broadcast("PLAYLIST_LOADED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.FRESH, readStatus.apply(app));
        Playlist loaded = getPlaylist.get();
        assertEquals(expanded.id, loaded.id);
        assertTrue(loaded.isSameOrder(expanded));
    }

    @Test
    public void loadOfAFileOlderThanTheMaxAgeIsNotLoaded() throws InterruptedException {
        run(expand());
        // Sleeping 20 ms against a 5 ms limit makes the saved file too old, so the load reports
        // STALE.
        Thread.sleep(20);
        run(load(5));
        assertNotLoaded(PlaylistStatus.STALE);
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws Exception {
        Playlist playlist = new Playlist.Builder(app)
                .fromResources(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        setPlaylist.accept(playlist);
        Intent save = intent("SAVE");
        save.putExtra(EXTRA + "FILENAME", fileName);
        run(save);
        assertEquals(broadcast("PLAYLIST_SAVED"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.SAVED, readStatus.apply(app));
        // Reads the file back on its own with PlaylistLoader instead of the manager, to check what
        // SAVE actually wrote.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, fileName);
        assertTrue(loader.toPlaylist(app).isSameOrder(playlist));
    }

    @Test
    public void cancelStopsTheLoadThatFollowsIt() {
        // CANCEL is queued ahead of the LOAD, so the load is expected to end with an ERROR
        // broadcast whose status is CANCELLED_LOADING.
        run(intent("CANCEL"), load(0));
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, readStatus.apply(app));
    }

    @Test
    public void cancelStopsTheExpandThatFollowsIt() {
        run(intent("CANCEL"), expand());
        // Only one broadcast is sent in total, so the cancelled expand must send neither EXPANDED
        // nor SAVED.
        assertEquals(1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(broadcast("ERROR"), lastBroadcast().getAction());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), lastBroadcast().getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, readStatus.apply(app));
    }
}
