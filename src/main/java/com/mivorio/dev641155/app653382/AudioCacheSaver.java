/*
 * Serializes the AudioCacheMap parcel extra to a private app file on the IntentService worker
 * thread, then broadcasts the outcome with the file name attached. The SAVED intent is built first
 * and is switched to ERROR only when writing or JSON building fails, so listeners get the same
 * extras either way.
 */
package com.mivorio.dev641155.app653382;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the AUDIO_CACHE map as JSON to the app's file named by FILENAME on its worker thread and
 * broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.mivorio.dev641155.app653382.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev641155.app653382.extra.AUDIO_CACHE");
        Intent broadcast = new Intent("com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev641155.app653382.extra.FILENAME", fileName);
        try {
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                // The JSON text is written in one call as UTF-8 bytes.
                out.write(map.toJson().getBytes("UTF-8"));
            } finally {
                // Closing in finally releases the file even when the write throws.
                out.close();
            }
        } catch (IOException | JSONException e) {
            // Only the action changes, so the ERROR broadcast still carries FILENAME.
            broadcast.setAction("com.mivorio.dev641155.app653382.AudioCacheSaver.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
