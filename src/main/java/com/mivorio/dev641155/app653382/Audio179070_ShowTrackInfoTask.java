/*
 * Runnable that shows track-info dialog 2 for an item using only its title and description, with
 * artist, album, year and shoutcast left blank.
 */
package com.mivorio.dev641155.app653382;

final class Audio179070_ShowTrackInfoTask
    implements Runnable {

    Audio179070_ShowTrackInfoTask(Audio179070 owner, AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        // The dialog is prepared before the fields are filled, and updateTrackInfo applies them
        // afterwards.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio179070 owner;
    final AudioItem item;
}
