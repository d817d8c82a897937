package com.mivorio.dev641155.app653382;

final class ShowTrackInfoTask implements Runnable {
	final Audio179078 owner;
	final AudioItem item;

	ShowTrackInfoTask(Audio179078 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.finishTrackInfoRequest();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
