/*
 * Callback that fills the owner's track-info fields from the fetched TrackInfo and the item, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev641155.app653382;

final class TrackInfoUpdateListener implements TrackInfoListener {
	final Audio179078 owner;
	final AudioItem item;

	TrackInfoUpdateListener(Audio179078 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank and title and
		// description taken from the item.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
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
}
