/*
 * Shows fetched track info for an item in the owner's dialog 2, after removing dialog 3: the title
 * and description come from the item, artist, album and year come from the TrackInfo, and
 * shoutcast stays blank.
 */
package com.mivorio.dev641155.app653382;

final class Audio198380_TrackInfoCallback implements TrackInfoListener {

    final Audio198380 owner;
    final AudioItem item;

    Audio198380_TrackInfoCallback(Audio198380 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null info still shows the dialog, with artist, album and year left empty.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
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

}
