/*
 * Serves a page from a local HTTP server whose body is the page field and whose hits are counted.
 * It then opens track info for the screen's third row, a live stream, three times: twice against a
 * plain page and once against a status page. The dialog's sections are read through section(),
 * which gives "" for a hidden section. The second plain request must not reach the server, and the
 * status request must.
 */
package com.mivorio.dev641155.app653382;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/** Audio198382's own track-info path for its live stream: the status page of a local server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = MivorioApplication.class)
public class Audio198382Test {
    private final ScreenHarness h = new ScreenHarness();
    /**
     * Atomic, because the server's handler thread increments it while the test thread reads it.
     */
    private final AtomicInteger requests = new AtomicInteger();
    /**
     * Volatile, because the handler thread reads it after the test thread replaces it.
     */
    private volatile String page = "<html><body>It works!</body></html>";
    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Reads one text view of the newest dialog; a hidden view counts as empty so that hidden and
     * blank look alike to the asserts.
     */
    private String section(int id) {
        TextView text = ShadowDialog.getLatestDialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void liveStreamInfoShowsTheStatusLinesAndABadStatusPageIsNotAskedAgain() throws Exception {
        // Port 0 lets the system choose a free port, read back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        Audio198382 screen = h.open(Audio198382.class);
        AudioItem live = ((PlaylistAdapter) ((RecyclerView) h.view(R.id.recycler)).getAdapter()).getItem(2);
        assertTrue(live.type.isLive());

        // Not a status page: the item's own text, and the URL is remembered and skipped next time.
        live.uri = base + "/stream";
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        assertEquals(live.title, section(R.id.title_text));
        assertEquals("", section(R.id.shoutcast_text));
        assertEquals(live.description, section(R.id.description_text));
        // The progress dialog is gone once the result is shown.
        assertNull(shadowOf(screen).getDialogById(3));
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        // Still 1 request: the repeated URL was skipped, yet the info dialog is shown again from
        // the item's own text.
        assertEquals(1, requests.get());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // Robolectric prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        // The comma fields follow the TrackMetadata order: 12 current, 1 online, 40 peak, 100 max,
        // 9 unique, 128 kbit/s, then the song.
        page = "<html><body>12,1,40,100,9,128,Band - Song</body></html>";
        // A new URL, unlike the remembered one, so it is fetched; the request count becomes 2.
        live.uri = base + "/;stream";
        h.contextMenu(2, R.string.audio_context_menu_track_info);
        // The song now playing follows the title after a blank line.
        assertEquals(live.title + "\n\nBand - Song", section(R.id.title_text));
        // Online 1 gives the online line; the current-listeners line takes 12 and 9 unique; then
        // peak 40, max 100 and bitrate 128.
        assertEquals(String.join("\n", screen.getString(R.string.metadata_status_online),
                screen.getString(R.string.metadata_current_listeners, 12, 9), screen.getString(R.string.metadata_peak_listeners, 40),
                screen.getString(R.string.metadata_max_listeners, 100), screen.getString(R.string.metadata_bitrate, 128)),
                section(R.id.shoutcast_text));
        assertEquals(2, requests.get());
    }
}
