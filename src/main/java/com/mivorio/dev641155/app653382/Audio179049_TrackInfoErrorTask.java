/*
 * Runnable that closes the owner's progress dialog 3 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class Audio179049_TrackInfoErrorTask implements Runnable {
    final Audio179049 owner;

    Audio179049_TrackInfoErrorTask(Audio179049 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Closes dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
