package com.mivorio.dev641155.app653382;

final class Audio179049$17 implements TrackInfoListener {
    final Audio179049 outer;
    final AudioItem val$item;

    Audio179049$17(Audio179049 audio179049, AudioItem audioItem) {
        this.outer = audio179049;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Closes dialog 3 and opens dialog 2. A null TrackInfo blanks artist, album and year, so
        // no earlier values remain. Title and description always come from the item.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.val$item.description;
        this.outer.updateTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
