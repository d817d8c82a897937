/*
 * Tests SetRingtoneService by starting it with the same intent extras the app's screens use. A
 * local loopback HTTP server serves one track, and a registered receiver records the suffix of
 * each action the service broadcasts. Each request goes through setSound, which runs the service's
 * work on the test thread and then drains the main looper so the broadcasts reach the receiver.
 * The tests then check the broadcast list, the default sound URI in RingtoneManager and the
 * matching MediaStore row. setUp must register the receiver and start the server before any
 * setSound call, and tearDown stops the server after each test.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix ends in a dot, so extras and actions are built by appending a bare name, and the
     * receiver cuts it off again. For example, "...SetRingtoneService.ERROR" is recorded as
     * "ERROR".
     */
    private static final String SERVICE = "com.mivorio.dev641155.app653382.SetRingtoneService.";
    /**
     * BEEP is what the server sends for beep.ogg. HUM is never served; it is only written to the
     * cache, so the notification case can succeed only by reading the cached copy.
     */
    private static final byte[] BEEP = { 4, 5, 6, 7 };
    private static final byte[] HUM = { 8, 9 };

    /**
     * Filled by the receiver on the main looper. JUnit builds a fresh instance for each test, so
     * every test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<String>();
    private Application app;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The screens' SetRingtoneReceiver filter.
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Stores only the suffix, so assertions compare plain names such as
                // "RINGTONE_SET".
                broadcasts.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only this path has a handler, so a request for /tones/missing.ogg matches no context and
        // gets an error status instead of a track.
        server.createContext("/tones/beep.ogg", exchange -> {
            // The declared length equals the body, 4 bytes, so the download ends exactly after the
            // track.
            exchange.sendResponseHeaders(200, BEEP.length);
            exchange.getResponseBody().write(BEEP);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops at once, and the next test creates a new server on a new port.
        server.stop(0);
    }

    /** Starts the service as the screens do, and runs the request it received. */
    private void setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", item);
        intent.putExtra(SERVICE + "AUDIO_FOLDER", folder);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        app.startService(intent);
        // Robolectric only records the started intent and does not run the service, so the test
        // runs it by hand with the same intent.
        Intent started = shadowOf(app).getNextStartedService();
        // Fails unless the manifest declares the service for this intent, which is what lets the
        // screens start it.
        assertNotNull(app.getPackageManager().resolveService(started, 0));
        ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, started).create();
        // Called directly so the whole request finishes before setSound returns; destroy then ends
        // the service's lifecycle.
        service.get().onHandleIntent(started);
        service.destroy();
        // Broadcasts are queued on the main looper; without this idle, the list would still be
        // empty when the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The default of the type is a MediaStore row flagged as that type, whose file in the type's folder holds the track. */
    private void assertDefault(int type, String flag, String folder, byte[] track) throws Exception {
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        assertNotNull(uri);
        // Asks for the file path and the type's flag column. Column 0 is the path and column 1 is
        // the flag, which must be 1.
        try (Cursor row = app.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA, flag }, null, null, null)) {
            assertTrue(row.moveToFirst());
            File file = new File(row.getString(0));
            // For example, TYPE_RINGTONE must land in external storage's Ringtones directory, not
            // in the cache or assets folder.
            assertEquals(new File(Environment.getExternalStorageDirectory(), folder), file.getParentFile());
            assertArrayEquals(track, Files.readAllBytes(file.toPath()));
            assertEquals(1, row.getInt(1));
        }
    }

    @Test
    public void setsAnAssetARemoteFileAndACachedCopyAsTheirSounds() throws Exception {
        setSound(new AudioItem("bell_1.ogg", "Bell", "", AudioItem.ItemType.ASSET), "Audio179054",
                RingtoneManager.TYPE_RINGTONE);
        setSound(new AudioItem(base + "/tones/beep.ogg", "Beep", "", AudioItem.ItemType.REMOTE), "Audio179054",
                RingtoneManager.TYPE_ALARM);
        // Not on the server, but downloaded by AudioCacheService.
        String hum = base + "/tones/hum.ogg";
        // Puts the file where AudioCacheMap maps this URL, creating missing parent directories
        // first, so the service finds it without any network request.
        File cached = new File(new AudioCacheMap().createPath(hum));
        cached.getParentFile().mkdirs();
        Files.write(cached.toPath(), HUM);
        setSound(new AudioItem(hum, "Hum", "", AudioItem.ItemType.REMOTE), "Audio179054", RingtoneManager.TYPE_NOTIFICATION);

        // Three successes in the same order as the three requests, and no ERROR.
        assertEquals(Arrays.asList("RINGTONE_SET", "RINGTONE_SET", "RINGTONE_SET"), broadcasts);
        assertDefault(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, Environment.DIRECTORY_RINGTONES,
                Files.readAllBytes(new File("src/main/assets/Audio179054/bell_1.ogg").toPath()));
        assertDefault(RingtoneManager.TYPE_ALARM, MediaStore.Audio.Media.IS_ALARM, Environment.DIRECTORY_ALARMS, BEEP);
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.Media.IS_NOTIFICATION,
                Environment.DIRECTORY_NOTIFICATIONS, HUM);
    }

    @Test
    public void missingSourceReportsErrorAndLeavesTheDefault() {
        // Any prior default works; the test only checks that failures leave it unchanged.
        Uri before = Uri.parse("content://media/external/audio/media/9");
        RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION, before);
        // No asset with this name exists, so the asset branch fails.
        setSound(new AudioItem("none.ogg", "None", "", AudioItem.ItemType.ASSET), "Audio179054",
                RingtoneManager.TYPE_NOTIFICATION);
        // The server has no handler for this path, so the remote branch fails as well.
        setSound(new AudioItem(base + "/tones/missing.ogg", "Missing", "", AudioItem.ItemType.REMOTE), "Audio179054",
                RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts);
        assertEquals(before, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // A failed request must not leave a MediaStore row behind, so the table is still empty.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }
}
