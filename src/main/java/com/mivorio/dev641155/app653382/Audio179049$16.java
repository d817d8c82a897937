package com.mivorio.dev641155.app653382;

final class Audio179049$16 implements MetadataFetchTask.FetchListener {
    final Audio179049 outer;
    final AudioItem val$item;

    Audio179049$16(Audio179049 audio179049, AudioItem audioItem) {
        this.outer = audio179049;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackFetched(TrackMetadata expandedTrack) {
        this.outer.showTrackInfo(this.val$item, expandedTrack);
    }

    @Override
    public final void onFetchError(String str, int i) {
        // Codes -3 and -1 keep the returned text in lastBadHtml; every other code is ignored.
        switch (i) {
            case -3:
            case -1:
                this.outer.lastBadHtml = str;
                return;
            default:
                return;
        }
    }
}
