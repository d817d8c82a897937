/*
 * Removes dialog 3 on the owner and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class Audio198380_TrackInfoErrorTask implements Runnable {

    final Audio198380 owner;

    Audio198380_TrackInfoErrorTask(Audio198380 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
