/*
 * Runs download requests in order on a single-thread executor, while cancel intents are handled on
 * the main thread by setting a flag that the copy loop reads. The running counter tracks queued
 * and active downloads on the main thread, and the service stops itself when it drops to zero.
 * Each download sends DOWNLOADING and then one final broadcast that carries the same FROM_URI and
 * TO_PATH extras.
 */
package com.mivorio.dev641155.app653382;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time on a worker thread, and broadcasts
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR. The ACCEPT_HEADER extra is sent as the
 * Accept header; an error status or a content type listed in UNACCEPTABLE_MIME_TYPES is an
 * ERROR. The action FileDownloader.action.CANCEL stops the download of its FROM_URI if that is
 * the one in progress. A download that does not finish leaves no file behind.
 */
public class FileDownloader extends Service {
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because the worker writes these fields and the main thread reads or sets them in
     * onStartCommand.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;
    /**
     * Touched only on the main thread: it is incremented in onStartCommand and decremented through
     * the handler.
     */
    private int running;
    /**
     * stopSelf(id) stops the service only if id is the latest start ID, so a start that arrives
     * later keeps it alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent != null ? intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI") : null;
        if (fromUri == null) {
            // Nothing to do.
        } else if ("com.mivorio.dev641155.app653382.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Only the download in progress can be cancelled. A cancel for a queued request is
            // lost, because download() resets the flag when it starts.
            if (fromUri.equals(currentUri)) {
                cancelled = true;
            }
        } else {
            running++;
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent);
                    // The decrement is posted back to the main thread so that running is never
                    // changed from the worker.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--running == 0) {
                                stopSelf(lastStartId);
                            }
                        }
                    });
                }
            });
        }
        // A cancel or an empty intent leaves nothing to wait for. For example, two queued
        // downloads give running 2; the service stops only after both posts bring it to 0.
        if (running == 0) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        executor.shutdown();
    }

    private void download(Intent intent) {
        String fromUri = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.TO_PATH");
        String accept = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.ACCEPT_HEADER");
        ArrayList<String> refused = intent.getStringArrayListExtra(
                "com.mivorio.dev641155.app653382.extra.UNACCEPTABLE_MIME_TYPES");
        cancelled = false;
        currentUri = fromUri;
        Intent broadcast = new Intent("com.mivorio.dev641155.app653382.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);

        // The body goes to a .part file that replaces TO_PATH only when it is complete.
        File part = new File(toPath + ".part");
        String error = null;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                String type = connection.getContentType();
                // Parameters are stripped and the type is lowercased, so "Audio/MPEG; charset=x"
                // becomes "audio/mpeg". Refused entries match only in that form.
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                // Status 400 and above is an error, e.g. "HTTP 404 Not Found"; no body is read.
                if (code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    error = "HTTP " + code + " " + connection.getResponseMessage();
                } else if (refused != null && refused.contains(type)) {
                    error = "Unacceptable content type " + type;
                } else {
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        // Cancellation is checked before each read of up to 8192 bytes. The loop
                        // also ends at end of stream.
                        for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    } finally {
                        out.close();
                        in.close();
                    }
                }
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            // Any failure, including a malformed URL, becomes the error text.
            error = e.toString();
        }
        currentUri = null;
        // The flag is read once, so a cancel arriving after this point does not change the
        // outcome.
        boolean stopped = cancelled;
        // The rename happens only for a complete, uncancelled, error-free download.
        if (!stopped && error == null && !part.renameTo(new File(toPath))) {
            error = "Unable to write " + toPath;
        }
        // After a successful rename the .part file is gone; otherwise this removes the partial
        // file.
        part.delete();

        // A new intent: the DOWNLOADING one may not have been delivered yet.
        broadcast = new Intent(broadcast);
        // Cancellation takes precedence over any error that the stop caused.
        if (stopped) {
            broadcast.setAction("com.mivorio.dev641155.app653382.FileDownloader.broadcast.CANCELLED");
        } else if (error != null) {
            broadcast.setAction("com.mivorio.dev641155.app653382.FileDownloader.broadcast.ERROR");
            broadcast.putExtra("com.mivorio.dev641155.app653382.extra.ERROR_MESSAGE", error);
        } else {
            broadcast.setAction("com.mivorio.dev641155.app653382.FileDownloader.broadcast.DOWNLOADED");
            // AUTOPLAY is passed through only on success.
            broadcast.putExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.mivorio.dev641155.app653382.extra.AUTOPLAY", false));
        }
        sendBroadcast(broadcast);
    }
}
