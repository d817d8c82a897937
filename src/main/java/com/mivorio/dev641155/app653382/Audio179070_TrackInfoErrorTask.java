/*
 * Closes dialog 3 on the Audio179070 owner, then shows the unable-to-get-track-info message in a
 * long toast.
 */
package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class Audio179070_TrackInfoErrorTask
    implements Runnable {

    Audio179070_TrackInfoErrorTask(Audio179070 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio179070 owner;
}
