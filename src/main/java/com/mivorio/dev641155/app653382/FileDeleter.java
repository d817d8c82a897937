/*
 * Deletes paths on an AsyncTask background thread and hands one combined result to an optional
 * callback on the UI thread.
 */
package com.mivorio.dev641155.app653382;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the UI thread and reports whether none is left.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {
    public interface Callback {
        void onFinished(boolean success);
    }

    private final Callback callback;

    public FileDeleter(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A missing path counts as deleted. A failed delete clears the flag, but the loop
            // still tries the remaining paths.
            if (file.exists() && !file.delete()) {
                success = false;
            }
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // The callback may be null; the deletion still runs.
        if (callback != null) {
            callback.onFinished(success);
        }
    }
}
