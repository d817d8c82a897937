/*
 * Takes the result of a track-info lookup for one item and copies the item's title and description
 * and the result's artist, album and year into owner's fields. It then refreshes the text and
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev641155.app653382;

final class Audio179066_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio179066 owner;

    Audio179066_TrackInfoCallback(final Audio179066 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with artist, album and year set to empty strings.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // This path always clears the shoutcast text.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every info field is set.
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        // Shown last, so the dialog reads the values filled in above.
        owner.showDialog(2);
    }
}
