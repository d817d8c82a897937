/*
 * Closes dialog 3 on owner, then opens dialog 2 with only the item's title and description filled
 * in; artist, album, year and shoutcast are set to empty strings.
 */
package com.mivorio.dev641155.app653382;

final class Audio179066_ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio179066 owner;

    Audio179066_ShowTrackInfoTask(final Audio179066 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
	public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        // The flag is set before showDialog(2), so it is already true when the dialog is created
        // and shown.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
