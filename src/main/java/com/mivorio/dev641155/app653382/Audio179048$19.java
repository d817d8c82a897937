package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class Audio179048$19 implements Runnable {
    final Audio179048 outer;

    Audio179048$19(Audio179048 audio179048) {
        this.outer = audio179048;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
