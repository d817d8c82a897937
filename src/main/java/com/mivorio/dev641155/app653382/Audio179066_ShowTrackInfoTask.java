package com.mivorio.dev641155.app653382;

final class Audio179066_ShowTrackInfoTask implements Runnable {
    final AudioItem item;
    final Audio179066 audio;

    Audio179066_ShowTrackInfoTask(final Audio179066 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
	public final void run() {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoYear = "";
        audio.infoComment = "";
        audio.infoLocation = item.description;
        audio.updateTrackInfo();
        audio.showingInfo = true;
        audio.showDialog(2);
    }
}
