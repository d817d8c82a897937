/*
 * Closes dialog 3 on owner and shows the unable-to-get-track-info message as a long toast.
 */
package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class Audio179066_TrackInfoErrorTask implements Runnable {
    final Audio179066 owner;

    Audio179066_TrackInfoErrorTask(final Audio179066 owner) {
        this.owner = owner;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
