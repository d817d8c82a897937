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
        // 1 is Toast.LENGTH_LONG.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio179070 owner;
}
