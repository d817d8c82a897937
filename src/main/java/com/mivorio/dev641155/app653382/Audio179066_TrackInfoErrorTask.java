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
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
