/*
 * Runnable that fills the owner's track info fields from the item alone: the title and description
 * come from the item and the other fields are blank. It calls prepareTrackInfoDialog before
 * setting these fields, removes dialog 3, marks the owner as showing track info and shows dialog
 * 2.
 */
package com.mivorio.dev641155.app653382;

final class ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio179054 owner;

    ShowTrackInfoTask(Audio179054 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfo();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
