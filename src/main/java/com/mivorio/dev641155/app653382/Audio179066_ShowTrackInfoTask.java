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
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoLocation = item.description;
        owner.updateTrackInfo();
        owner.showingInfo = true;
        owner.showDialog(2);
    }
}
