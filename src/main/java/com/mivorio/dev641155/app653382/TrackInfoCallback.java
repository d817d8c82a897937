/*
 * Listener that fills the owner's track info fields from the item and the received info, then
 * removes dialog 3 and shows dialog 2. Unlike ShowTrackInfoTask, it calls prepareTrackInfoDialog
 * after updateTrackInfo.
 */
package com.mivorio.dev641155.app653382;

final class TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio179054 owner;

    TrackInfoCallback(Audio179054 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null info leaves the artist, album and year blank, and the title and description still
        // come from the item.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
