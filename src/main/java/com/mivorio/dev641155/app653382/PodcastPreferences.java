package com.mivorio.dev641155.app653382;

import android.content.Context;

/**
 * Playback preferences the screens read in onStart.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** The player the screens use; STREAM is the only one. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
