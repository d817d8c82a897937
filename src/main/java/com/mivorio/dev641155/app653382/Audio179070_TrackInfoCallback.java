/*
 * Listener that fills the owner's track-info fields for an item from a fetched TrackInfo and then
 * shows dialog 2. It takes the same steps as the runnable, but prepares the dialog last.
 */
package com.mivorio.dev641155.app653382;

final class Audio179070_TrackInfoCallback
    implements TrackInfoListener {

    Audio179070_TrackInfoCallback(Audio179070 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with the item's title and description and empty
        // artist, album and year.
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio179070 owner;
    final AudioItem item;
}
