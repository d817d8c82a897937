package com.mivorio.dev641155.app653382;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from the SHOUTcast v1 status page "/7.html" at the stream's base
 * URL. Its body is CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,
 * BITRATE,SONGTITLE, where the song title may hold commas. Executed with the stream's URL.
 * <p>
 * On success the listener gets onTrackFetched(metadata). On failure it gets
 * onFetchError(streamUrl, code) and then onTrackFetched(TrackMetadata.empty()), so the dialog
 * still shows the item. The screens remember the URL for codes -1 and -3 (as "LastBad7Html")
 * and skip its lookup next time. Codes:
 * <ul>
 * <li>{@link #NOT_A_STATUS_PAGE} (-1): the server answered, but not with a status page;</li>
 * <li>{@link #HTTP_ERROR} (-2): the server answered with an HTTP error (such as 503 when full),
 *     which may pass, so the URL is not remembered;</li>
 * <li>{@link #NETWORK_ERROR} (-3): the URL is malformed, or the host could not be reached or read.</li>
 * </ul>
 * onFetchFinished() comes last either way.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    public static final int NOT_A_STATUS_PAGE = -1;
    public static final int HTTP_ERROR = -2;
    public static final int NETWORK_ERROR = -3;

    private static final int TIMEOUT_MS = 15000;
    /** A status page is far shorter; a server that sends a stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 16384;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    public interface FetchListener {
        void onTrackFetched(TrackMetadata metadata);

        /** streamUrl is the stream URL whose status page failed; code is -1, -2 or -3. */
        void onFetchError(String streamUrl, int code);

        default void onFetchFinished() {
        }
    }

    private final FetchListener listener;
    private String url;
    private int error;

    public MetadataFetchTask(FetchListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(new URL(url), "/7.html").openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast servers answer a client that is not a browser with the stream itself.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = HTTP_ERROR;
                return null;
            }
            TrackMetadata metadata = parse(read(connection.getInputStream()));
            if (metadata == null) {
                error = NOT_A_STATUS_PAGE;
            }
            return metadata;
        } catch (IOException e) {
            error = NETWORK_ERROR;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onFetchError(url, error);
            metadata = TrackMetadata.empty();
        }
        listener.onTrackFetched(metadata);
        listener.onFetchFinished();
    }

    private static String read(InputStream stream) throws IOException {
        try (InputStream in = stream) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while (page.size() < MAX_PAGE_BYTES && (count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            return page.toString("UTF-8");
        }
    }

    /** The metadata in a status page, or null when the page is not one. */
    static TrackMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit keeps commas in the song title, and an empty title at the end.
        String[] fields = body.group(1).split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackMetadata(number(fields[0]), number(fields[1]), number(fields[2]),
                    number(fields[3]), number(fields[4]), number(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int number(String field) {
        return Integer.parseInt(field.trim());
    }
}
