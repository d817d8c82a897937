/*
 * Tests three background tasks: MetadataFetchTask, which reads a stream server's status page, and
 * AssetInfoTask and RemoteInfoTask, which read a track's tags. A loopback HTTP server answers
 * every path with the current status and page and records each request path. run waits for a
 * task's background result and then drains the main looper, so the listener calls that land there
 * are recorded before the assertions. Tag reading uses ShadowMediaMetadataRetriever, which is
 * loaded with metadata or an exception for a given data source before each task runs.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    private HttpServer server;
    private String base;
    /**
     * volatile because the test thread sets status and page while the server's handler thread
     * reads them.
     */
    private volatile int status;
    private volatile String page;
    /**
     * The handler thread adds under the lock. The test reads the list only after the task has
     * finished.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so any URL the task builds gets the current status
        // and page.
        server.createContext("/", exchange -> {
            synchronized (requests) {
                requests.add(exchange.getRequestURI().getPath());
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Records the listener calls of a MetadataFetchTask in their order. */
    private static class Calls implements MetadataFetchTask.FetchListener {
        /**
         * Entries are kept in call order, because the tests check the order as well as the
         * contents.
         */
        final List<String> calls = new ArrayList<>();
        TrackMetadata metadata;

        @Override
        public void onTrackFetched(TrackMetadata metadata) {
            this.metadata = metadata;
            calls.add("fetched");
        }

        @Override
        public void onFetchError(String html, int code) {
            calls.add("error " + code + " " + html);
        }

        @Override
        public void onFetchFinished() {
            calls.add("finished");
        }
    }

    /**
     * get() blocks only until the background work ends; listener calls posted to the main looper
     * run during idle(). Without idle(), the lists would still be empty.
     */
    private static <R> R run(AsyncTask<?, ?, R> task) throws Exception {
        R result = task.get();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    private Calls fetch(String url) throws Exception {
        Calls calls = new Calls();
        run(new MetadataFetchTask(calls).execute(url));
        return calls;
    }

    @Test
    public void statusPageAtTheStreamsBaseUrlGivesItsMetadata() throws Exception {
        status = 200;
        page = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, Part 2</body></html>";
        // The request goes to /7.html at the base URL, whatever path the stream URL has. The first
        // six comma-separated numbers fill currentListeners, online, peakListeners, maxListeners,
        // uniqueListeners and bitrate in that order. The rest, "Band - Song, Part 2", becomes the
        // song even though it contains a comma.
        Calls calls = fetch(base + "/;stream.mp3");
        assertEquals(List.of("/7.html"), requests);
        assertEquals(List.of("fetched", "finished"), calls.calls);
        TrackMetadata m = calls.metadata;
        assertArrayEquals(new int[]{12, 1, 40, 100, 9, 128},
                new int[]{m.currentListeners, m.online, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        assertEquals("Band - Song, Part 2", m.getSong());

        // An offline stream still has a status page, with no song.
        page = "<html><body>0,0,40,100,0,0,</body></html>";
        m = fetch(base + "/").metadata;
        assertEquals(0, m.online);
        assertEquals(40, m.peakListeners);
        assertEquals("", m.getSong());
    }

    @Test
    public void failedLookupsReportTheStreamUrlAndCodeThenEmptyMetadata() throws Exception {
        status = 200;
        // A 200 page without status numbers produces code -1.
        page = "<html><body>It works!</body></html>";
        String url = base + "/live";
        Calls calls = fetch(url);
        // The error comes first and is followed by a fetch of the empty metadata, so the listener
        // still gets a result and a finish.
        assertEquals(List.of("error -1 " + url, "fetched", "finished"), calls.calls);
        // assertSame proves that the failure path returns the shared empty() instance, not a new
        // object.
        assertSame(TrackMetadata.empty(), calls.metadata);

        // A 404 status produces code -2, again followed by fetched and finished.
        status = 404;
        page = "not found";
        assertEquals(List.of("error -2 " + url, "fetched", "finished"), fetch(url).calls);

        int closedPort;
        // Binding and then closing the socket leaves a port where nothing listens, so the
        // connection is refused and produces code -3.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closedPort = socket.getLocalPort();
        }
        String unreachable = "http://127.0.0.1:" + closedPort + "/live";
        calls = fetch(unreachable);
        assertEquals(List.of("error -3 " + unreachable, "fetched", "finished"), calls.calls);
        assertSame(TrackMetadata.empty(), calls.metadata);
    }

    @Test
    public void assetInfoTaskReadsTheAssetsTags() throws Exception {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // 64 zero bytes are enough, because the tags come from the shadow and are not parsed from
        // the file.
        Files.write(file.toPath(), new byte[64]);
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 64);
        // The shadow looks up metadata by data source. This key, the asset's descriptor with
        // offset 0 and length 64, must match the source the task sets on the retriever.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 64);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        List<TrackInfo> results = new ArrayList<>();
        // The listener is a method reference, so each result, including null, is simply appended
        // to results.
        run(new AssetInfoTask(results::add).execute(asset));
        TrackInfo info = results.get(0);
        assertEquals(List.of("Tone", "Mivorio", "Tones", "2024"), List.of(info.title, info.artist, info.album, info.year));
    }

    @Test
    public void remoteInfoTaskReadsTheUrlsTagsOrGivesNull() throws Exception {
        String url = base + "/track.mp3";
        // Remote sources are keyed by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Mivorio");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2023");
        String broken = base + "/broken.mp3";
        // Setting this source throws, and the task reports the failure as a null result instead of
        // an exception.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        List<TrackInfo> results = new ArrayList<>();
        run(new RemoteInfoTask(results::add).execute(url));
        run(new RemoteInfoTask(results::add).execute(broken));
        assertEquals("Mivorio", results.get(0).artist);
        assertEquals("2023", results.get(0).year);
        // Only artist and year are registered for this URL, so album stays null.
        assertNull(results.get(0).album);
        assertEquals(2, results.size());
        // The second call still reaches the listener, but with null.
        assertNull(results.get(1));
    }
}
