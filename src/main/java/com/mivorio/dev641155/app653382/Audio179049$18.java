package com.mivorio.dev641155.app653382;

final class Audio179049$18 implements Runnable {
    final Audio179049 outer;
    final AudioItem val$item;

    Audio179049$18(Audio179049 audio179049, AudioItem audioItem) {
        this.outer = audio179049;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback with no track info. Unlike onTrackInfo, prepareTrackInfoDialog runs before the
        // fields are set, not after updateTrackInfo.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.val$item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
