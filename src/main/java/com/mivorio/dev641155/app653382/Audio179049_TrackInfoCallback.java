/*
 * Receives the result of a track-info lookup for one item and writes it into the owner. After
 * removeDialog(3) and resetTrackInfo, the item's title and description and the result's artist,
 * album and year go into the owner's fields. Blanks replace the three result values when the
 * result is null, and the stream text is always cleared. Dialog 2 is then updated, flagged as
 * showing and opened.
 */
package com.mivorio.dev641155.app653382;

final class Audio179049_TrackInfoCallback implements TrackInfoListener {
    final Audio179049 owner;
    final AudioItem item;

    Audio179049_TrackInfoCallback(Audio179049 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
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
