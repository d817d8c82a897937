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
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoYear = trackInfo.year;
        }
        else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.description;
        // Runs only after every info field is set.
        owner.updateTrackInfo();
        owner.showingInfo = true;
        owner.prepareTrackInfoDialog();
        // Shown last, so the dialog reads the values filled in above.
        owner.showDialog(2);
    }
}
