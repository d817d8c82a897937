package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev641155.app653382.";
    /**
     * Not real audio; only its length is checked, so one copy of it is the expected file size.
     */
    private static final byte[] BODY = "RIFF-not-really-audio".getBytes();

    private HttpServer server;
    /**
     * Blocks the /slow handler mid-body; tearDown opens it so a stuck handler ends before the
     * server stops.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private AudioCacheService cache;
    /**
     * Every status the cache reports, in the order reported.
     */
    private final List<CacheItem.Status> statuses = new ArrayList<CacheItem.Status>();

    @Before
    public void setUp() throws Exception {
        // Set before the service is created, so the service sees mounted external storage from the
        // start.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    String path = exchange.getRequestURI().getPath();
                    boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
                    exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
                    // Length 0 makes HttpServer send the body chunked, so the /slow handler can
                    // write in two parts.
                    exchange.sendResponseHeaders(path.startsWith("/missing") || !audio ? 404 : 200, 0);
                    OutputStream out = exchange.getResponseBody();
                    out.write(BODY);
                    // The first half is flushed so the client starts reading, and the download can
                    // be seen as DOWNLOADING while the handler waits up to 10 s.
                    if (path.startsWith("/slow")) {
                        out.flush();
                        release.await(10, TimeUnit.SECONDS);
                        out.write(BODY);
                    }
                    out.close();
                } catch (Exception ignored) {
                    // the client went away
                }
            }
        });
        server.start();
        // Created but not started; the tests feed commands straight into onStartCommand.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        cache.setListener(new AudioCache.Listener() {
            @Override
            public void onStatusChanged(String fromUri, CacheItem.Status status) {
                statuses.add(status);
            }
        });
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String extra, String value) {
        // The action and the extra name are both prefixed with the package; the start id is 1.
        cache.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra." + extra, value), 0, 1);
    }

    /** Runs the next service the cache started, as the system would. */
    private Service runStarted(Class<? extends Service> type) {
        // Robolectric only records startService calls. This takes the next one, checks its class,
        // then creates that service with the intent and runs one start command, returning the
        // running instance.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private void await(Callable<Boolean> done) throws Exception {
        // Checks every 10 ms for up to 10 s; idling the main looper on each pass delivers what
        // background threads posted or broadcast.
        for (long end = System.currentTimeMillis() + 10000; !done.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private void awaitStatus(final String uri, final CacheItem.Status status) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.getStatus(uri) == status;
            }
        });
    }

    private void awaitBroadcast(final String action) throws Exception {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
                    if (action.equals(sent.getAction())) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /** An empty file at the uri's cache path, with the uri marked as downloaded to it. */
    private File cachedCopy(String uri) throws Exception {
        // Marks the entry as if a download had finished, without running FileDownloader.
        File file = new File(cache.createPath(uri));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        cache.setPath(uri, file.getPath());
        cache.setDownloaded(uri, true);
        return file;
    }

    @Test
    public void downloadsARemoteTrackIntoTheCache() throws Exception {
        String uri = url("/tracks/one.mp3");
        command("DOWNLOAD", "FROM_URI", uri);
        // QUEUED as soon as the command is handled, before any downloader runs.
        assertEquals(CacheItem.Status.QUEUED, cache.getStatus(uri));
        runStarted(FileDownloader.class);
        awaitStatus(uri, CacheItem.Status.DOWNLOADED);

        // The second status reported is DOWNLOADING.
        assertEquals(CacheItem.Status.DOWNLOADING, statuses.get(1));
        assertTrue(cache.getItem(uri).downloaded);
        File file = new File(cache.getPath(uri));
        assertEquals(new File(cache.getCachePath()), file.getParentFile());
        // The path is not /slow, so exactly one BODY arrives.
        assertEquals(BODY.length, file.length());
    }

    @Test
    public void cancelsTheDownloadInProgress() throws Exception {
        String uri = url("/slow.mp3");
        // true means the download was queued.
        assertTrue(cache.download(uri, false, false));
        Service downloader = runStarted(FileDownloader.class);
        awaitStatus(uri, CacheItem.Status.DOWNLOADING);

        cache.cancelDownload(uri);
        // A cancel is sent as a start of FileDownloader with the CANCEL action. The test hands it
        // to the running downloader with start id 2, then opens the latch so the blocked read
        // returns.
        Intent cancel = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
        downloader.onStartCommand(cancel, 0, 2);
        release.countDown();
        awaitStatus(uri, CacheItem.Status.CANCELLED);

        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getPath(uri)).exists());
        // Neither the finished file nor its .part file remains after a cancel.
        assertFalse(new File(cache.getPath(uri) + ".part").exists());
    }

    @Test
    public void deletesACachedCopy() throws Exception {
        String uri = url("/tracks/two.mp3");
        File file = cachedCopy(uri);

        command("DELETE", "FROM_URI", uri);
        // After a delete the entry stays, with status READY, not NONE.
        awaitStatus(uri, CacheItem.Status.READY);
        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void aDeleteThatEndsAfterDestroyIsStillReported() throws Exception {
        String uri = url("/tracks/four.mp3");
        File file = cachedCopy(uri);

        command("DELETE", "FROM_URI", uri);
        // The service is destroyed while the delete is still running; the DELETED broadcast must
        // still arrive.
        cache.onDestroy();
        awaitBroadcast(P + "AudioCache.broadcast.DELETED");
        assertFalse(file.exists());
    }

    @Test
    public void aRefusedTypeOrAnErrorStatusIsAnError() throws Exception {
        // /page.html comes back 200 but as text/html, a refused type; /missing.mp3 comes back 404.
        // Both must end in ERROR with no file.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = url(path);
            cache.download(uri, false, false);
            runStarted(FileDownloader.class);
            awaitStatus(uri, CacheItem.Status.ERROR);
            assertFalse(cache.isCached(uri));
            assertFalse(new File(cache.getPath(uri)).exists());
        }
    }

    @Test
    public void theIndexSurvivesASaveAndALoad() throws Exception {
        final String uri = url("/tracks/three.mp3");
        // The path does not need to exist; the index stores it as a string.
        cache.setPath(uri, "/cache/three.mp3");
        cache.setDownloaded(uri, true);
        cache.setStatus(uri, CacheItem.Status.DOWNLOADED);
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        runStarted(AudioCacheSaver.class);
        awaitBroadcast(P + "AudioCacheSaver.broadcast.SAVED");

        // A fresh service with an empty index, so anything found afterwards came from the saved
        // file.
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        runStarted(AudioCacheLoader.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cache.hasItem(uri);
            }
        });
        assertEquals("/cache/three.mp3", cache.getPath(uri));
        // Holds although nothing exists at /cache/three.mp3, so isCached here follows the loaded
        // downloaded flag.
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
    }

    @Test
    public void aMissingIndexLoadsEmpty() throws Exception {
        // Loading a file that does not exist must clear this entry, which shows the load replaced
        // the index.
        cache.setStatus("x", CacheItem.Status.QUEUED);
        cache.switchCache("none.dat");
        runStarted(AudioCacheLoader.class);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !cache.hasItem("x");
            }
        });
    }

    @Test
    public void statusRules() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        // setDownloaded and setProgress alone do not create an item: hasItem is false, the path is
        // "" and the status is NONE.
        map.setDownloaded("a", true);
        map.setProgress("a", 5);
        assertFalse(map.hasItem("a"));
        assertEquals("", map.getPath("a"));
        assertEquals(CacheItem.Status.NONE, map.getStatus("a"));
        // setPath creates "a", and setStatus creates "b" with an empty path.
        map.setPath("a", "/p/a.mp3");
        map.setStatus("b", CacheItem.Status.READY);
        assertTrue(map.hasItem("a") && map.hasItem("b"));
        assertEquals("", map.getPath("b"));

        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start of what was written.
        parcel.setDataPosition(0);
        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        assertEquals("/p/a.mp3", copy.getPath("a"));
        assertEquals(CacheItem.Status.READY, copy.getStatus("b"));

        // The service: an action-less start is ignored, a QUEUED item is not cancelled, a
        // cached entry whose file is gone is reset without a delete, and a present one is served.
        cache.onStartCommand(new Intent(), 0, 1);
        cache.setStatus("q", CacheItem.Status.QUEUED);
        cache.cancelDownload("q");
        cache.setPath("gone", "/nowhere/gone.mp3");
        cache.setDownloaded("gone", true);
        // "gone" has no file, so deleteItem still succeeds and leaves the entry READY and no
        // longer cached.
        assertTrue(cache.deleteItem("gone"));
        assertEquals(CacheItem.Status.READY, cache.getStatus("gone"));
        assertFalse(cache.isCached("gone"));
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "here.mp3");
        file.createNewFile();
        cache.setPath("here", file.getPath());
        cache.setDownloaded("here", true);
        // The file exists, so download succeeds at once as READY and starts no FileDownloader, as
        // the null next service shows.
        assertTrue(cache.download("here", false, false));
        assertEquals(CacheItem.Status.READY, cache.getStatus("here"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
