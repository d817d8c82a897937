/*
 * Runnable that swaps the owner's progress dialog 3 for track-info dialog 2, filled only from the
 * item's title and description, with artist, album, year and stream fields blanked so nothing from
 * an earlier track shows.
 */
package com.mivorio.dev641155.app653382;

final class Audio179049_ShowTrackInfoTask implements Runnable {
    final Audio179049 owner;
    final AudioItem item;

    Audio179049_ShowTrackInfoTask(Audio179049 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Fallback with no track info. Unlike onTrackInfo, prepareTrackInfoDialog runs before the
        // fields are set, not after updateTrackInfo.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Runs only after every field is assigned, so it reads the new values.
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
