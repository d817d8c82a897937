/*
 * Fills the owner's track info from the item alone, leaving artist, album, year and shoutcast
 * blank, then removes dialog 3 and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev641155.app653382;

final class Audio198380_ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio198380 owner;

    Audio198380_ShowTrackInfoTask(Audio198380 owner, AudioItem item) {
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
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
