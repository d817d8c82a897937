package com.mivorio.dev641155.app653382;

final class Audio179066_TrackInfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Audio179066 audio;

    Audio179066_TrackInfoCallback(final Audio179066 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.infoTitle = item.title;
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoYear = trackInfo.year;
        }
        else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
        }
        audio.infoComment = "";
        audio.infoLocation = item.description;
        // Runs only after every info field is set.
        audio.updateTrackInfo();
        audio.showingInfo = true;
        audio.prepareTrackInfoDialog();
        // Shown last, so the dialog reads the values filled in above.
        audio.showDialog(2);
    }
}
