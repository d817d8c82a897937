package com.mivorio.dev641155.app653382;

import android.widget.Toast;

final class Audio179049$19 implements Runnable {
    final Audio179049 outer;

    Audio179049$19(Audio179049 audio179049) {
        this.outer = audio179049;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Closes dialog 3 first; 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
