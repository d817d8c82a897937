/*
 * Each intent is handled on the IntentService worker thread. read buffers the whole file in memory
 * and passes the text to AudioCacheMap.fromJson, and onHandleIntent turns the result or the
 * failure into a single broadcast.
 */
package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index named by FILENAME from the app's files on its worker thread and
 * broadcasts it as AUDIO_CACHE with LOADED, or ERROR. A missing file loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
        Intent broadcast = new Intent("com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The requested FILENAME is echoed in both the LOADED and the ERROR broadcast.
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILENAME", fileName);
        try {
            broadcast.putExtra("com.mivorio.dev641155.app653382.extra.AUDIO_CACHE", read(fileName));
        } catch (IOException | JSONException e) {
            // On failure only the action changes, and the AUDIO_CACHE extra is absent because its
            // putExtra never ran.
            broadcast.setAction("com.mivorio.dev641155.app653382.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }

    private AudioCacheMap read(String fileName) throws IOException, JSONException {
        InputStream in;
        try {
            in = openFileInput(fileName);
        } catch (FileNotFoundException e) {
            return new AudioCacheMap();
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            // Decoding once, after the whole file is read, keeps intact any multibyte UTF-8
            // character that is split across two 8 KB reads.
            return AudioCacheMap.fromJson(bytes.toString("UTF-8"));
        } finally {
            // This runs even when fromJson throws, so the stream is closed on every path after
            // openFileInput succeeds.
            in.close();
        }
    }
}
