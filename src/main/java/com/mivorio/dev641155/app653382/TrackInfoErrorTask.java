/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio179054 owner;

    TrackInfoErrorTask(Audio179054 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Removes dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
